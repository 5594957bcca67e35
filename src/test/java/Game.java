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
        // Started once per JVM; later calls reuse the running MIDlet.
        if (app == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "ricapp.jad", "RICApp" });
            waitFor(() -> RICApp.getInstance() != null && RICApp.getInstance().initialized, 10000);
            app = RICApp.getInstance();
            // The game loop runs only while paused is false; hold and screen set it around their
            // work.
            RICApp.paused = false;
        }
        return app;
    }

    // Starts the MIDlet and skips the splash texts with the key that does it, up to the language menu.
    static void skipSplash() {
        start();
        try {
            // splashTimer is private, so it is read by reflection; SKIP is pressed until it
            // reaches 0.
            java.lang.reflect.Field timer = RICApp.class.getDeclaredField("splashTimer");
            timer.setAccessible(true);
            while (timer.getInt(app) > 0) {
                press(SKIP);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        waitFor(() -> topId() == 8203, 5000);
    }

    // Starts, skips the splash and takes the first language and the sound prompt's Back: the main menu.
    // A MIDlet already running goes back to the main menu the way the game does.
    static RICApp startAtMenu() {
        // The old top is kept so that the wait below needs a new main menu, not the one already
        // shown.
        Composite old = app == null ? null : app.getTopScreen();
        if (app != null) {
            app.clearPendingScreens();
            app.pendingEvent = 2;
        } else {
            skipSplash();
            press(FIRE);
            waitFor(() -> topId() == 11, 5000);
            press(BACK);
        }
        waitFor(() -> topId() == 4107 && top() != old, 5000);
        return app;
    }

    // From the main menu: level select, Start on the level shown, then past the intro; hints as they are.
    static GameScreen startLevel() {
        press(FIRE);
        waitFor(() -> topId() == 28683, 5000);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor(() -> top() instanceof GameScreen, 5000);
        press(FIRE);
        return (GameScreen) top();
    }

    // With hints off, level 1 started from the main menu and its ball launched.
    static GameScreen play() {
        startAtMenu().clearFlags(8);
        GameScreen game = startLevel();
        press(FIRE);
        return game;
    }

    // From the game: the pause menu's Quit and the confirmation's Yes lead to the main menu.
    static void quitToMenu() {
        if (topId() != 20491) {
            press(BACK);
            waitFor(() -> topId() == 20491, 3000);
        }
        press(DOWN);
        press(FIRE);
        // The confirmation has the same layout id as the pause menu; startX 14 tells them apart.
        waitFor(() -> topId() == 20491 && ((SlotLayout) top()).startX == 14, 3000);
        press(FIRE);
        waitFor(() -> topId() == 4107, 5000);
    }

    // From the main menu: Back and the confirmation's Yes end the MIDlet.
    static void quit() {
        press(BACK);
        waitFor(() -> topId() == 24587, 5000);
        press(FIRE);
        waitFor(() -> app.destroyed, 5000);
    }

    // Moves the menu cursor down to the item (1 = the one it is on) and selects it: the screen it opens.
    static void choose(int item, int layout) {
        for (int i = 1; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(() -> topId() == layout, 5000);
    }

    // Runs the change with the game loop held.
    static void hold(Runnable change) {
        // The 60 ms pause gives a tick already under way time to end before the change.
        RICApp.paused = true;
        sleep(60);
        change.run();
        RICApp.paused = false;
    }

    // The first child of the screen with this type id (and, if flag is not 0, that flag).
    static Sprite find(Composite screen, int typeId, int flag) {
        for (int i = 0; i < screen.children.size(); i++) {
            Sprite child = (Sprite) screen.children.elementAt(i);
            if (child.typeId == typeId && (flag == 0 || (child.flags & flag) != 0)) {
                return child;
            }
        }
        return null;
    }

    // The game's HUD.
    static Composite hud(GameScreen game) {
        try {
            java.lang.reflect.Field field = GameScreen.class.getDeclaredField("resources");
            field.setAccessible(true);
            return (Composite) field.get(game);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // The digit a HUD digit sprite of this kind shows, -1 while it is hidden.
    static int hudDigit(GameScreen game, int kind) {
        Composite hud = hud(game);
        for (int i = 0; i < hud.children.size(); i++) {
            Sprite child = (Sprite) hud.children.elementAt(i);
            if (child.kind == kind) {
                // The frame index is the digit shown.
                return (child.flags & 2) != 0 ? child.index : -1;
            }
        }
        return -1;
    }

    static void press(int key) {
        app.canvas.keyPressed(key);
        // Press and release are 150 ms apart, and 150 ms follow, so the game sees each one as a
        // separate key event.
        sleep(150);
        app.canvas.keyReleased(key);
        sleep(150);
    }

    // Types a code on the digit keys ('#' first clears what was typed before).
    static void type(String digits) {
        press('#');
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
        // While the game runs, currentScreen is set, so the game screen reads as -1.
        return top instanceof SpriteLayer && app.currentScreen == null ? ((SpriteLayer) top).levelId : -1;
    }

    // Waits until the condition holds, then a little more: a screen just pushed takes keys after its first tick.
    static void waitFor(Condition condition, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError, so that JUnit reports a timeout as a failed assertion.
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
        sleep(150);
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
        return child(top(), kind);
    }

    static Sprite child(Composite top, int kind) {
        for (int i = 0; i < top.children.size(); i++) {
            Sprite child = (Sprite) top.children.elementAt(i);
            if (child.kind == kind) {
                return child;
            }
        }
        return null;
    }

    // The text box of the top screen with this kind.
    static Creature label(int kind) {
        Composite top = top();
        for (int i = 0; i < top.children.size(); i++) {
            Object child = top.children.elementAt(i);
            if (child instanceof Creature && ((Creature) child).kind == kind) {
                return (Creature) child;
            }
        }
        return null;
    }

    // All the texts the top screen shows.
    static java.util.Vector texts() {
        java.util.Vector texts = new java.util.Vector();
        Composite top = top();
        for (int i = 0; i < top.children.size(); i++) {
            Object child = top.children.elementAt(i);
            if (child instanceof Creature && (((Creature) child).flags & 2) != 0) {
                texts.addElement(text((Creature) child));
            }
        }
        return texts;
    }

    static String text(Sprite creature) {
        Creature c = (Creature) creature;
        // Decoded with the platform's default charset, while the bytes are ISO-8859-1.
        return new String(c.chars, 0, c.textLength);
    }

    // What the player sees: the whole stack painted into an image, the game loop held meanwhile.
    static int[] screen() {
        RICApp.paused = true;
        sleep(60);
        // 132 x 176 pixels; the array and the getRGB scan length below must match it.
        Image image = Image.createImage(132, 176);
        Graphics g = image.getGraphics();
        // Forces RICApp to redraw the whole stack, not only what changed.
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
