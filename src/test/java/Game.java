import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in this JVM with MicroEmulator's headless host (each test class gets a JVM of
 * its own, so a new MIDlet and an empty record store) and drives it through the canvas' keys.
 */
public final class Game {
    // Key codes of the handset (GameCanvas.mapKeyToButton).
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', OK = -1, BACK = -4, SKIP = -26;

    static RICApp app;

    interface Condition {
        boolean holds();
    }

    // Starts the MIDlet (once per JVM) and skips the splash texts; returns when the first menu is up.
    static RICApp start() {
        if (app == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "ricapp.jad", "RICApp" });
            waitFor(() -> RICApp.getInstance() != null && RICApp.getInstance().initialized, 10000);
            app = RICApp.getInstance();
            RICApp.paused = false;
        }
        return app;
    }

    // Starts, skips the splash and takes the first language and the sound prompt's Back: the main menu.
    static RICApp startAtMenu() {
        start();
        while (topId() != 8203) {
            press(SKIP);
        }
        press(FIRE);
        waitFor(() -> topId() == 11, 5000);
        press(BACK);
        waitFor(() -> topId() == 4107, 5000);
        return app;
    }

    static void press(int key) {
        app.canvas.keyPressed(key);
        sleep(150);
        app.canvas.keyReleased(key);
        sleep(150);
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    static Composite top() {
        return app.getTopScreen();
    }

    // The layout id of the top screen, -1 for none or the game screen.
    static int topId() {
        Composite top = app.getTopScreen();
        return top instanceof SpriteLayer && app.currentScreen == null ? ((SpriteLayer) top).levelId : -1;
    }

    static void waitFor(Condition condition, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // The child of the top screen with this kind.
    static Sprite child(int kind) {
        Composite top = top();
        for (int i = 0; i < top.children.size(); i++) {
            Sprite child = (Sprite) top.children.elementAt(i);
            if (child.kind == kind) {
                return child;
            }
        }
        return null;
    }

    static String text(Sprite creature) {
        Creature c = (Creature) creature;
        return new String(c.chars, 0, c.textLength);
    }

    // What the player sees: the whole stack painted into an image, the game loop held meanwhile.
    static int[] screen() {
        RICApp.paused = true;
        sleep(60);
        Image image = Image.createImage(132, 176);
        Graphics g = image.getGraphics();
        app.topChanged = true;
        for (int i = 0; i < app.screenStack.size(); i++) {
            Composite screen = (Composite) app.screenStack.elementAt(i);
            screen.handleEvent(screen, 304, null, 0);
        }
        app.paint(g);
        int[] pixels = new int[132 * 176];
        image.getRGB(pixels, 0, 132, 0, 0, 132, 176);
        RICApp.paused = false;
        return pixels;
    }
}
