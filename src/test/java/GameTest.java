/*
 * Drives the whole game through Emulator: each test starts WRAPPER headless, lets its licence
 * check end, then reaches the game canvas's fields and methods by reflection and sends keys and
 * commands as a user would. Tests read canvas fields such as pinDown, frameScore and playerIndex,
 * and sometimes write ones like ballX, hook or frameIndex to force a case, then wait for the
 * canvas's state and phase numbers to move on. Because Emulator restarts the MIDlet inside one
 * emulator, record stores last from one start to the next, which the high-score and settings tests
 * rely on. Screens are checked by list rows, form text and pixel colours.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The game's jobs, each through the real classes in MicroEmulator, behind WRAPPER's licence
 * check: the game is created as WRAPPER.restartApp creates it.
 */
public class GameTest {

    /**
     * The start menu's rows in order; the splash test and the quit test both compare the whole
     * list.
     */
    private static final String[] START_MENU = { "New game", "Instructions", "Help", "High scores" };

    /**
     * Counts the entries of pinDown above zero, whatever the array's length, as the pins knocked
     * over.
     */
    private static int down(Object canvas) throws Exception {
        int n = 0;
        for (int pin : Emulator.ints(canvas, "pinDown")) {
            n += pin > 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void splashEndsInPressAnyKeyAndAKeyOpensTheMenu() throws Exception {
        // startGame returns once loading is done; before any key the canvas must sit in state 24,
        // and key 1 stands for any key.
        MIDlet midlet = Emulator.startGame();
        assertEquals(24, Emulator.num(Emulator.get(midlet, "gameScreen"), "state"));
        Emulator.key('1');
        Emulator.waitFor(() -> Emulator.current() instanceof List);
        assertArrayEquals(START_MENU, Emulator.rows());
    }

    @Test
    public void instructionsShowTheTextAndMenuReturns() throws Exception {
        Emulator.menu();
        Emulator.choose("Instructions");
        Form form = (Form) Emulator.current();
        assertEquals("How to play", form.getTitle());
        assertTrue(Emulator.text(form).startsWith("Pick a bowler"));
        Emulator.command("Menu");
        assertTrue(Emulator.current() instanceof List);
    }

    /**
     * The help form is checked by class name because the suite's classes come from the emulator's
     * class loader, so a HelpScreen class literal here would be a different class.
     */
    @Test
    public void helpShowsTheKeysAndBackReturns() throws Exception {
        Emulator.menu();
        Emulator.choose("Help");
        assertEquals("HelpScreen", Emulator.current().getClass().getName());
        assertTrue(Emulator.text((Form) Emulator.current()).contains("0: pause"));
        Emulator.command("Back");
        assertTrue(Emulator.current() instanceof List);
    }

    @Test
    public void newGameCyclesThePlayersAndLoadsTheChosenOnesFrames() throws Exception {
        Object canvas = Emulator.playerScreen();
        // Key 4 must give index 2, and two presses of 6 must then give 1, so moving right wraps
        // past the last player.
        Emulator.key('4');
        assertEquals(2, Emulator.num(canvas, "playerIndex"));
        Emulator.key('6');
        Emulator.key('6');
        assertEquals(1, Emulator.num(canvas, "playerIndex"));
        Emulator.key('5');
        Emulator.waitFor(() -> Emulator.num(canvas, "state") == 5 && Emulator.num(canvas, "phase") == 4);
        assertEquals(1, Emulator.num(canvas, "playerIndex"));
        // Every entry of characterFrames must be loaded once fire picks the player.
        for (Object frame : (Object[]) Emulator.get(canvas, "characterFrames")) {
            assertNotNull(frame);
        }
        assertArrayEquals(new String[] { "Continue", "Quit game", "Instructions" }, Emulator.rows((List) Emulator.get(Emulator.get(canvas, "game"), "menuList")));
    }

    /**
     * Left then right must bring ballX back to its start, so one aiming step each way cancels out.
     */
    @Test
    public void aThrowKnocksPinsDownAndTheSecondBallFacesThePinsLeft() throws Exception {
        Object canvas = Emulator.newGame();
        int x = Emulator.num(canvas, "ballX");
        Emulator.key('4');
        Emulator.key('6');
        assertEquals(x, Emulator.num(canvas, "ballX"));
        Emulator.throwBall(canvas);
        int first = down(canvas);
        assertTrue(first > 0);
        assertEquals(first, Emulator.ints(canvas, "firstRollPins")[0]);
        // Without a strike a second ball follows; pinDown keeps the first ball's pins, so its
        // count minus first is the second roll's tally.
        if (first < 10) {
            assertEquals(4, Emulator.num(canvas, "phase"));
            Emulator.throwBall(canvas);
            assertEquals(17, Emulator.num(canvas, "phase"));
            assertTrue(down(canvas) >= first);
            assertEquals(down(canvas) - first, Emulator.ints(canvas, "secondRollPins")[0]);
        }
    }

    @Test
    public void aHookedThrowStartsWhereTheTableSaysForItsAim() throws Exception {
        Object canvas = Emulator.newGame();
        // Setting ballX directly skips aiming by key, and hook 1 makes the throw hooked instead of
        // the straight one throwBall forces.
        Emulator.set(canvas, "ballX", 34);
        Emulator.key('5');
        Emulator.waitFor(() -> Emulator.num(canvas, "aimStep") == 1);
        Emulator.key('5');
        Emulator.waitFor(() -> Emulator.num(canvas, "aimStep") == 2);
        Emulator.set(canvas, "hook", 1);
        Emulator.key('5');
        // Once phase passes 5 the throw has begun and ballPath holds its points.
        Emulator.waitFor(() -> Emulator.num(canvas, "phase") > 5);
        // Aim 34 starts at 40 + 50; the default start, 70, would be clamped to the lane's edge.
        assertEquals(90, ((int[][]) Emulator.get(canvas, "ballPath"))[0][0]);
    }

    @Test
    public void aFrameIsScoredAndFireStartsTheNext() throws Exception {
        Object canvas = Emulator.newGame();
        Emulator.throwBall(canvas);
        // Phase 4 after the first throw means the frame wants a second ball; otherwise it ended at
        // once.
        if (Emulator.num(canvas, "phase") == 4) {
            Emulator.throwBall(canvas);
        }
        int pins = down(canvas);
        // The wait accepts either a frame score equal to the pins down or a strike or spare in
        // frame 0, whose score counts later balls as a bonus.
        Emulator.waitFor(() -> Emulator.ints(canvas, "frameScore")[0] == pins
                || Emulator.ints(canvas, "strike")[0] + Emulator.ints(canvas, "spare")[0] == 1);
        Emulator.key('5');
        Emulator.waitFor(() -> Emulator.num(canvas, "phase") == 4);
        // Fire starts frame 1 with a fresh rack, so no pin counts as down.
        assertEquals(1, Emulator.num(canvas, "frameIndex"));
        assertEquals(0, down(canvas));
    }

    /** Plays the tenth frame to its end, forcing a strike with its first ball when asked. */
    private static int playTenthFrame(Object canvas, boolean strike) throws Exception {
        // Jumping frameIndex to 9 makes the next balls belong to the tenth frame without playing
        // nine frames first.
        Emulator.set(canvas, "frameIndex", 9);
        int balls = 0;
        // Loops while the canvas is shown and in state 5; when the frame ends the game moves to
        // another state or screen, which ends the loop.
        while (Emulator.current() == canvas && Emulator.num(canvas, "state") == 5) {
            // At phase 17 fire is pressed to go on, and the wait accepts the next ball's phase 4
            // or the game leaving state 5 or the canvas; this press is not counted as a ball.
            if (Emulator.num(canvas, "phase") == 17) {
                Thread.sleep(300);
                Emulator.key('5');
                Emulator.waitFor(() -> Emulator.num(canvas, "phase") == 4 || Emulator.current() != canvas
                        || Emulator.num(canvas, "state") != 5);
                continue;
            }
            // Only the first ball is forced when a strike is asked for; the rest are thrown
            // straight.
            if (strike && balls == 0) {
                forceStrike(canvas);
            } else {
                Emulator.throwBall(canvas);
            }
            balls++;
        }
        return balls;
    }

    private static void forceStrike(Object canvas) throws Exception {
        // The three fire presses run the gauges and the throw with whatever values they hold.
        Emulator.key('5');
        Emulator.key('5');
        Emulator.key('5');
        Emulator.waitFor(() -> Emulator.num(canvas, "phase") == 10);
        // get hands back the canvas's own array, so setting entries 1 to 10 to non-zero values
        // while phase is 10 marks all ten pins down before the ball is scored.
        int[] pins = Emulator.ints(canvas, "pinDown");
        for (int i = 1; i <= 10; i++) {
            pins[i] = i;
        }
        Emulator.waitFor(() -> Emulator.num(canvas, "phase") == 17);
    }

    @Test
    public void aStrikeInTheTenthFrameEarnsTwoBonusBalls() throws Exception {
        Object canvas = Emulator.newGame();
        int balls = playTenthFrame(canvas, true);
        // A forced strike in the tenth frame must give three balls in all, stay on frame index 9,
        // and score 10 plus the pins of the two bonus balls.
        assertEquals(3, balls);
        assertEquals(9, Emulator.num(canvas, "frameIndex"));
        int[] score = Emulator.ints(canvas, "frameScore");
        assertEquals(10 + Emulator.ints(canvas, "secondRollPins")[9] + Emulator.ints(canvas, "thirdRollPins")[9], score[9]);
    }

    @Test
    public void aQualifyingScoreIsNamedAndKeptInTheHighScores() throws Exception {
        Object canvas = Emulator.newGame();
        playTenthFrame(canvas, false);
        int score = Emulator.ints(canvas, "frameScore")[9];
        // The name form is expected after the tenth frame, so the test takes the score it reaches
        // as one the table keeps.
        Emulator.waitFor(() -> Emulator.current() instanceof Form);
        Form form = (Form) Emulator.current();
        assertEquals("New high score", form.getTitle());
        ((TextField) form.get(0)).setString("ZED");
        Emulator.command("OK");
        Emulator.waitFor(() -> Emulator.num(canvas, "state") == 22);
        // The pause before shows gives the canvas time to repaint the screen that state 22 draws.
        Thread.sleep(300);
        assertTrue(shows(0x203060));
        Object table = Emulator.get(canvas, "highScores");
        assertEquals("ZED", ((String[]) Emulator.get(table, "names"))[0]);
        assertEquals(score, ((int[]) Emulator.get(table, "scores"))[0]);

        // Starting again in the same emulator reloads the table from the record store, so the name
        // must still head it.
        MIDlet next = Emulator.startGame();
        Object kept = Emulator.get(Emulator.get(next, "gameScreen"), "highScores");
        assertEquals("ZED", ((String[]) Emulator.get(kept, "names"))[0]);
    }

    @Test
    public void theHighScoresItemShowsTheTable() throws Exception {
        MIDlet midlet = Emulator.menu();
        Object canvas = Emulator.get(midlet, "gameScreen");
        Emulator.choose("High scores");
        // Choosing High scores shows the game canvas itself, not a new screen.
        assertSame(canvas, Emulator.current());
        Emulator.waitFor(() -> Emulator.num(canvas, "state") == 22);
        Thread.sleep(300);
        assertTrue(shows(0x203060));
        // A new install loads paused as true, so the first 0 resumes and the loop goes on. The
        // next 0 pauses over the table, and 0 again draws the table back over the pause screen.
        Emulator.set(canvas, "paused", true);
        Emulator.key('0');
        Emulator.key('0');
        Emulator.key('0');
        Emulator.waitFor(() -> Emulator.num(canvas, "state") == 22 && !(Boolean) Emulator.get(canvas, "paused"));
        Thread.sleep(300);
        java.awt.image.BufferedImage screen = Emulator.screen();
        // After the three presses the point three quarters down the centre must not carry the
        // colour shows found in the upper half.
        assertNotEquals(0x203060, screen.getRGB(screen.getWidth() / 2, screen.getHeight() * 3 / 4) & 0xFFFFFF);
    }

    /** Whether the middle column of the screen's upper half shows this colour. */
    private static boolean shows(int rgb) throws Exception {
        java.awt.image.BufferedImage screen = Emulator.screen();
        // Scans only the upper half of the centre column, so a match at any height there counts.
        for (int y = 0; y < screen.getHeight() / 2; y++) {
            if ((screen.getRGB(screen.getWidth() / 2, y) & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backOpensTheGameMenuWhereContinueReturnsAndQuitRestoresTheStartMenu() throws Exception {
        Object canvas = Emulator.newGame();
        // Back from play opens the game menu; Continue must return the same canvas in state 5, and
        // Quit game must restore the four start rows.
        Emulator.command("Back");
        assertArrayEquals(new String[] { "Continue", "Quit game", "Instructions" }, Emulator.rows());
        Emulator.choose("Continue");
        assertSame(canvas, Emulator.current());
        assertEquals(5, Emulator.num(canvas, "state"));
        Emulator.command("Back");
        Emulator.choose("Quit game");
        assertArrayEquals(START_MENU, Emulator.rows());
    }

    @Test
    public void zeroPausesAndResumesTheSameState() throws Exception {
        Object canvas = Emulator.newGame();
        // The first 0 sets paused and moves the state away from 5; the second must restore state 5
        // and phase 4 exactly, so pausing keeps what it replaced.
        Emulator.key('0');
        assertTrue((Boolean) Emulator.get(canvas, "paused"));
        assertNotEquals(5, Emulator.num(canvas, "state"));
        Thread.sleep(300);
        assertTrue(shows(0x203060));
        Emulator.key('0');
        assertFalse((Boolean) Emulator.get(canvas, "paused"));
        assertEquals(5, Emulator.num(canvas, "state"));
        assertEquals(4, Emulator.num(canvas, "phase"));
    }

    @Test
    public void settingsAreSavedOnMenuAndOnExitAndLoadedOnStart() throws Exception {
        MIDlet midlet = Emulator.menu();
        // Score 42 is set on the canvas and must survive leaving through Instructions and Menu,
        // then a fresh start inside menu.
        Emulator.set(Emulator.get(midlet, "gameScreen"), "score", 42);
        Emulator.choose("Instructions");
        Emulator.command("Menu");
        midlet = Emulator.menu();
        Object canvas = Emulator.get(midlet, "gameScreen");
        assertEquals(42, Emulator.num(canvas, "score"));
        // 300 must survive Exit and another restart, so leaving by Exit saves too.
        Emulator.set(canvas, "score", 300);
        Emulator.choose("Instructions");
        Emulator.command("Exit");
        assertEquals(300, Emulator.num(Emulator.get(Emulator.startGame(), "gameScreen"), "score"));
    }

    @Test
    public void exitHandsOverToTheLoaderMenu() throws Exception {
        Emulator.menu();
        Emulator.choose("Instructions");
        Emulator.command("Exit");
        // Exit from the game must end on the loader's MenuCanvas, checked by class name for the
        // same class-loader reason as HelpScreen.
        assertEquals("MenuCanvas", Emulator.current().getClass().getName());
    }

    @Test
    public void thePlayerScreenDrawsTheStatBars() throws Exception {
        Object canvas = Emulator.playerScreen();
        int w = Emulator.num(canvas, "screenWidth");
        int h = Emulator.num(canvas, "screenHeight");
        Image image = Image.createImage(w, h);
        // Paints the canvas into an off-screen image of the screen's size instead of reading the
        // emulator's screen.
        Emulator.call(canvas, "paint", image.getGraphics());
        int[] pixel = new int[1];
        // The game area is centred, so the samples are offset by half the spare width and height;
        // were the screen 240 wide and the game 176, x would be 32 and each sample would sit at x
        // 112.
        int x = (w - Emulator.num(canvas, "gameWidth")) / 2;
        int y = (h - Emulator.num(canvas, "gameHeight")) / 2;
        for (int bar = 0; bar < 3; bar++) {
            // Three samples 30 apart, one for each bar, must all carry the same colour.
            image.getRGB(pixel, 0, 1, x + 80, y + 90 + bar * 30, 1, 1);
            assertEquals(11073192, pixel[0] & 0xFFFFFF);
        }
    }
}
