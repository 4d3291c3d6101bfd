import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the suite's WRAPPER in MicroEmulator, headless, with the suite's manifest as its app
 * properties, and drives it as a user does: keys and commands go to the current screen. The
 * suite's classes are loaded by the emulator's own class loader, so their members are reached by
 * reflection.
 */
final class Emulator {

    /**
     * Starts a new WRAPPER. The first start sets up the emulator; a later one restarts the MIDlet
     * in the same emulator, as a user does, so the record stores are kept across runs.
     */
    static MIDlet start() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Common emulator = (Common) instance.get(null);
        if (emulator == null) {
            Headless.main(new String[] { "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "WRAPPER" });
        } else {
            emulator.initMIDlet(true);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Starts WRAPPER, lets its licence check end, then creates the game as restartApp does.
     */
    static MIDlet startGame() throws Exception {
        MIDlet midlet = start();
        waitFor(() -> current() instanceof Form && !text((Form) current()).equals("Please wait."));
        call(midlet, "restartApp");
        Object canvas = get(midlet, "gameScreen");
        waitFor(() -> ((Integer) get(canvas, "loadProgress")) == 30);
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /**
     * The emulator's screen, as the user sees it.
     */
    static BufferedImage screen() throws Exception {
        EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
    }

    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    /**
     * Issues the current screen's command with this label.
     */
    static void command(String label) {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                Displayable before = current();
                display().commandAction(c, before);
                settle(before);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /**
     * Selects the current list's row with this text.
     */
    static void choose(String row) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                settle(list);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /**
     * Waits a little for the screen that a command sets to be shown.
     */
    private static void settle(Displayable before) {
        for (int i = 0; i < 40 && current() == before; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * A list's rows; the current screen's without one.
     */
    static String[] rows(List... list) {
        return rowsOf(list.length > 0 ? list[0] : (List) current());
    }

    private static String[] rowsOf(List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /**
     * The texts of a form's string items and the labels of its other items, one a line.
     */
    static String text(Form form) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            buf.append(buf.length() > 0 ? "\n" : "").append(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel());
        }
        return buf.toString().trim();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static Object get(Object o, String name) throws Exception {
        Field f = field(o.getClass(), name);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int num(Object o, String name) throws Exception {
        return (Integer) get(o, name);
    }

    static int[] ints(Object o, String name) throws Exception {
        return (int[]) get(o, name);
    }

    /**
     * Starts the game and opens its menu from the splash with a key.
     */
    static MIDlet menu() throws Exception {
        MIDlet midlet = startGame();
        key('1');
        waitFor(() -> current() instanceof List);
        return midlet;
    }

    /**
     * Opens the menu, chooses New game, and returns the game canvas on the player screen.
     */
    static Object playerScreen() throws Exception {
        MIDlet midlet = menu();
        choose("New game");
        Object canvas = get(midlet, "gameScreen");
        waitFor(() -> num(canvas, "state") == 27);
        return canvas;
    }

    /**
     * Opens the menu from the splash, starts a new game with the first player, and returns the
     * game canvas once it waits for the first throw.
     */
    static Object newGame() throws Exception {
        Object canvas = playerScreen();
        key('5');
        waitFor(() -> num(canvas, "state") == 5 && num(canvas, "phase") == 4);
        return canvas;
    }

    /**
     * Throws a ball straight from where it stands: fire starts the hook gauge, fire stops it,
     * the hook is set straight, and fire throws. Returns when the game waits for a key again:
     * phase 4 for the next ball, or 17 for the score.
     */
    static void throwBall(Object canvas) throws Exception {
        key('5');
        waitFor(() -> num(canvas, "aimStep") == 1);
        key('5');
        waitFor(() -> num(canvas, "aimStep") == 2);
        set(canvas, "hook", 0);
        key('5');
        waitFor(() -> num(canvas, "phase") != 4);
        waitFor(() -> num(canvas, "phase") == 4 || num(canvas, "phase") == 17);
    }
}
