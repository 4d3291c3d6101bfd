/*
 * Runs a bowling game on a canvas, with a menu list and text screens driven by one command
 * handler. initDisplay must run before initApp, because initApp loads resources into the canvas it
 * creates, restores saved settings and builds the commands and menu. commandAction maps each
 * chosen label to a screen change, a canvas state or a settings change. The menu list's entries
 * change as games start and end, and settings are saved on menu return, pause toggles and exit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class PocketBowling extends MIDlet implements CommandListener {
    public Display display;
   public BowlingCanvas gameScreen;
    public SettingsStore settings;
    private HelpScreen helpScreen;
    private Command exitCommand;
    private Command menuCommand;
   public  Command resumeCommand;
    private Command backCommand;
   public List menuList;
    static {
        System.gc();
    }
    /**
     * Sets up the application
     */
    public final void initDisplay() {
        // The canvas is shown at once, so the load progress bumps in initApp can be drawn on it
        // while setup runs.
        this.display = Display.getDisplay(this);
        this.gameScreen = new BowlingCanvas(this);
        this.display.setCurrent(this.gameScreen);

    }

    public final void initApp() {
        new Texts();
        this.gameScreen.loadResources();
        // Each increment followed by flushRender redraws the progress on the visible canvas before
        // the next slow step.
        this.gameScreen.loadProgress++;
        this.gameScreen.flushRender();
        // SettingsStore writes default flags into the canvas if no record exists, and load then
        // copies any stored values over them.
        this.settings = new SettingsStore(this.gameScreen);
        this.settings.load();

        this.gameScreen.loadProgress++;
        this.gameScreen.flushRender();
        // Sets up the help screen
        this.helpScreen = new HelpScreen(this);

        // Creates the commands
        this.exitCommand = new Command(Texts.exitLabel, Command.SCREEN, 1);

        this.menuCommand = new Command(Texts.menuLabel, Command.BACK, 1);

        this.resumeCommand = new Command(Texts.resumeCommandLabel, Command.BACK, 0);

        this.backCommand = new Command(Texts.backLabel, Command.BACK, 0);


        this.gameScreen.loadProgress++;
        this.gameScreen.flushRender();
        this.gameScreen.loadProgress++;
        this.gameScreen.flushRender();
        // Sets up the menu list
        this.menuList = new List(Texts.menuTitle, List.IMPLICIT);
        this.menuList.append(Texts.newGameItem, null);
        this.menuList.append(Texts.instructionsItem, null);
        this.menuList.append(Texts.helpItem, null);
        this.menuList.append(Texts.highScoresItem, null);
        gameScreen.addCommand(backCommand);
        gameScreen.setCommandListener(this);
        menuList.setCommandListener(this);
        // Progress is set to a fixed value here rather than incremented, marking the end of setup
        // whatever the count reached.
        this.gameScreen.loadProgress = 30;
        this.gameScreen.flushRender();


    }

    /**
     * Cleans up the game
     */
    public void destroyApp(boolean unconditional) {
        // Settings are saved before the display is cleared; the license check then either starts
        // the loader for a WRAPPER instance or calls notifyDestroyed.
        this.settings.save();
        this.display.setCurrent(null);
WRAPPER.checkLicense(this);
    }

    /**
     * Responds to commands issued by the user
     */
    public void commandAction(Command comm, Displayable disp) {
        // Labels are compared with == below, so a branch matches only when the very same String
        // object as the Texts constant is returned.
        String command;

        if (disp == this.menuList) {
            // For the menu list the label comes from the selected entry, not from the command, so
            // the implicit select command and list entries share this one handler.
            command = this.menuList.getString(this.menuList.getSelectedIndex());
        } else {
            // Get the command label
            command = comm.getLabel();
        }
        // Start screen commands
        if (command == Texts.helpScreenLabel) {
            this.display.setCurrent(this.helpScreen);
        } else if (command == Texts.instructionsItem) {
          Form help = new Form(Texts.instructionsTitle);
          help.append(new StringItem("", Texts.instructionsText));

          help.addCommand(menuCommand);
          help.addCommand(exitCommand);

          help.setCommandListener(this);
          display.setCurrent(help);

        } else if (command == Texts.exitLabel) {
            // Exit goes through destroyApp so settings are saved and the license check runs before
            // the MIDlet ends.
            this.destroyApp(false);
        } else if (command == Texts.menuLabel) {
            // Saves the settings and returns to the menu
            this.settings.save();
            this.display.setCurrent(this.menuList);
        }
        // Menu screen commands
        else if (command == Texts.newGameItem) {
            // The menu starts as [newGame, instructions, help, highScores] and becomes [continue,
            // quit, instructions]; resetMenu undoes this.
            this.gameScreen.state = 26;
            this.display.setCurrent(this.gameScreen);
            this.gameScreen.initGame();
            // Quit is inserted at 0 first and continue after it, so continue ends up first and
            // quit second.
            menuList.insert(0, Texts.quitGameItem, null);
            menuList.insert(0, Texts.continueItem, null);
            removeItem(menuList,Texts.newGameItem);
            removeItem(menuList,Texts.highScoresItem);
            removeItem(menuList,Texts.helpItem);

        } else if (command == Texts.quitGameItem) {
           resetMenu();
            this.gameScreen.background = null;
            this.gameScreen.closeupBackground = null;
            this.display.setCurrent(menuList);
        } else if (command == Texts.helpItem) {
            display.setCurrent(this.helpScreen);

        } else if (command == Texts.backLabel) {
            display.setCurrent(this.menuList);
        }
        // in game Menu commands
        else if (command == Texts.continueItem) {
            this.display.setCurrent(this.gameScreen);

        } else if (command == Texts.highScoresItem) {
            System.gc();
            this.gameScreen.state = 23;
            this.display.setCurrent(this.gameScreen);
        } else if (command == Texts.resumeCommandLabel) {
            this.gameScreen.state = 23;
            this.display.setCurrent(this.gameScreen);
        } else if (command == Texts.pauseOffItem) {
            // Each pause toggle swaps its own entry for the opposite one at the end of the list
            // and saves the new flag.
            this.gameScreen.paused = false;
            removeItem(menuList,Texts.pauseOffItem);
            menuList.append(Texts.pauseOnItem, null);

            this.settings.save();
        } else if (command == Texts.pauseOnItem) {
            this.gameScreen.paused = true;
            removeItem(menuList,Texts.pauseOnItem);
            menuList.append(Texts.pauseOffItem, null);


            this.settings.save();
        }

    }
// Required methods of the MIDlet class

    /**
     * Starts the MIDP application
     */
    public void startApp() {
    }

    /**
     * Pauses the MIDP application
     */
    public void pauseApp() {
    }
/**
 * Removes only the first entry identical to name; if none matches the list is left as it was.
 */
private static void removeItem(List list,String name) {
    for (int i = 0; i < list.size();i++) {
        if (list.getString(i) == name) {
            list.delete(i);
            return;
        }
    }
}
/**
 * Restores the start menu. [continue, quit, instructions] becomes [instructions, help], then
 * newGame goes in front and highScores at the end, giving [newGame, instructions, help, highScores].
 */
public final void resetMenu() {
   menuList.append(Texts.helpItem, null);
   // Help is appended before continue and quit are removed, so it lands after instructions.
   removeItem(menuList,Texts.continueItem);
   removeItem(menuList,Texts.quitGameItem);
   removeItem(menuList,Texts.highScoresItem);
   menuList.insert(0, Texts.newGameItem, null);
   menuList.append(Texts.highScoresItem, null);
}


}
