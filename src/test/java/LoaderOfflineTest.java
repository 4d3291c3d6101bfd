import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The loader with no server to reach: nothing listens on the port the manifest names.
 */
public class LoaderOfflineTest {

    @Test
    public void anUnreachableServerShowsTheError() throws Exception {
        Emulator.start();
        Emulator.waitFor(() -> Emulator.current() instanceof Form
                && Emulator.text((Form) Emulator.current()).startsWith("Request failed: "));
    }
}
