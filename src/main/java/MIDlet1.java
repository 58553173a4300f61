import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet implements Runnable {
   public static MIDlet1 instance;
   public static GameCanvas dsp;
   public static ScreenHost screenHost;
   public static Utils callSerially;
   public boolean destroyApp = false;

   public MIDlet1() {
      System.gc();
      instance = this;
   }

   /**
    * Pausing sets destroyApp, so only the first start builds the Utils instance and the
    * GameCanvas.
    */
   public void startApp() {
      // Resuming after pauseApp: the canvas is still alive
      if (this.destroyApp) {
         this.destroyApp = false;
      } else {
         AppUtils.collectGarbageIfLow();
         Utils.applyDisplayFlag(true);
         callSerially = new Utils();
         AppUtils.collectGarbageIfLow();
         dsp = new GameCanvas();
      }
   }

   public void pauseApp() {
      this.destroyApp = true;
      GameCanvas.resetTimer();
   }

   public void destroyApp(boolean unconditional) {
      dsp.cleanup();
      Display.getDisplay(this).setCurrent(null);
      dsp = null;
   }

   public static void shutdown() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      // Afterwards instance is null, so scheduleRun and shutdown must not be called again.
      instance = null;
   }

   /**
    * Queues run() on the display's event thread, so shutdown happens there rather than on the
    * caller's thread.
    */
   public static void scheduleRun() {
      Display.getDisplay(instance).callSerially(instance);
   }

   public void run() {
      shutdown();
   }
}
