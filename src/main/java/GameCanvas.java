/*
 * Full-screen canvas that forwards painting to the RICApp instance and turns key presses into bits
 * of its keyMask, reporting each change through onKeysChanged. It also reads screen-size and
 * catalog properties for the app, and pauses or resumes it on visibility changes, guarded by
 * RICApp.canvasShown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
   private RICApp midlet;

   public GameCanvas(RICApp app) {
      this.setFullScreenMode(true);
      this.midlet = app;
   }

   /**
    * Defaults are 176 high and 132 wide; a non-numeric value makes Integer.parseInt throw.
    * catalogUrl is left unchanged when its property is absent.
    */
   public final void loadAppProperties() {
      String height;
      if ((height = this.midlet.getAppProperty("FORCEDSCREENHEIGHT")) != null) {
         this.midlet.canvasHeight = Integer.parseInt(height);
      } else {
         this.midlet.canvasHeight = 176;
      }

      String width;
      if ((width = this.midlet.getAppProperty("FORCEDSCREENWIDTH")) != null) {
         this.midlet.canvasWidth = Integer.parseInt(width);
      } else {
         this.midlet.canvasWidth = 132;
      }

      String catalogUrl;
      if ((catalogUrl = this.midlet.getAppProperty("UNITYGAMECATALOGURL")) != null) {
         this.midlet.catalogUrl = catalogUrl;
      }

   }

   public final void paint(Graphics graphics) {
      this.midlet.paint(graphics);
   }

   protected final void keyPressed(int keyCode) {
      // Key -10 is ignored, and while softKeyLocked so are -4 and 4.
      if (keyCode != -10) {
         if (!RICApp.softKeyLocked || keyCode != -4 && keyCode != 4) {
            if (RICApp.keyCounting) {
               ++RICApp.keyCount;
            }

            int button;
            if ((button = mapKeyToButton(keyCode)) != -999) {
               // Digit keys build a decimal number: '#' resets it to 0 and each digit appends,
               // e.g. 1 then 2 gives 12; other mapped keys set -1, unmapped keys leave it.
               if (keyCode == 35) {
                  RICApp.getInstance().keyCode = 0;
               } else if (keyCode >= 48 && keyCode <= 57) {
                  RICApp.getInstance().keyCode *= 10;
                  RICApp.getInstance().keyCode += keyCode - 48;
               } else {
                  RICApp.getInstance().keyCode = -1;
               }

               this.midlet.keyMask |= button;

               // Exceptions from the app's key handling are discarded so they do not reach the
               // platform's event thread.
               try {
                  this.midlet.onKeysChanged(this.midlet.keyMask);
               } catch (Exception e) {
               }

            }
         }
      }
   }

   protected final void keyReleased(int keyCode) {
      int button;
      if (RICApp.keyCounting) {
         // Any release resets keyCount.
         RICApp.keyCount = 0;
      }

      if ((button = mapKeyToButton(keyCode)) != -999) {
         this.midlet.keyMask &= ~button;

         try {
            this.midlet.onKeysChanged(this.midlet.keyMask);
         } catch (Exception e) {
         }

      }
   }

   /**
    * Returns one bit per key, or -999 if unmapped; digits map to 1 << digit, e.g. '5' (53) gives
    * 32, and -4/4 and -1/1 trade bits under softKeySwap.
    */
   private static int mapKeyToButton(int keyCode) {
      int button = -999;
      switch(keyCode) {
         case -61:
            button = 8192;
            break;
         case -62:
            button = 16384;
            break;
         case -26:
            button = 4096;
            break;
         case -4:
         case 4:
            button = RICApp.softKeySwap ? 262144 : 524288;
            break;
         case -1:
         case 1:
            button = RICApp.softKeySwap ? 524288 : 262144;
            break;
         case 35:
            button = 1024;
            break;
         case 42:
            button = 2048;
            break;
         case 48:
            button = 1;
            break;
         case 49:
            button = 2;
            break;
         case 50:
            button = 4;
            break;
         case 51:
            button = 8;
            break;
         case 52:
            button = 16;
            break;
         case 53:
            button = 32;
            break;
         case 54:
            button = 64;
            break;
         case 55:
            button = 128;
            break;
         case 56:
            button = 256;
            break;
         case 57:
            button = 512;
            break;
         case -59:
            button = 32768;
            break;
         case -60:
            button = 65536;
      }

      return button;
   }

   public final void hideNotify() {
      // Acts only while canvasShown is false.
      if (!RICApp.canvasShown) {
         this.midlet.suspendScreen();
         RICApp.paused = true;
      }
   }

   public final void showNotify() {
      if (!RICApp.canvasShown) {
         RICApp.canvasShown = true;
         // onResume runs only once the app is initialized.
         if (this.midlet.initialized) {
            try {
               this.midlet.onResume();
            } catch (Exception e) {
            }
         }

         RICApp.paused = false;
      }
   }
}
