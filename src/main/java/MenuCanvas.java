import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen menu. Rows are rendered once into a cached image, and the selected row is redrawn
 * over it in the selection colors on each paint.
 */
public final class MenuCanvas extends Canvas {

    /**
     * The list of menu item messages displayed.
     */
    private final MenuEntry[] items;

    /**
     * The logo to display.
     */
    private final Image logoImage;

    /**
     * Font to use for menu items.
     */
    private final Font font;

    /**
     * Font to use for small text items.
     */
    private final Font smallFont;

    /**
     * Height for text items.
     */
    private final int fontHeight;

    /**
     * Background color.
     */
    private final int bgColor;

    /**
     * Color used to paint text.
     */
    private final int fontColor;

    /**
     * Color used to paint the selected text.
     */
    private final int selectFontColor;

    /**
     * Color used to paint the selected text box.
     */
    private final int selectBgColor;

    /**
     * Color used to paint the selected text box border.
     */
    private final int selectBorderColor;

    /**
     * Color used to paint the menu title border.
     */
    private final int titleBorderColor;

    /**
     * Color used to paint the menu title background.
     */
    private final int titleBgColor;

    /**
     * Color used to paint the menu title text.
     */
    private final int titleFontColor;

    /**
     * Decides whether welcome text is shown.
     */
    private final boolean showUser;

    /**
     * Whether to center the logo graphic.
     */
    private final boolean centerLogo;

    /**
     * The currently selected item index.
     */
    private int selected;

    /**
     * User's scroll position.
     */
    private int scrollOffset;

    /**
     * Buffered area where the menu image will be drawn.
     */
    private Image menuImage;

    /**
     * Buffered area where the title image will be drawn.
     */
    private Image titleImage;

    /**
     * Icon strip for menu items and the title.
     */
    private Image iconImage;

    /**
     * Dimension of icon (width and height).
     */
    private int iconSize;

    /**
     * Height (high) of a rectangle used to display a menu item.
     */
    private final int rowHeight;

    /**
     * Associated app object.
     */
    private final AppLoader owner;

    /**
     * Creates the menu canvas with colors read from the application properties.
     */
    public MenuCanvas( AppLoader app, MenuEntry[] menu ) {
        super( );
        setTitle( Labels.title );
        setFullScreenMode( true );

        MIDlet midlet = app.getMidlet();
        owner = app;
        items = menu;
        font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        fontHeight = font.getHeight();

        // Each color comes from an application property, and the literal is the fallback handed to
        // AppLoader.parseInt.
        titleBgColor = AppLoader.parseInt( midlet.getAppProperty( "MenuTitleBackgroundColor" ), 0x282828 );
        titleBorderColor = AppLoader.parseInt( midlet.getAppProperty( "MenuTitleBorderColor" ), 0x3B3B3B );
        titleFontColor = AppLoader.parseInt( midlet.getAppProperty( "MenuTitleFontColor" ), 0xFF9905 );

        bgColor = AppLoader.parseInt( midlet.getAppProperty( "MenuBackgroundColor" ), 0x000000 );
        fontColor = AppLoader.parseInt( midlet.getAppProperty( "MenuFontColor" ), 0x499BD5 );
        selectFontColor = AppLoader.parseInt( midlet.getAppProperty( "MenuSelectFontColor" ), 0x499BD5 );
        selectBgColor = AppLoader.parseInt( midlet.getAppProperty( "MenuSelectBackgroundColor" ), 0x0E283A );
        selectBorderColor = AppLoader.parseInt( midlet.getAppProperty( "MenuSelectBorderColor" ), 0x323232 );
        showUser = AppLoader.parseBool( midlet.getAppProperty( "MenuShowUser" ), true );
        centerLogo = AppLoader.parseBool( midlet.getAppProperty( "MenuCenterLogo" ), true );

        logoImage = loadImage( "/hovr/hovr.png" );
        // The icon strip is a row of square icons, each as wide as the strip is high. Index 0 is
        // the title icon. If the strip fails to load, iconSize stays 0.
        iconImage = loadImage( "/hovr/icon.png" );

        if( iconImage != null ) {
            iconSize = iconImage.getHeight();
        }

        // Calculate menu item row height.
        int applicableDim = (fontHeight > iconSize) ? fontHeight : iconSize;
        int padding = 2; // top margin, bottom margin
        rowHeight = applicableDim + padding + padding;

    }

