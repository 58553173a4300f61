/**
 * Turns the bytes of a page into the text that a font draws and measures.
 */
public final class ScreenHost {
   /**
    * Code tables of the fonts that have one, indexed by UiElement.codeTable - 1. No font of
    * this program has one.
    */
   public static byte[][] codeTables = new byte[0][];

   /**
    * The length bytes from offset as text, back to front when reversed (a page rendered backward
    * gathers its bytes so). The font's options leave the text of a system font as it is.
    */
   public static String toText(int padding, boolean bold, byte mode, byte[] bytes, int offset, int length, boolean reversed) {
      byte[] text = new byte[length];
      for (int i = 0; i < length; ++i) {
         text[i] = bytes[reversed ? offset + length - 1 - i : offset + i];
      }
      return AppUtils.decodeBytes(text, 0, length);
   }
}
