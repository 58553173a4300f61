import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * What the phone offers beside its screen: the backlight and the keypad.
 */
public final class PlatformInfo {
   private static PlatformInfo instance;

   public static PlatformInfo getInstance() {
      if (instance == null) {
         instance = new PlatformInfo();
      }
      return instance;
   }

   /**
    * Keeps the display's backlight on while on is true, and lets it go when false.
    */
   public void setBacklight(MIDlet midlet, boolean on) {
      Display.getDisplay(midlet).flashBacklight(on ? Integer.MAX_VALUE : 0);
   }

   /**
    * A phone with a keypad repeats held keys.
    */
   public boolean hasKeyboard() {
      return MIDlet1.canvas.hasRepeatEvents();
   }
}
