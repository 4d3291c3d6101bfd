import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Responds to form submission actions.
 */
public final class FormSubmitListener extends Vector implements ItemCommandListener {

    /**
     * AppLoader owner object.
     */
    private final AppLoader owner;

    /**
     * The submission type - e.g. "post", "get".
     */
    private final String method;

    /**
     * The URL of the form's action.
     */
    private final String url;

    /**
     * Constructs the listener.
     *
     * @param   app     Associated AppLoader app.
     * @param   meth    Method - "post" or "get".
     * @param   addy    URL of the form's action.
     */
    public FormSubmitListener( AppLoader app, String meth, String addy ) {
        // The listener is itself the Vector of the form's items. Only FormField elements are
        // submitted, in the order they were added.
        owner = app;
        method = meth;
        url = addy;
    }

    /**
     * Responds to form action selections.
     *
     * @param   comm    Command issued.
     * @param   item    The item.
     */
    public final void commandAction( Command comm, Item item ) {

        // Holds the fields joined by AppLoader.appendField, and is used as a POST body or as a
        // query string.
        StringBuffer post = new StringBuffer();

        for( int at = 0; at < this.size(); at++ ) {
            Object elem = this.elementAt( at );

            if( elem instanceof FormField ) {
                FormField field = (FormField)elem;
                AppLoader.appendField( post, field.getName(), field.getValue() );
            }
        }

        owner.deleteAll();
        owner.append( "Please wait." );

        // POST data.
        if( (method != null) && method.toLowerCase().equals( "post" ) ) {

            // Only a method equal to "post", ignoring case, is posted. Null or any other value
            // opens url + "?" + fields, so "?" is added even with no fields.
            owner.post( url, post.toString() );

        } else {
            // Build parameter string.
            owner.open( url + "?" + post.toString() );

        }

    }

}
