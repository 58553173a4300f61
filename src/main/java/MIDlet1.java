/*
 * MIDlet entry point that builds the shared Utils and GameCanvas on first start, marks pauses so a
 * resume reuses them, and shuts down by cleaning the canvas before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet implements Runnable {
   public static MIDlet1 instance;
   public static GameCanvas canvas;
   public static ScreenHost screenHost;
   public static Utils utils;
   public boolean paused = false;

   public MIDlet1() {
      System.gc();
      instance = this;
   }

   /**
    * Pausing sets paused, so only the first start builds the Utils instance and the
    * GameCanvas.
    */
   public void startApp() {
      // Resuming after pauseApp: the canvas is still alive
      if (this.paused) {
         this.paused = false;
      } else {
         AppUtils.collectGarbageIfLow();
         Utils.setBacklight(true);
         utils = new Utils();
         AppUtils.collectGarbageIfLow();
         canvas = new GameCanvas();
      }
   }

   public void pauseApp() {
      this.paused = true;
      GameCanvas.resetTimer();
   }

   public void destroyApp(boolean unconditional) {
      // Lets the canvas release its resources before the display is cleared and the reference
      // dropped.
      canvas.cleanup();
      Display.getDisplay(this).setCurrent(null);
      canvas = null;
   }

   public static void shutdown() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   public static void scheduleRun() {
      // Queues this MIDlet's run on the display's event thread, so shutdown happens there instead
      // of inside the caller.
      Display.getDisplay(instance).callSerially(instance);
   }

   public void run() {
      shutdown();
   }
}
