/*
 * Drives the loader MIDlet's screens in MicroEmulator against the HTTP server in
 * stubs/LoaderServer.java, which is started once for the class on port 8765 and answers every
 * licence check with a refusal. Each test starts from that refusal page through refused(), and
 * most then go back to the MenuCanvas with loaderMenu(). activate() moves the menu selection with
 * '8' and fires it with '5'. Each page is recognised by the text of the current Form. Sign-in is
 * checked by reading screen pixels, through where the welcome line starts.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.Socket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The licence loader's jobs through the real classes in MicroEmulator, against the stand-in
 * server from stubs/, which the tests start on the port the suite's manifest names.
 */
public class LoaderTest {

    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the server through the java launcher's source-file mode, with the port as its
        // argument; its output and errors both go to target/loader-server.log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LoaderServer.java", "8765")
                .redirectOutput(new File("target/loader-server.log")).redirectErrorStream(true).start();
        // The process is running before its socket is bound, so this polls until a connection
        // succeeds; each refused attempt yields false and the wait goes on.
        Emulator.waitFor(() -> {
            try (Socket s = new Socket("localhost", 8765)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        // Ends the server process after the last test, so the port is free for the next run.
        server.destroy();
    }

    private static String page() {
        return Emulator.text((Form) Emulator.current());
    }

    /** Starts WRAPPER and waits for the loader's page that its licence check ends in. */
    private static MIDlet refused() throws Exception {
        MIDlet midlet = Emulator.start();
        // The server's /check reply always holds this phrase, so every start reaches this page.
        Emulator.waitFor(() -> Emulator.current() instanceof Form && page().contains("could not be confirmed"));
        return midlet;
    }

    /** From the refusal, back to the loader menu. */
    private static void loaderMenu() throws Exception {
        refused();
        Emulator.command("Menu");
        assertEquals("MenuCanvas", Emulator.current().getClass().getName());
    }

    /** Moves the menu's selection down and activates that entry, then waits for its page. */
    private static void activate(int down, String text) throws Exception {
        // The menu test shows the key meanings: from the top entry, two '8' presses give selected
        // 2, '2' brings it back to 1, and key code -2 moves down again to 2.
        for (int i = 0; i < down; i++) {
            Emulator.key('8');
        }
        Emulator.key('5');
        Emulator.waitFor(() -> Emulator.current() instanceof Form && page().contains(text));
    }

    /** The left edge of the welcome line: the first rows from the top in the menu's font colour. */
    private static int welcomeLeft() throws Exception {
        // The pause gives the menu time to paint before the screen is captured.
        Thread.sleep(300);
        BufferedImage screen = Emulator.screen();
        int left = screen.getWidth();
        boolean seen = false;
        // Scans rows from the top for pixels in 0x499BD5, with the alpha byte masked off, and
        // keeps the smallest x. The scan stops at the first row without that colour after a run of
        // rows with it, so only the topmost band of text counts. If the colour never appears, the
        // screen width is returned.
        for (int y = 0; y < screen.getHeight(); y++) {
            boolean inRow = false;
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0x499BD5) {
                    inRow = true;
                    left = Math.min(left, x);
                }
            }
            if (seen && !inRow) {
                break;
            }
            seen |= inRow;
        }
        return left;
    }

    @Test
    public void theFirstStartShowsTheRefusalAndTheGameDoesNotStart() throws Exception {
        // A null gameScreen field means the game screen was never built after the refusal.
        MIDlet midlet = refused();
        assertNull(Emulator.get(midlet, "gameScreen"));
    }

    @Test
    public void theMenuMovesWithItsKeysAndActivatesTheSelectedEntry() throws Exception {
        loaderMenu();
        Object menu = Emulator.current();
        Emulator.key('8');
        Emulator.key('8');
        assertEquals(2, Emulator.num(menu, "selected"));
        Emulator.key('2');
        assertEquals(1, Emulator.num(menu, "selected"));
        Emulator.key(-2);
        assertEquals(2, Emulator.num(menu, "selected"));
        Emulator.key('5');
        Emulator.waitFor(() -> Emulator.current() instanceof Form && page().contains("Pocket Bowling help"));
    }

    @Test
    public void helpAndCommunityPagesLinkToEachOther() throws Exception {
        loaderMenu();
        activate(2, "Pocket Bowling help");
        Emulator.command("Community");
        Emulator.waitFor(() -> page().contains("Pocket Bowling community"));
        Emulator.command("Help");
        Emulator.waitFor(() -> page().contains("Pocket Bowling help"));
    }

    @Test
    public void signInRefusesAnEmptyNameAndTheMenuThenWelcomesTheName() throws Exception {
        loaderMenu();
        int unregistered = welcomeLeft();
        activate(1, "Sign in");
        // The name field has the focus, so the user can type in it.
        assertEquals(1, Emulator.num(Emulator.current(), "focusItemIndex"));
        Emulator.command("Sign in");
        Emulator.waitFor(() -> page().contains("A name is needed"));
        ((TextField) ((Form) Emulator.current()).get(1)).setString("Anna Belle & Co");
        Emulator.command("Sign in");
        Emulator.waitFor(() -> page().contains("Signed in as Anna Belle & Co."));
        Emulator.command("Menu");
        // With the name added, the welcome line's leftmost pixel is expected to move left of where
        // it was before signing in.
        assertTrue(welcomeLeft() < unregistered);
    }

    @Test
    public void startIsRefusedAgainAndExitEndsTheMidlet() throws Exception {
        loaderMenu();
        // The MIDlet is taken before exiting, so its end can be seen as the bridge reporting a
        // different current MIDlet.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Start is the top entry, so '5' at once runs the licence check again, and the server
        // refuses it again.
        Emulator.key('5');
        Emulator.waitFor(() -> Emulator.current() instanceof Form && page().contains("could not be confirmed"));
        assertNull(Emulator.get(midlet, "gameScreen"));
        Emulator.command("Menu");
        // Four steps down from Start reach the entry this test expects to end the MIDlet.
        for (int i = 0; i < 4; i++) {
            Emulator.key('8');
        }
        Emulator.key('5');
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
