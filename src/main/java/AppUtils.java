/*
 * Static helpers shared across the program: a static initializer probes once how the platform
 * decodes Latin-1 and whether memory is low, and the encode and decode methods branch on that
 * result. Other helpers load images and config text through resource streams, fill an image's
 * background, round sizes up to 8, and check a key code against bindings in the cached config
 * file.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppUtils {
   public static final int[] colorPalette = {0, 16777215, 8388608, 32768, 8421376, 128, 8388736, 32896, 8421504, 12632256,
         16711680, 65280, 16776960, 255, 16711935, 65535};
   /**
    * True when the runtime's total memory is under 300000 bytes; gates collectGarbageIfLow.
    */
   private static boolean lowMemory;
   /**
    * 0, 1 or 2 as set by the constructor's probe; selects the branch in every encode and decode
    * method.
    */
   private static byte charsetMode;
   private static String configText;
   public static String charsetName;

   static {
      // Runs the constructor only for its effect on the static fields; the instance itself is
      // discarded.
      new AppUtils();
      configText = null;
      charsetName = "ISO-8859-1";
   }

   AppUtils() {
      lowMemory = Runtime.getRuntime().totalMemory() < 300000L;
      // A single byte above 127, so an ASCII-only or multi-byte decoder gives a different result
      // than Latin-1.
      byte[] probe = new byte[]{(byte)178};

      // Detect how the platform decodes Latin-1: 1 = named charset works,
      // 0 = default charset is Latin-1, 2 = manual byte-to-char mapping
      try {
         String decoded;
         if ((decoded = new String(probe, 0, 1, "ISO-8859-1")).charAt(0) != 178) {
            charsetMode = 2;
         } else {
            charsetMode = 1;
         }
      } catch (Exception e) {
         String decoded;
         // Without the named charset, mode 0 needs the default decoder to yield exactly one char
         // equal to the byte.
         if ((decoded = new String(probe, 0, 1)).length() != 1 || decoded.charAt(0) != 178) {
            charsetMode = 2;
            return;
         }

         charsetMode = 0;
      }

   }

   public static Image loadImage(String path) throws Exception {
      StreamCache stream;
      int length;
      byte[] data = new byte[length = (stream = ResourceLocator.forResource(path)).length];
      stream.read(data, 0, length);
      stream.close();
      return Image.createImage(data, 0, length);
   }

   public static final void fillBackground(Image image, Graphics graphics, int color) {
      int width = image.getWidth();
      int height = image.getHeight();
      graphics.setColor(color >> 16 & 255, color >> 8 & 255, color & 255);
      // Widens the clip to the whole image so an earlier clip cannot hide part of the fill; the
      // clip and colour stay changed afterwards.
      graphics.setClip(0, 0, width, height);
      graphics.fillRect(0, 0, width, height);
   }

   public static final void collectGarbageIfLow() {
      if (lowMemory) {
         System.gc();
      }

   }

   public static final byte[] encodeToBytes(String text) {
      switch (charsetMode) {
         case 0:
            return text.getBytes();
         case 1:
            try {
               return text.getBytes("ISO-8859-1");
            } catch (Exception e) {
               return null;
            }
         case 2:
         default:
            int length;
            // Fallback: each char keeps only its low 8 bits, so chars above 255 are truncated.
            byte[] bytes = new byte[length = text.length()];

            for(int i = 0; i < length; ++i) {
               bytes[i] = (byte)text.charAt(i);
            }

            return bytes;
      }
   }

   public static String decodeBytes(byte[] bytes, int offset, int length) {
      switch (charsetMode) {
         case 0:
            return new String(bytes, offset, length);
         case 1:
            try {
               return new String(bytes, offset, length, charsetName);
            } catch (Exception e) {
               return null;
            }
         case 2:
         default:
            StringBuffer buffer = new StringBuffer(length);

            for(int i = 0; i < length; ++i) {
               buffer.append((char)(bytes[i + offset] & 255));
            }

            return buffer.toString();
      }
   }

   /**
    * Like decodeBytes, but the charset argument is only used in mode 1; modes 0 and 2 ignore it.
    */
   public static String decodeBytesWithCharset(byte[] bytes, int offset, int length, String charset) {
      switch (charsetMode) {
         case 0:
            return new String(bytes, offset, length);
         case 1:
            try {
               return new String(bytes, offset, length, charset);
            } catch (Exception e) {
               return null;
            }
         case 2:
         default:
            StringBuffer buffer = new StringBuffer(length);

            for(int i = 0; i < length; ++i) {
               int value = bytes[i + offset] & 255;
               buffer.append((char)value);
            }

            return buffer.toString();
      }
   }

   public static int roundUpTo8(int value) {
      // Example: 13 gives 20/8 = 2, shifted left 3 gives 16; 16 gives 23/8 = 2, so also 16.
      return (value + 7) / 8 << 3;
   }

   public static final String getConfig(String key) {
      // The config file is read once and kept; if reading fails, null is returned and the next
      // call tries again.
      if (configText == null) {
         try {
            ByteSource source;
            int length;
            byte[] data = new byte[length = (source = ByteSource.open("resource:res/config.txt")).length];
            source.read(data, 0, length);
            configText = new String(data, 0, length, "UTF-8");
            source.close();
         } catch (Exception e) {
            return null;
         }
      }

      int keyIndex;
      // Finds the first occurrence of the key followed by a colon and space anywhere in the text.
      if ((keyIndex = configText.indexOf(key + ": ")) == -1) {
         return null;
      } else {
         int start = keyIndex + (key.length() + 2);
         // The value ends at the first CR or LF, or at the end of the text
         int end = configText.indexOf(13, start);
         int lineFeed;
         // Example: for text "A: 1\r\nB: 2" and key "A", start is 3, CR is at 4 and LF at 5, so
         // end stays 4 and the result is "1".
         if ((lineFeed = configText.indexOf(10, start)) != -1 && (end == -1 || lineFeed < end)) {
            end = lineFeed;
         }

         if (end == -1) {
            end = configText.length();
         }

         return configText.substring(start, end);
      }
   }

   public static final String getConfigValue(String key) {
      return getConfig(key);
   }

   // Bindings are read from "KEY_<name>: codes;codes", each side a comma-separated list
   public static boolean isKeyBound(String name, int keyCode, int secondaryCode, boolean menu) {
      if (menu) {
         name = "MENU" + name;
      }

      String binding;
      if ((binding = getConfig("KEY_" + name)) == null) {
         return false;
      } else {
         String trimmed = binding.trim();
         String secondary = "";
         String primary;
         int separator;
         String code;
         if ((separator = trimmed.indexOf(";")) >= 0) {
            code = trimmed.substring(0, separator);
            secondary = trimmed.substring(separator + 1);
            primary = code;
         } else {
            primary = trimmed;
         }

         // keyCode matches primary if it equals the whole list or sits first, in the middle or
         // last between commas; for example "53,35" matches 35 through endsWith. Only when that
         // fails is secondaryCode tested the same way against the part after the semicolon, which
         // is empty when there is none.
         if (!(code = String.valueOf(keyCode)).equals(primary) && !primary.startsWith(code + ',') && primary.indexOf(',' + code + ',') < 0 && !primary.endsWith("," + code)) {
            String secondaryText = String.valueOf(secondaryCode);
            return secondary.equals(secondaryText) || secondary.startsWith(secondaryText + ',') || secondary.indexOf(',' + secondaryText + ',') >= 0 || secondary.endsWith("," + secondaryText);
         } else {
            return true;
         }
      }
   }
}
