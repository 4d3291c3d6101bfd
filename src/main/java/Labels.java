/**
 * The loader's strings.
 */
public final class Labels {

    /** The loader menu's title. */
    public static final String title = "Pocket Bowling";

    public static final String start = "Start";

    public static final String login = "Sign in";

    public static final String help = "Help";

    public static final String community = "Community";

    public static final String exit = "Exit";

    public static final String menu = "Menu";

    /**
     * AppLoader.onStart shows this during a request; Emulator.startGame waits until the form's
     * text differs from it exactly.
     */
    public static final String wait = "Please wait.";

    /**
     * AppLoader.onError appends the exception's message directly, hence the trailing space.
     */
    public static final String error = "Request failed: ";

}