    /**
     * Draws an icon chosen from the icon strip image with the specified index.
     *
     * @param   g       Graphics context
     * @param   index   Index in the strip of the icon to draw
     * @param   x       Start x position
     * @param   y       Start y position
     */
    private void drawIcon( Graphics g, int index, int x, int y ) {
        if( iconImage != null ) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();

            // Clips to one icon square and shifts the strip left by index * iconSize. With
            // iconSize 16 and index 3, the strip is drawn at x - 48. The old clip is restored so
            // later drawing is not cut off.
            g.setClip( x, y, iconSize, iconSize );
            g.drawImage( iconImage, x - (index * iconSize), y, Graphics.LEFT | Graphics.TOP );
            g.setClip( oldClipX, oldClipY, oldClipW, oldClipH );
        }
    }

    /**
     * Creates the image (or re-creates it) where the menu items are
     * pre-rendered - increases prformance
     *
     * @return	image
     */
    private Image buildMenuImage() {
        final int width = getWidth();

        // Rebuilt only when missing or when the width changes, so later label changes are not
        // shown until then. items must hold at least one entry, because createImage rejects a zero
        // height.
        if(menuImage == null || menuImage.getWidth() != width ) {
            menuImage = Image.createImage( width, items.length * rowHeight );
            final Graphics g = menuImage.getGraphics();
            g.setFont( font );
            for(int i = 0; i < items.length; i++) {
                drawItem( items[i], g, width, i, 0, bgColor, bgColor, fontColor );
            }
        }
        return menuImage;
    }

    private void drawItem( MenuEntry item,Graphics g, int width, int index, int yoffset,
                           int rowBg, int rowBorder, int fontClr ) {
        int y = yoffset + rowHeight * index;
        g.setColor( rowBg );
        g.fillRect( 0, y, width, rowHeight );
        g.setColor( rowBorder );
        // drawRect covers width+1 by rowHeight+1 pixels, so the borders of adjacent rows overlap
        // by one line.
        g.drawRect( 0, y, width, rowHeight );


        String cmd = item.getCommand();
        // Commands not listed below use strip index 3.
        int iconStripIndex = 3;
        if ("cmd:start".equals(cmd)) {
             iconStripIndex = 1;
        } else if ("cmd:login".equals(cmd)) {
            iconStripIndex = 2;
        } else if ("cmd:exit".equals(cmd)) {
            iconStripIndex = 6;
        } else if ("cmd:help".equals(cmd)) {
            iconStripIndex = 4;
        } else if ("cmd:community".equals(cmd)) {
           iconStripIndex = 5;
       }
        drawIcon( g, iconStripIndex, 5, y + (rowHeight - iconSize) / 2 );

        g.setColor( fontClr );
        // Text starts at 10 + iconSize, which is 5 px after an icon that starts at x = 5.
        g.drawString( item.getLabel(), 10 + iconSize,  y + (rowHeight - font.getHeight()) / 2,
                Graphics.LEFT | Graphics.TOP );

    }

    /**
     * Builds image for unscrolled title row - blank if no text.
     *
     * @return  title image, or null
     */
    private Image buildTitleImage() {
        // Without a title, paint draws no title bar and sets no scroll clip.
        if( getTitle() == null) {
            return null;
        }

        final int width = getWidth();

        // Height is 3 + max(iconSize, font height) + 3. The icon is drawn at y = 3 to match the
        // top margin. The image is cached per width, so a title change shows only after a width
        // change.
        if( titleImage == null || titleImage.getWidth() != width ) {
            int iconHeight = (iconSize > font.getHeight()) ? iconSize : font.getHeight();
            int vertMargin = 3;
            int height = vertMargin + iconHeight + vertMargin;

            titleImage = Image.createImage( width, height );

            Graphics g = titleImage.getGraphics();
            g.setColor( titleBgColor );
            g.fillRect( 0, 0, width, height );
            g.setColor( titleBorderColor );
            g.drawLine( 0, height - 1, width, height - 1 );

            drawIcon( g, 0, 4, 3 );

            g.setFont( font );
            g.setColor( titleFontColor );
            g.drawString( getTitle(), 8 + iconSize, (height - font.getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP );

        }

        return( titleImage );
    }

    /**
     * Draws the title, welcome text, logo and menu items.
     *
     * @param	g  The current graphics context
     */
    protected final void paint( Graphics g ) {

        int width = getWidth();
        int ypos = 0;
        Image titleImage = null;


        // Clear the screen
        g.setColor( bgColor );
        g.fillRect( 0, 0, getWidth(), getHeight() );

        // Title bar - does not scroll.
        if( (titleImage = buildTitleImage()) != null ) {
            g.drawImage( titleImage, 0, 0, Graphics.LEFT | Graphics.TOP );

            // Everything drawn after this, scrolled or not, is clipped to below the title bar.
            ypos += titleImage.getHeight();

            // Set up clipping rectangle for scrolling.
            g.setClip( 0, titleImage.getHeight(), width, getHeight() - titleImage.getHeight() );

        }

        // scrollOffset is never positive, so content only moves up under the fixed title.
        g.translate( 0, this.scrollOffset );

        // Welcome text.
        if( showUser ) {
            String username = null;
            // A name is shown only when getUser returns exactly three entries. Otherwise the text
            // reads "Unregistered".
            final String[] authInfo = Session.getUser();

            if( (authInfo != null) && (authInfo.length == 3)) {
                username = authInfo[0];
            }

            g.setColor( fontColor );
            g.setFont( smallFont );
            String text = "Unregistered";
            if (username != null) {
            text = "Welcome " + username;
            }

            // Right-aligned with a 5 px margin.
            g.drawString(text, width - smallFont.stringWidth( text ) - 5, ypos, Graphics.LEFT | Graphics.TOP );
            ypos += smallFont.getHeight();
        }

        Image image = null;

        // Logo.
        if( (image = logoImage) != null ) {
            // Centered, or 5 px from the left when MenuCenterLogo is false.
            g.drawImage( image, centerLogo ? (width - image.getWidth()) / 2 : 5, ypos, Graphics.LEFT | Graphics.TOP );
            ypos += image.getHeight();
        }


        if( (image = buildMenuImage()) != null ) {

            g.drawImage( image, 0, ypos, Graphics.LEFT | Graphics.TOP );
            g.setFont( font );
                // Redraws the selected row at the same position using the selection colors.
                drawItem( items[selected], g, width, selected, ypos, selectBgColor, selectBorderColor, selectFontColor );
            ypos += image.getHeight();
        }


    }

    /**
     * Handles keys: 2, 5, and 8, and the game actions.
     *
     * @param	keyCode The key code
     */
    protected final void keyPressed( int keyCode ) {
        // Game actions are handled first. The digit keys act only when the key maps to none of UP,
        // DOWN, LEFT, RIGHT or FIRE.
        int gameAction = getGameAction( keyCode );
        switch( gameAction ) {
            case UP:
            case LEFT:
                this.moveUp();
                break;
            case DOWN:
            case RIGHT:
                this.moveDown();
                break;
            case FIRE:
                this.activateSelected();
                break;
            default:
                switch( keyCode ) {
                    case '2':
                        this.moveUp();
                        break;
                    case '8':
                        this.moveDown();
                        break;
                    case '5':
                        this.activateSelected();
                        break;
                }
                break;
        }
    }


    /**
     * Activates the selected item.
     */
    private final void activateSelected() {
        MenuEntry selItem = this.items[this.selected];
        if( this.items != null ) {
           // The selected entry goes to AppLoader.activate.
           owner.activate(selItem);
        }

    }

    /**
     * Moves the selection down, scrolling if the next item does not fit.
     */
    private final void moveDown() {
        // If the next row would not fit, the view scrolls up one row and the selection stays put.
        // The next press checks again.
        if( this.selected + 1 < this.items.length ) {

                if( fitsOnScreen( this.selected + 1 ) ) {
                    this.selected++;
                } else {
                    this.scrollOffset -= rowHeight;
                }
                repaint();
            }
    }

    /**
     * Moves the selection up, scrolling if the previous item does not fit.
     */
    private final void moveUp() {
        // On the first item, or when the previous row would not fit, the view scrolls back down
        // one row, clamped so scrollOffset never exceeds 0.
        if( this.selected - 1 >= 0 ) {

                if( fitsOnScreen( this.selected - 1 ) ) {
                    this.selected--;
                } else {
                    this.scrollOffset += rowHeight;
                    if( this.scrollOffset > 0 ) {
                        this.scrollOffset = 0;
                    }
                }

        } else {
            this.scrollOffset += rowHeight;
            if( this.scrollOffset > 0 ) {
                this.scrollOffset = 0;
            }
         }
        repaint();
    }

    /**
     * Estimates whether a given item will fit on the screen (and be visible)
     * considering the current scroll offset.
     */
    private boolean fitsOnScreen( int item ) {
        // Estimates the row's top using the layout order of paint: scroll, welcome line when shown,
        // title, logo, then rows above.
        int addYPos = this.scrollOffset + (showUser ? smallFont.getHeight() : 0);
        Image img = null;

        if( (img = buildTitleImage()) != null ) {
            addYPos += img.getHeight();
        }

        if( (img = logoImage) != null ) {
            addYPos += img.getHeight();
        }

        int location = addYPos + (item * rowHeight);

        // Don't let it fit if it would be under the title.
        if( location < rowHeight) {
            return false;
        }

        // Two row heights must remain below the row's top. With a height of 320 and rowHeight 24,
        // the top may be at most 272.
        if( location + rowHeight + rowHeight > getHeight() ) {
            return false;
        }

        // Location of the item is ok.
        return true;
    }

    /**
     * Restores full screen mode when the canvas is shown.
     */
    protected final void showNotify() {
        // Full-screen mode is set again every time the canvas becomes visible.
        setFullScreenMode( true );
    }

    /**
     * Tries to load an image with the specified filename from the JAR file.
     *
     * @param   name    Filename of the image.
     * @return  Loaded image, or null on failure.
     */
    private static Image loadImage( final String name ) {
        try {
            // Any failure returns null; both the logo and the icon strip are drawn only when
            // non-null.
            return Image.createImage( name );
        } catch( Exception e ) {
        }

        return null;
    }

}
