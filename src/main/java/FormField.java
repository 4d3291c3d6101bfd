import javax.microedition.lcdui.TextField;

/**
 * A field of a loader page's form: a text field with the name it is submitted under.
 */
public final class FormField extends TextField {

    private final String name;

    public FormField( String fieldName, String label, int constraints ) {
        super( label, null, 64, constraints );
        name = fieldName;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return getString();
    }

}
