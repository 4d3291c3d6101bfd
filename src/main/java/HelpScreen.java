import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/**
 * The key help: the keys the game canvas answers to. Its Back command goes to the MIDlet, which
 * returns to the menu.
 */
public final class HelpScreen extends Form {

    public HelpScreen(PocketBowling midlet) {
        super(Texts.helpItem);
        append("Any key: leave the title screen\n"
                + "4 / 6 or left / right: choose a bowler, aim the ball\n"
                + "5 or fire: pick the bowler, start and stop the hook and power gauges, throw, "
                + "next frame\n"
                + "0: pause and resume\n"
                + "Back: game menu");
        addCommand(new Command(Texts.backLabel, Command.BACK, 0));
        setCommandListener(midlet);
    }
}
