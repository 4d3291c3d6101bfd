import javax.microedition.midlet.MIDlet;

/**
 * A subclass that runs an AppLoader license check on the first start and on exit.
 */
public class WRAPPER extends PocketBowling {
    private boolean started;
    /**
     * Static, so the flag is shared by all instances. While it is true, startApp does not reach
     * the game's startApp.
     */
    private static boolean checking;
public WRAPPER () {
}
    /**
     * Checks all licenses for this application.
     *
     * @param	midlet	The suite's MIDlet.
     */
    static public void checkLicense(MIDlet midlet) {


        // We have to make sure that the MIDlet state is managed correctly in
        // all sequences of app launch and exit (it's easy to get it wrong)
        if (midlet instanceof WRAPPER) {
            // Set before the loader starts so that startApp calls made during the check are
            // ignored.
            checking = true;
            WRAPPER wrapper = (WRAPPER) midlet;

            // Create an AppLoader object for this MIDlet.
            AppLoader loader = new AppLoader(midlet);

            // Set the application key.
            loader.setKey("YOUR_APP_KEY");

            // Set the owning MIDlet.
            loader.setOwner(wrapper);
            // Start the loader.
            loader.start();
        } else {

            // We're OK to quit now.
            midlet.notifyDestroyed();
        }

    }

    /**
     * Ends the license check and exits.
     */
    public final void quit() {
        // Cleared before notifyDestroyed ends the MIDlet.
        checking = false;

        notifyDestroyed();

    }

    /**
     * Initializes the application and checks the app license.
     */
    public void startApp() {
        // Only the first call starts a check. Later calls pass on to the game only when no check
        // is running, and any exception from it is dropped.
        if (started) {
            if (!checking) {
                try {
                    super.startApp();
                } catch (Exception ex) {
                }
            }
        } else {
            // Marked started here so that later startApp calls never create a second loader.
            checking = true;
            started = true;


            // Create an AppLoader object for this MIDlet.
            AppLoader loader = new AppLoader(this);

            // Set the application key.
            loader.setKey("YOUR_APP_KEY");

            // Set the owning MIDlet.
            loader.setOwner(this);

            loader.check();

        }
    }

    /**
     * Restarts the application.
     */
    public final void restartApp() {
        // checking is cleared first. Because started is already true, the startApp call below goes
        // straight to the game. Any failure is rethrown as an Error.
        checking = false;
      try {
        super.initDisplay();
      }
      catch (Exception ex) {
        throw new Error(ex.toString());
      }
        try {

            startApp();
        } catch (Exception ex) {
            throw new Error(ex.getMessage());
        }


    }

}
