import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The licence loader's screen. It checks the licence with the server, shows the loader menu and
 * the server's pages.
 *
 * The server's address is the app property AppLoader-Server, such as http://localhost:8765/.
 * A page is the reply's text, one item a line, its fields split by '|':
 *
 *   link|url|label[|payload]     a hyperlink; with a payload it is posted
 *   form|method|url              a form; the field and submit lines after it belong to it
 *   field|name|label[|password]  a text field of the form
 *   submit|label                 the form's submit button
 *   user|name|id|token           the signed-in user, kept by Session
 *   grant                        the licence is granted
 *
 * Any other line is plain text.
 */
public final class AppLoader extends Form implements CommandListener, TaskListener {

    /**
     * The menu's entries, with the commands MenuCanvas draws icons for.
     */
    private static final MenuEntry[] ENTRIES = {
        new MenuEntry( Labels.start, "cmd:start" ),
        new MenuEntry( Labels.login, "cmd:login" ),
        new MenuEntry( Labels.help, "cmd:help" ),
        new MenuEntry( Labels.community, "cmd:community" ),
        new MenuEntry( Labels.exit, "cmd:exit" )
    };

    private final MIDlet midlet;

    private final String server;

    private final Command menuCommand = new Command( Labels.menu, Command.BACK, 1 );

    private final Command exitCommand = new Command( Labels.exit, Command.EXIT, 1 );

    private String key;

    private WRAPPER owner;

    private MenuCanvas menu;

    /**
     * True while a request runs; a second one is not started meanwhile.
     */
    private boolean busy;

    /**
     * The page's link and button commands, each with its item and listener.
     */
    private final Hashtable actions = new Hashtable();

    /**
     * The text of the last reply.
     */
    private String reply;

    public AppLoader( MIDlet app ) {
        super( Labels.title );
        midlet = app;
        server = app.getAppProperty( "AppLoader-Server" );
        addCommand( menuCommand );
        addCommand( exitCommand );
        setCommandListener( this );
    }

    public MIDlet getMidlet() {
        return midlet;
    }

    public void setKey( String appKey ) {
        key = appKey;
    }

    public void setOwner( WRAPPER wrapper ) {
        owner = wrapper;
    }

    /**
     * Asks the server to check the licence for the key. A granted reply restarts the game.
     */
    public void check() {
        StringBuffer data = new StringBuffer();
        appendField( data, "key", key );
        post( server + "check", data.toString() );
    }

    /**
     * Shows the loader menu.
     */
    public void start() {
        if( menu == null ) {
            menu = new MenuCanvas( this, ENTRIES );
        }
        Display.getDisplay( midlet ).setCurrent( menu );
    }

    /**
     * Carries out a menu entry: start checks the licence, exit quits, the others open the
     * server's page of that name.
     */
    public void activate( MenuEntry entry ) {
        String cmd = entry.getCommand();
        if( "cmd:start".equals( cmd ) ) {
            check();
        } else if( "cmd:exit".equals( cmd ) ) {
            owner.quit();
        } else {
            open( server + cmd.substring( 4 ) );
        }
    }

    public void open( String url ) {
        fetch( url, null );
    }

    public void post( String url, String data ) {
        fetch( url, data );
    }

    /**
     * Requests a page on its own thread: GET without a payload, POST with one.
     */
    public synchronized void fetch( String url, String payload ) {
        if( busy ) {
            return;
        }
        busy = true;
        Request task = new Request( this, url, payload );
        task.setListener( this );
        new Thread( task ).start();
    }

    public void onStart() {
        deleteAll();
        append( Labels.wait );
        Display.getDisplay( midlet ).setCurrent( this );
    }

    public void onFinish() {
        busy = false;
        Form page = new Form( Labels.title );
        if( show( page, reply ) ) {
            owner.restartApp();
        } else {
            Display.getDisplay( midlet ).setCurrent( page );
        }
    }

    public void onError( Exception e ) {
        busy = false;
        deleteAll();
        append( Labels.error + e.getMessage() );
    }

    public void commandAction( Command comm, Displayable disp ) {
        Object[] action = (Object[])actions.get( comm );
        if( action != null ) {
            ( (ItemCommandListener)action[1] ).commandAction( comm, (Item)action[0] );
        } else if( comm == exitCommand ) {
            owner.quit();
        } else {
            start();
        }
    }

    /**
     * Builds a page into a new form, so that MicroEmulator, which picks the focused item when a
     * form is shown, can focus its fields.
     *
     * @return  true when the page grants the licence.
     */
    private boolean show( Form form, String page ) {
        form.addCommand( menuCommand );
        form.addCommand( exitCommand );
        form.setCommandListener( this );
        actions.clear();
        boolean granted = false;
        FormSubmitListener submit = null;
        String[] lines = split( page, '\n' );
        for( int n = 0; n < lines.length; n++ ) {
            String line = lines[n];
            String[] f = split( line, '|' );
            String kind = f[0];
            if( "link".equals( kind ) && f.length >= 3 ) {
                appendAction( form, f[2], Item.HYPERLINK, new UrlLinkListener( this, f[1], f.length > 3 ? f[3] : null ) );
            } else if( "form".equals( kind ) && f.length >= 3 ) {
                submit = new FormSubmitListener( this, f[1], f[2] );
            } else if( "field".equals( kind ) && f.length >= 3 && submit != null ) {
                FormField field = new FormField( f[1], f[2], f.length > 3 ? TextField.PASSWORD : TextField.ANY );
                submit.addElement( field );
                form.append( field );
            } else if( "submit".equals( kind ) && f.length >= 2 && submit != null ) {
                appendAction( form, f[1], Item.BUTTON, submit );
            } else if( "user".equals( kind ) && f.length >= 4 ) {
                Session.setUser( new String[] { f[1], f[2], f[3] } );
            } else if( "grant".equals( kind ) ) {
                granted = true;
            } else if( line.length() > 0 ) {
                form.append( new StringItem( null, line + "\n" ) );
            }
        }
        return granted;
    }

