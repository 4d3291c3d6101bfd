/**
 * The game's labels. PocketBowling.commandAction tells commands and menu rows apart by reference,
 * and Java makes equal literals one object, so every label has a text of its own.
 */
public final class Texts {
    public static String exitLabel;
    public static String menuLabel;
    public static String resumeCommandLabel;
    public static String backLabel;
    public static String helpScreenLabel;
    public static String menuTitle;
    public static String newGameItem;
    public static String instructionsItem;
    public static String helpItem;
    public static String highScoresItem;
    public static String quitGameItem;
    public static String continueItem;
    public static String pauseOnItem;
    public static String pauseOffItem;
    public static String instructionsTitle;
    public static String instructionsText;
    public static String scoreFormTitle;
    public static String nameLabel;
    public static String footerText;

    /**
     * Gives the labels their values. PocketBowling.initApp creates Texts before it reads a label.
     */
    public Texts() {
        exitLabel = "Exit";
        menuLabel = "Menu";
        resumeCommandLabel = "OK";
        backLabel = "Back";
        helpScreenLabel = "Controls";
        menuTitle = "Pocket Bowling";
        newGameItem = "New game";
        instructionsItem = "Instructions";
        helpItem = "Help";
        highScoresItem = "High scores";
        quitGameItem = "Quit game";
        continueItem = "Continue";
        pauseOnItem = "Pause on";
        pauseOffItem = "Pause off";
        instructionsTitle = "How to play";
        instructionsText = "Pick a bowler, then roll ten frames. Move left or right to aim and "
                + "fire to start the hook gauge. Fire again to set the hook, once more to set the "
                + "power, and the last fire throws the ball. A strike scores the next two balls as "
                + "a bonus, a spare the next one. A strike or spare in the tenth frame earns "
                + "bonus balls. Beat a high score to enter your name.";
        scoreFormTitle = "New high score";
        nameLabel = "Name";
        footerText = "Back: menu";
    }
}
