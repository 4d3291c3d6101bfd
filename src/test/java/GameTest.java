import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class GameTest {

    @Test
    public void splashEndsInPressAnyKeyAndAKeyOpensTheMenu() throws Exception {
        MIDlet midlet = Emulator.startGame();
        Emulator.key('1');
        Emulator.waitFor(() -> Emulator.current() instanceof List);
        assertArrayEquals(new String[] { "New game", "Instructions", "Help", "High scores" }, Emulator.rows());
    }
}