    /**
     * Appends a link or button whose default command goes to the listener. MicroEmulator can't
     * focus a StringItem, so the command is offered on the form too.
     */
    private void appendAction( Form form, String label, int appearance, ItemCommandListener listener ) {
        StringItem item = new StringItem( null, label, appearance );
        Command comm = new Command( label, Command.ITEM, 1 );
        item.setDefaultCommand( comm );
        item.setItemCommandListener( listener );
        form.append( item );
        form.addCommand( comm );
        actions.put( comm, new Object[] { item, listener } );
    }

    /**
     * Splits a page into lines, or a line into fields, at each separator.
     */
    private static String[] split( String line, char separator ) {
        int count = 1;
        for( int i = line.indexOf( separator ); i >= 0; i = line.indexOf( separator, i + 1 ) ) {
            count++;
        }
        String[] fields = new String[count];
        int at = 0;
        for( int n = 0; n < count; n++ ) {
            int end = line.indexOf( separator, at );
            if( end < 0 ) {
                end = line.length();
            }
            fields[n] = line.substring( at, end );
            at = end + 1;
        }
        return fields;
    }

    /**
     * Sends one request and returns the reply's text.
     */
    private static String request( String url, String payload ) throws IOException {
        HttpConnection conn = (HttpConnection)Connector.open( url );
        try {
            if( payload != null ) {
                byte[] body = payload.getBytes( "UTF-8" );
                conn.setRequestMethod( HttpConnection.POST );
                conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                OutputStream out = conn.openOutputStream();
                out.write( body );
                out.close();
            }
            int code = conn.getResponseCode();
            if( code != HttpConnection.HTTP_OK ) {
                throw new IOException( "HTTP " + code );
            }
            InputStream in = conn.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for( int b = in.read(); b >= 0; b = in.read() ) {
                bytes.write( b );
            }
            in.close();
            return new String( bytes.toByteArray(), "UTF-8" );
        } finally {
            conn.close();
        }
    }

    /**
     * Reads a colour or number property: decimal, or hex after 0x.
     *
     * @return  the value, or the fallback when the property is missing or not a number.
     */
    public static int parseInt( String value, int fallback ) {
        if( value == null ) {
            return fallback;
        }
        try {
            value = value.trim();
            if( value.startsWith( "0x" ) || value.startsWith( "0X" ) ) {
                return Integer.parseInt( value.substring( 2 ), 16 );
            }
            return Integer.parseInt( value );
        } catch( NumberFormatException e ) {
            return fallback;
        }
    }

    /**
     * Reads a flag property, "true" or "false".
     *
     * @return  the value, or the fallback when the property is missing or neither.
     */
    public static boolean parseBool( String value, boolean fallback ) {
        if( value == null ) {
            return fallback;
        }
        value = value.trim().toLowerCase();
        if( value.equals( "true" ) ) {
            return true;
        }
        if( value.equals( "false" ) ) {
            return false;
        }
        return fallback;
    }

    /**
     * Appends name=value, URL-encoded, with & before every field but the first.
     */
    public static void appendField( StringBuffer buf, String name, String value ) {
        if( buf.length() > 0 ) {
            buf.append( '&' );
        }
        encode( buf, name );
        buf.append( '=' );
        encode( buf, value );
    }

    private static void encode( StringBuffer buf, String text ) {
        if( text == null ) {
            return;
        }
        byte[] bytes;
        try {
            bytes = text.getBytes( "UTF-8" );
        } catch( IOException e ) {
            bytes = text.getBytes();
        }
        for( int i = 0; i < bytes.length; i++ ) {
            int c = bytes[i] & 0xFF;
            if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*' ) {
                buf.append( (char)c );
            } else if( c == ' ' ) {
                buf.append( '+' );
            } else {
                buf.append( '%' ).append( "0123456789ABCDEF".charAt( c >> 4 ) )
                        .append( "0123456789ABCDEF".charAt( c & 0xF ) );
            }
        }
    }

    /**
     * One request to the server, run on its own thread with the loader as its listener.
     */
    private static final class Request extends BackgroundTask {

        private final String url;

        private final String payload;

        Request( AppLoader app, String addy, String post ) {
            super( app );
            url = addy;
            payload = post;
        }

        protected void doWork() {
            try {
                owner.reply = request( url, payload );
            } catch( IOException e ) {
                throw new RuntimeException( e.getMessage() != null ? e.getMessage() : e.toString() );
            }
        }

    }

}
