/**
 * One row of the loader menu: the label shown and the command it stands for, such as "cmd:start".
 */
public final class MenuEntry {

    private final String label;

    private final String command;

    public MenuEntry( String text, String cmd ) {
        label = text;
        command = cmd;
    }

    public String getLabel() {
        return label;
    }

    public String getCommand() {
        return command;
    }

}
