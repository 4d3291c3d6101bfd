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
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the suite's WRAPPER in MicroEmulator, headless, with the suite's manifest as its app
 * properties, and drives it as a user does: keys and commands go to the current screen. The
 * suite's classes are loaded by the emulator's own class loader, so their members are reached by
 * reflection.
 */
final class Emulator {

    static MIDlet start() {
        Headless.main(new String[] { "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "WRAPPER" });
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
                display().commandAction(c, current());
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
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    static String[] rows() {
        List list = (List) current();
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

    static Object call(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) {
                    m.setAccessible(true);
                    return m.invoke(o);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
