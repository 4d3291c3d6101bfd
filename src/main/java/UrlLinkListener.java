import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Responds to link selections by fetching the associated URL.
 */
public final class UrlLinkListener implements ItemCommandListener {

    /**
     * AppLoader owner object.
     */
    private final AppLoader owner;

    /**
     * The URL associated with the selection.
     */
    private final String url;

    /**
     * Data sent with the request.
     */
    private final String payload;

    /**
     * Constructor.
     *
     * @param   app     Owner.
     * @param   addy    URL to retrieve.
     * @param   post    Data associated with the request.
     */
    public UrlLinkListener( AppLoader app, String addy, String post ) {
        // Each link keeps a fixed URL and payload for its whole life.
        owner = app;
        url = addy;
        payload = post;
    }

    /**
     * Retrieves the specified URL.
     *
     * @param   comm    Command issued.
     * @param   item    Item selected.
     */
    public final void commandAction( Command comm, Item item ) {
        // Every selection fetches; the command and item are ignored.
        owner.fetch( url, payload );
    }

}
