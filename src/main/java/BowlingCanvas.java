/*
 * Runs a one-player, ten-frame bowling game on a single canvas. The screens are a splash with a
 * load bar, a player picker, aiming with a swinging hook gauge and a rising and falling power
 * gauge, a roll along a computed lane path, a close-up of the pins falling, and a two-row score
 * board. One background thread in run() moves the state field along and paces play at 125 ms per
 * tick. keyPressed and keyReleased only record input in keyAction and keyStatus for that thread to
 * consume. paint() draws whatever state holds; during play, paintGame both draws and advances the
 * phase field, so the game moves on with each repaint. Pin falls, chain reactions and scoring live
 * in shared per-pin and per-frame arrays that changeState(3), initGame and the frame-end handler
 * reset.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class BowlingCanvas extends Canvas
  implements Runnable
{
  /**
   * Bold large font for the blinking splash prompt; paint falls back to the default font when it
   * is null.
   */
  private Font titleFont;
  /**
   * Shown while state is 24 and on the pause screen; a key on the finished splash sets it to null,
   * and the pause screen loads it again.
   */
  private Image splashImage;
  /**
   * The single loop thread, created only once, in the constructor.
   */
  private Thread thread;
  /**
   * Counts passes of the outer loop in run; paint blinks the splash prompt on its parity.
   */
  private int tickCount = 0;
  public boolean paused;
  public int score;
  public boolean resultPending;
  public boolean soundEnabled;
  /**
   * Screen state read by run, paint and keyPressed. 24 is the splash, 27 the player choice, 28
   * loading the chosen character, 26 the game loading bar, 5 play, 20 paused, 23 the high score
   * table, and 22 idle while another display is current. 1, 2, 1000 and 3 form a timed chain
   * driven by changeState.
   */
  public int state;
  // Idle (22) until a pause sets it: the settings may load paused as true, so key 0 can resume
  // before any pause, and no loop branch handles state 0.
  private int stateBeforePause = 22;
  /**
   * Splash load bar count out of 30; keys on the splash are ignored until it equals 30.
   */
  public int loadProgress;
  public boolean optionEnabled;
  public boolean optionChanged;
  public int optionIndex;
  public boolean optionVisible;
  private int screenWidth;
  private int screenHeight;
  private int loadStep;
  /**
   * Holds the three-character name field; it becomes the display when a final score qualifies, and
   * its commands go to the midlet.
   */
  private Form nameForm;
  private TextField nameField;
  private HighScores highScores;
  /**
   * Vertical offset of the score table image; paint resets it to 0, and keyPressed drops keys
   * while it is positive.
   */
  private int scoreScroll;
  private Image scoreImage;
  private Font smallFont;
  /**
   * Time the last play tick ended, used to pad each tick to 125 ms.
   */
  private long lastFrameTime;
  /**
   * Chosen player, 0 to 2, indexing the colour, name and stat tables; state 28 raises it by one
   * while it builds archive names.
   */
  private int playerIndex = 0;
  private Image characterImage;
  private static int[] playerColors = { 6669703, 13338165, 5150831 };
  private static String[] playerNames = { "Boris", "Lucy", "Nancy" };
  /**
   * Rows of the splash revealed so far; grows by 50 per loop pass.
   */
  private int splashReveal = 0;
  /**
   * Left edge of the portrait on the player screen; each paint moves it 10 to the left while it is
   * above 15, then pins it at 15.
   */
  private int characterX;
  /**
   * Side of one square portrait, taken from the height of the portrait strip.
   */
  private int characterWidth;
  private Image selectKeyImage;
  private Image arrowKeysImage;
  /**
   * Per-player stats out of 100; paint scales them to bars at most 70 pixels wide.
   */
  private static int[] accuracyStats = { 70, 60, 75 };
  private static int[] skillStats = { 70, 60, 80 };
  private static int[] forceStats = { 60, 70, 80 };
  public Image background;
  public Image closeupBackground;
  private Image statusImage;
  private Image smallPinImage;
  private Image scoreDigitsImage;
  private Image triangleImage;
  private Image hookGaugeImage;
  /**
   * Lane ball sprites chosen by distance in phase 7, plus the close-up frames that drawCloseBall
   * offsets by 11; slot 15 is never loaded.
   */
  private Image[] ballImages;
  /**
   * Thirteen frames of the chosen character: 1 is the standing pose, 3 to 5 are drawn during the
   * throw, 6-8 play for a strike, 9-10 for a spare and 11-12 for a frame with no pins.
   */
  private Image[] characterFrames;
  /**
   * Nine pin sprites indexed by pinPose, where 4 is the upright pose and knockPin moves the pose
   * towards 0 or towards 8 as a pin tips.
   */
  private Image[] pinImages;
  private int characterFrameHeight;
  private int scoreBoardX;
  private int scoreCellSize;
  private int scoreBoardY;
  private Font largeSystemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  private Font mediumSystemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  private Font smallSystemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Playfield size, capped at 176 by 208 and centred on larger screens by paint's translate; most
   * layout uses fixed coordinates for that size.
   */
  private int gameWidth;
  private int gameHeight;
  private PocketBowling game;
  /**
   * Two-deep history kept by changeState, so that state 12 can step back.
   */
  private int previousState;
  private int olderState;
  /**
   * Game action of the last key seen during phase 4 or 17.
   */
  private int keyAction;
  /**
   * 0 means no key, 1 a press the loop has not yet seen, 3 a held key already seen, and 2 a key
   * the loop clears at the end of its next tick.
   */
  private int keyStatus;
  private long stateStartTime;
  /**
   * Set to 1 the first time changeState enters state 11.
   */
  private int resultStateEntered;
  /**
   * Pin positions indexed 1 to 10, with 0 unused, for the close-up, the small lane pins and the
   * mini diagram; the Y tables give the rows as pin 1, then 2-3, 4-6 and 7-10.
   */
  private int[] closePinX;
  private int[] closePinY;
  private int[] smallPinX;
  private int[] smallPinY;
  private int[] miniPinX;
  private int[] miniPinY;
  private int[] closePinXData = { 0, 87, 73, 101, 59, 87, 115, 45, 73, 101, 129 };
  private int[] closePinYData;
  private int[] smallPinXData;
  private int[] smallPinYData;
  private int[] miniPinXData;
  private int[] miniPinYData;
  /**
   * Step of the throw sequence that paintGame advances: 0-2 setup and triangle, 4 aiming, 5 path
   * build, 6 throw, 7 roll, 8-10 the close-ups for first, second and tenth-frame balls, 11 the
   * triangle after a roll, and 17 the frame result awaiting a key.
   */
  private int phase;
  /**
   * Ball within the frame: becomes 1 when the first ball reaches the pins and 2 after the second
   * ball or a strike; phase 2 turns 2 back to 0.
   */
  private int rollIndex;
  /**
   * Vertical bob of the triangle in phases 2 and 11, moving 0 to 12 in steps of 2.
   */
  private int triangleOffset;
  /**
   * 0 moves the ball, 1 swings the hook gauge and 2 runs the power gauge; each FIRE advances it,
   * and the third one throws.
   */
  private int aimStep;
  /**
   * Power gauge state: gaugeLevel climbs to 14 while gaugeCount counts the climb, then falls back
   * to 0.
   */
  private int gaugeCount;
  private int gaugeLevel;
  private int gaugeValue;
  /**
   * Length of the ball path in steps, taken from the power level; fewer steps mean fewer paints,
   * so a faster roll.
   */
  private int pathSteps;
  /**
   * Current step of the roll, counting down from pathSteps at the bowler towards 0 at the far end.
   */
  private int pathIndex;
  /**
   * Curve taken from the hook gauge, -3 to 3; 0 rolls straight.
   */
  private int hook;
  private boolean triangleReturning;
  /**
   * Set by the impact phases: true sends phase 11 to the frame result, false to another ball in
   * the same frame.
   */
  private boolean frameOver;
  /**
   * X of the ball in the close-up, derived from where the path crosses the pin end and shifted by
   * the hook on each impact frame; it is 208 after a right gutter.
   */
  private int ballImpactX;
  /**
   * 0 on the lane; 1 or 2 when a hooked path crossed the right or left edge lower on screen than y
   * 40.
   */
  private int gutterSide;
  /**
   * Per pin: 0 while standing, otherwise the pin's own number, so counting nonzero entries gives
   * the pins down.
   */
  private int[] pinDown;
  /**
   * Pins recorded as down at the end of the first ball's close-up; later balls neither animate nor
   * draw them.
   */
  private int[] pinCleared;
  /**
   * Chain hits recorded by knockPin, each entry set to its own pin number, one array for the first
   * ball and one for later balls; drawImpact copies them into pinDown.
   */
  private int[] firstRollHits;
  private int[] secondRollHits;
  /**
   * Close-up frame, 0 to 5; hitPins checks one pin row in each of frames 0 to 3.
   */
  private int impactFrame;
  /**
   * Per-pin fall animation; knockPin accumulates the offsets, and pinDepth only ever decreases
   * from 0.
   */
  private int[] pinOffsetX;
  private int[] pinOffsetY;
  private int[] pinDepth;
  /**
   * Current and previous pose, both 4 while upright; knockPin moves them one fall step at a time.
   */
  private int[] pinPose;
  private int[] pinPrevPose;
  /**
   * Set when a close-up ends, so that phase 11 repaints the lane background once.
   */
  private boolean redrawBackground;
  /**
   * Frame 0 to 9; it stays at 9 for the extra balls of the tenth frame.
   */
  private int frameIndex;
  /**
   * Pins per ball in each frame; the tenth frame also uses thirdRollPins.
   */
  private int[] firstRollPins;
  private int[] secondRollPins;
  private int[] thirdRollPins;
  /**
   * Pins in each frame, filled by computeScores.
   */
  private int[] framePins;
  /**
   * Totals from computeScores; frameScore[i] is the total shown for frame i once any bonus it is
   * owed is known.
   */
  private int[] runningScore;
  private int[] frameScore;
  /**
   * 1 when frame i was a strike or a spare.
   */
  private int[] strike;
  private int[] spare;
  /**
   * Up to 17 (x, y) points of the roll, step 0 at the far end and step pathSteps near the bowler.
   */
  private int[][] ballPath;
  /**
   * Lane edges per step for a straight roll.
   */
  private int[] pathMaxX;
  private int[] pathMinX;
  /**
   * 0 while hookGauge counts up, 1 while it counts down.
   */
  private int hookDirection;
  /**
   * Hook gauge position, 0 to 9, starting at 4.
   */
  private int hookGauge;
  /**
   * Ball x while aiming, kept on a 6-pixel grid counted from 22.
   */
  private int ballX;
  private int rollTimer;
  /**
   * Tenth-frame ball code: 1 is the first ball; 2 and 3 are balls on a fresh rack after a strike
   * or spare; 12 and 13 are balls at the pins still standing; 4 means the game is over.
   */
  private int tenthFrameRoll;
  private int messageBlink;
  private int messageFrame;
  /**
   * Throw animation step, 1 to 4.
   */
  private int throwFrame;
  private int pinsMoving;
  private Random random;
  /**
   * Depth at or below which a falling pin in knockPin reaches the pins behind it; drawn afresh on
   * each call.
   */
  private int pinFallLimit;
  /**
   * Header of the archive last opened by openArchive, which loadArchiveImage needs.
   * archiveDataOffset counts the header bytes after the count byte.
   */
  private static int archiveDataOffset;
  private static String archivePath;
  private static int[] archiveSizes;
  private static String[] archiveNames;
  private static int archiveCount;

  /**
   * Starts a game after the player is chosen. It drops the high score table, allocates the pin and
   * frame arrays and stands every pin upright, forcing two loading-bar paints under state 26 along
   * the way. The arrays have 11 slots, so pins can be indexed 1 to 10 and frames 0 to 9 directly.
   * It ends in state 27, and run sets state 5 straight after the call.
   */
  public final void initGame()
  {
    // Releasing the table before allocating frees heap; the game end and the score screen create
    // it again when it is null.
    this.highScores = null;
    System.gc();
    this.loadStep = 0;
    this.state = 26;
    this.phase = 0;
    this.rollIndex = 0;
    this.aimStep = 0;
    this.gaugeCount = 0;
    this.gaugeLevel = 0;
    this.gaugeValue = 240;
    this.pathSteps = 0;
    this.pathIndex = 0;
    this.hook = 0;
    this.triangleReturning = false;
    this.ballImpactX = 0;
    this.gutterSide = 0;

    // Each step bumps loadStep and paints synchronously, so the bar in state 26 advances while
    // this thread works.
    this.loadStep += 1;
    repaint();
    serviceRepaints();

    this.pinDown = new int[11];
    this.pinCleared = new int[11];
    this.firstRollHits = new int[11];
    this.secondRollHits = new int[11];
    this.impactFrame = 0;
    this.pinOffsetX = new int[11];
    this.pinOffsetY = new int[11];
    this.pinDepth = new int[11];
    this.pinPose = new int[11];
    this.pinPrevPose = new int[11];
    this.redrawBackground = false;
    this.frameIndex = 0;
    this.firstRollPins = new int[11];
    this.secondRollPins = new int[11];
    this.thirdRollPins = new int[11];
    this.framePins = new int[11];
    this.runningScore = new int[11];
    this.frameScore = new int[11];
    this.strike = new int[11];
    this.spare = new int[11];
    this.ballPath = new int[22][2];
    this.pathMaxX = new int[22];
    this.pathMinX = new int[22];
    this.hookDirection = 0;
    // The hook gauge starts at 4, which maps to no hook.
    this.hookGauge = 4;
    // The ball starts centred; the play loop snaps it to the 6-pixel grid on its first aiming
    // tick.
    this.ballX = (this.gameWidth / 2);
    this.rollTimer = 0;
    this.tenthFrameRoll = 1;
    this.messageBlink = 0;
    this.messageFrame = 0;
    this.throwFrame = 0;
    this.pinsMoving = 0;
    this.random = new Random();
    this.pinFallLimit = 0;
    this.paused = false;

    this.loadStep += 1;
    repaint();
    serviceRepaints();

    // Pose 4 is upright; index 0 is cleared too, though no pin uses it.
    for (int pin = 0; pin <= 10; pin++)
    {
      this.pinDown[pin] = 0;
      this.pinCleared[pin] = 0;
      this.firstRollHits[pin] = 0;
      this.secondRollHits[pin] = 0;
      this.pinOffsetX[pin] = 0;
      this.pinOffsetY[pin] = 0;
      this.pinDepth[pin] = 0;
      this.pinPose[pin] = 4;
      this.pinPrevPose[pin] = 4;
    }
    this.state = 27;
  }

  /**
   * Captures the screen size, caps the playfield, loads the splash, builds the name form and
   * starts the loop thread in state 24. A splash that fails to load is ignored here.
   */
  public BowlingCanvas(PocketBowling midlet)
  {
    // Pin position tables with index 0 unused: closePin for the close-up, smallPin for the lane
    // sprites and miniPin for the diagram.
    this.closePinYData = new int[] { 0, 26, 22, 22, 18, 18, 18, 14, 14, 14, 14 };
    this.smallPinXData = new int[] { 0, 88, 84, 92, 80, 88, 96, 76, 84, 92, 100 };
    this.smallPinYData = new int[] { 0, 23, 22, 22, 21, 21, 21, 20, 20, 20, 20 };
    this.miniPinXData = new int[] { 0, 146, 142, 150, 138, 146, 154, 134, 142, 150, 158 };
    this.miniPinYData = new int[] { 0, 50, 44, 44, 38, 38, 38, 32, 32, 32, 32 };

    this.screenWidth = getWidth();
    this.screenHeight = getHeight();
    this.game = midlet;

    // A larger screen keeps a 176 by 208 playfield that paint centres; a smaller one, such as 128
    // by 160, uses its own size.
    this.gameWidth = Math.min(this.screenWidth, 176);
    this.gameHeight = Math.min(this.screenHeight, 208);
    this.closePinX = this.closePinXData;
    this.closePinY = this.closePinYData;
    this.smallPinX = this.smallPinXData;
    this.smallPinY = this.smallPinYData;
    this.miniPinX = this.miniPinXData;
    this.miniPinY = this.miniPinYData;

    this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    try
    {
      this.splashImage = Image.createImage("/7650/splash.png");
    }
    catch (Exception e)
    {
    }
    // In state 24, run reveals the splash and, once it is fully shown, calls the midlet's initApp.
    this.state = 24;

    this.nameForm = new Form(Texts.scoreFormTitle);
    this.highScores = new HighScores();
    // The field takes at most three characters, matching the three that the score screen stores.
    this.nameField = new TextField(Texts.nameLabel, null, 3, TextField.ANY);
    this.nameForm.append(this.nameField);
    this.nameForm.setCommandListener(this.game);

    if (this.thread == null)
    {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  /**
   * Loads the pin, ball, gauge, score and portrait images in eight groups. After each group it
   * bumps loadProgress and paints, so the splash bar advances. A failed load ends the try block
   * and leaves the later images null. The name form is then rebuilt, replacing the one the
   * constructor made.
   */
  public final void loadResources()
  {
    this.ballImages = new Image[16];
    this.characterFrames = new Image[13];
    this.pinImages = new Image[9];
    try
    {
      // Slots follow pinPose, so the order of the loads does not matter.
      this.pinImages[0] = Image.createImage("/7650/bowling1.png");
      this.pinImages[1] = Image.createImage("/7650/bowling2.png");
      this.pinImages[3] = Image.createImage("/7650/bowling4.png");
      this.pinImages[5] = Image.createImage("/7650/bowling6.png");
      this.pinImages[7] = Image.createImage("/7650/bowling8.png");
      this.pinImages[2] = Image.createImage("/7650/bowling3.png");
      this.pinImages[4] = Image.createImage("/7650/bowling5.png");
      this.pinImages[6] = Image.createImage("/7650/bowling7.png");
      this.pinImages[8] = Image.createImage("/7650/bowling9.png");
      this.loadProgress += 1;
      repaint();
      serviceRepaints();

      this.ballImages[0] = Image.createImage("/7650/ball_0.png");
      this.ballImages[1] = Image.createImage("/7650/ball_1.png");
      this.ballImages[2] = Image.createImage("/7650/ball_2.png");
      this.ballImages[3] = Image.createImage("/7650/ball_3.png");
      this.ballImages[4] = Image.createImage("/7650/ball_4.png");
      this.ballImages[5] = Image.createImage("/7650/ball_5.png");
      this.ballImages[6] = Image.createImage("/7650/ball_6.png");
      this.ballImages[7] = Image.createImage("/7650/ball_7.png");
      this.ballImages[8] = Image.createImage("/7650/ball_8.png");
      this.ballImages[9] = Image.createImage("/7650/ball_9.png");
      this.ballImages[10] = Image.createImage("/7650/ball_10.png");
      this.ballImages[11] = Image.createImage("/7650/ball_11.png");
      this.ballImages[12] = Image.createImage("/7650/ball_12.png");
      this.ballImages[13] = Image.createImage("/7650/ball_13.png");
      this.ballImages[14] = Image.createImage("/7650/ball_14.png");
      this.statusImage = Image.createImage("/7650/status.png");
      this.loadProgress += 1;
      repaint();
      serviceRepaints();

      this.smallPinImage = Image.createImage("/7650/smallpin.png");
      this.loadProgress += 1;
      repaint();
      serviceRepaints();

      this.scoreDigitsImage = Image.createImage("/7650/score.png");
      this.loadProgress += 1;
      repaint();
      serviceRepaints();

      this.triangleImage = Image.createImage("/7650/triangle.png");
      this.loadProgress += 1;
      repaint();
      serviceRepaints();

      this.hookGaugeImage = Image.createImage("/7650/hookguage.png");
      this.loadProgress += 1;
      repaint();
      serviceRepaints();

      this.selectKeyImage = Image.createImage("/7650/5.png");
      this.arrowKeysImage = Image.createImage("/7650/4628.png");
      this.loadProgress += 1;
      repaint();
      serviceRepaints();

      this.characterImage = Image.createImage("/7650/character.png");
      this.loadProgress += 1;
      repaint();
      serviceRepaints();
      // Portraits are square and laid side by side, so the strip's height is each portrait's
      // width.
      this.characterWidth = this.characterImage.getHeight();
    }
    catch (Exception e)
    {
    }
    this.nameForm = new Form(Texts.scoreFormTitle);
    this.nameField = new TextField(Texts.nameLabel, null, 3, TextField.ANY);
    this.nameForm.append(this.nameField);
    this.nameForm.setCommandListener(this.game);
  }

  /**
   * Switches state with a two-deep history; 12 returns to the previous state and shifts the older
   * one up. For example, going 1, then 2, then 1000 and then 12 gives state 2, with 1 as previous.
   * Entering 3 resets every pin and score array for a new game. Entering 1 or 2 stamps the start
   * time that the run loop's three-second timers read. Every call ends with a repaint request.
   */
  private void changeState(int newState)
  {
    if (newState == 12)
    {
      this.state = this.previousState;
      this.previousState = this.olderState;
    }
    else
    {
      this.olderState = this.previousState;
      this.previousState = this.state;
      this.state = newState;
    }
    if (this.state == 3)
    {
      repaint();
      pause(100);
      this.phase = 0;
      this.rollIndex = 0;
      this.triangleOffset = 0;
      this.aimStep = 0;
      this.gaugeCount = 0;
      this.gaugeLevel = 0;
      this.gaugeValue = 200;
      this.pathSteps = 0;
      this.hook = 0;
      this.pathIndex = 0;
      // The close-up ball starts centred until phase 5 computes it.
      this.ballImpactX = (this.gameWidth / 2);
      for (int i = 0; i < 11; i++)
      {
        this.pinDown[i] = 0;
        this.pinCleared[i] = 0;
        this.firstRollHits[i] = 0;
        this.secondRollHits[i] = 0;
        this.pinOffsetX[i] = 0;
        this.pinOffsetY[i] = 0;
        this.pinDepth[i] = 0;
        this.pinPose[i] = 4;
        this.pinPrevPose[i] = 4;
        this.firstRollPins[i] = 0;
        this.secondRollPins[i] = 0;
        this.thirdRollPins[i] = 0;
        this.framePins[i] = 0;
        this.runningScore[i] = 0;
        this.frameScore[i] = 0;
        this.strike[i] = 0;
        this.spare[i] = 0;
      }
      this.redrawBackground = false;
      this.impactFrame = 0;
      this.frameIndex = 0;
      this.rollTimer = 0;
      this.tenthFrameRoll = 1;
      this.messageBlink = 0;
      this.messageFrame = 0;
      this.throwFrame = 0;
      this.pinsMoving = 0;
    }
    else if (this.state == 5)
    {
      if (this.previousState == 11)
      {
      }
    }
    else if (this.state == 1)
    {
      this.stateStartTime = System.currentTimeMillis();
    }
    else if (this.state == 2)
    {
      this.stateStartTime = System.currentTimeMillis();
    }
    else if ((this.state != 8) && (this.state == 11) && (this.resultStateEntered == 0))
    {
      this.resultStateEntered = 1;
    }
    repaint();
  }

  /**
   * Runs on the UI thread and only records input: splash dismissal, player choice, pause toggling
   * and, during aiming or the frame result, the key's game action for the loop. The splash, a
   * scrolled table and state 25 swallow keys outright. The player screen handles its keys and then
   * falls through to the checks below.
   */
  public final void keyPressed(int keyCode)
  {
    if (this.state == 24)
    {
      // Until loading reaches 30, keys on the splash do nothing. Then the menu list is shown, the
      // state becomes idle and the splash image is released.
      if (30 == this.loadProgress)
      {
        this.game.display.setCurrent(this.game.menuList);
        this.state = 22;
        this.splashImage = null;
        System.gc();
      }
      return;
    }
    if ((this.state == 23) && (this.scoreScroll > 0))
    {
      return;
    }
    if (this.state == 25)
    {
      return;
    }
    if (this.state == 27)
    {
      if ((keyCode != KEY_NUM5) && (keyCode != -5) && (keyCode != -10))
      {
        // Left or right wraps through the three players; (index + 3) % 3 turns -1 into 2 and 3
        // into 0.
        if ((keyCode == KEY_NUM4) || (keyCode == -3) || (keyCode == -2)) {
          this.playerIndex -= 1;
        }
        if ((keyCode == KEY_NUM6) || (keyCode == -4) || (keyCode == -1)) {
          this.playerIndex += 1;
        }
        this.playerIndex = ((this.playerIndex + 3) % 3);
      }
      else {
        // Keypad 5 or either of the two listed negative codes confirms; state 28 then loads that
        // player's frames on the loop thread.
        this.state = 28;
      }
    }
    // In state 20 keys pass only while paused, so key 0 can resume.
    if ((this.state == 20) && (!this.paused))
    {
      return;
    }
    // Key 0 toggles pause. Resuming returns to the saved state, except that an idle 22 resumes to
    // the score table 23; pausing from play (5) resumes to 5. Pausing saves the state and shows
    // state 20.
    if (keyCode == KEY_NUM0)
    {
      if (this.paused)
      {
        this.paused = false;
        this.state = this.stateBeforePause == 22 ? 23 : this.stateBeforePause;
      }
      else
      {
        this.paused = true;
        this.stateBeforePause = this.state;
        this.state = 20;
      }
    }
    // Only aiming (phase 4) and the frame result (phase 17) take game input. Keypad 2, 4, 5, 6 and
    // 8 map to fixed actions before getGameAction is asked; the two negative codes are stored as
    // their own values.
    if ((this.phase == 4) || (this.phase == 17))
    {
      if ((keyCode != 0) && (keyCode != KEY_NUM5))
      {
        getGameAction(keyCode);
      }
      int action;
      if (keyCode == KEY_NUM5)
        action = FIRE;
      else if (keyCode == KEY_NUM2)
        action = UP;
      else if (keyCode == KEY_NUM8)
        action = DOWN;
      else if (keyCode == KEY_NUM6)
        action = RIGHT;
      else if (keyCode == KEY_NUM4)
        action = LEFT;
      else if (keyCode == -6)
        action = -6;
      else if (keyCode == -7)
        action = -7;
      else if (keyCode == -5)
        action = FIRE;
      else {
        action = getGameAction(keyCode);
      }
      // Status 1 marks a fresh press the loop has not yet seen.
      this.keyAction = action;
      this.keyStatus = 1;
    }
  }

  /**
   * If the loop has not yet seen the press (status 1), status 2 lets the next tick act on it once
   * and then clear it, so a quick tap is not lost. Otherwise the key is cleared at once, which
   * ends a hold.
   */
  public final void keyReleased(int keyCode)
  {
    if (this.keyStatus == 1)
    {
      this.keyStatus = 2;
    }
    else
    {
      this.keyStatus = 0;
      this.keyAction = 0;
    }
  }

  /**
   * The loop thread. Each outer pass first runs the play loop for as long as state is 5, then
   * handles one pass of the current non-play state, sleeping or painting as that state needs. Any
   * exception ends the thread silently.
   */
  public final void run()
  {
    try
    {
      while (true)
      {
        this.tickCount += 1;
        // Play loop: each 125 ms tick reads keyStatus and keyAction, moves the aim or finishes the
        // frame, then requests a repaint, in which paintGame advances the animation.
        while (this.state == 5)
        {
          if (this.phase == 4)
          {
            // Aiming the ball: left and right move it 6 pixels, clamped to 22 and gameWidth - 20.
            if (this.aimStep == 0)
            {
              if (this.keyStatus != 0) {
                switch (this.keyAction)
                {
                case LEFT:
                  this.ballX -= 6;
                  if (this.ballX < 22)
                  {
                    this.ballX = 22;
                  }
                  break;
                case RIGHT:
                  this.ballX += 6;
                  if (this.ballX > this.gameWidth - 20)
                  {
                    this.ballX = (this.gameWidth - 20);
                  }
                  break;
                case FIRE:
                  this.aimStep = 1;
                  // Status 2 consumes the press, so the same FIRE is not read again by the next
                  // aim step.
                  this.keyStatus = 2;
                  break;
                default:
                  break;
                }
              }
              // keep the aim on the 6-pixel grid
              this.ballX = ((this.ballX - 22) / 6 * 6 + 22);
            }
            else if (this.aimStep == 1)
            {
              // The second FIRE freezes the hook gauge that paintGame swings. The third freezes
              // the power gauge and starts phase 5 with the hook and power as they stand.
              if (this.keyStatus != 0) {
                switch (this.keyAction)
                {
                case FIRE:
                  this.aimStep = 2;
                  this.keyStatus = 2;
                  break;
                default:
                  break;
                }
              }
            }
            else if ((this.aimStep == 2) && (this.keyStatus != 0))
            {
              switch (this.keyAction)
              {
              case FIRE:
                this.aimStep = 0;
                // paintGame then builds the ball path from ballX, hook and pathSteps.
                setStage(5);
                break;
              default:
                break;
              }
            }
          }
          else if ((this.phase == 17) && (this.keyStatus != 0))
          {
            // Frame result: FIRE stands every pin up again. It then either ends the game after the
            // tenth frame or moves to the next frame, and restarts at phase 1.
            switch (this.keyAction)
            {
            case FIRE:
              for (int pin = 0; pin <= 10; pin++)
              {
                this.pinDown[pin] = 0;
                this.pinCleared[pin] = 0;
                this.firstRollHits[pin] = 0;
                this.secondRollHits[pin] = 0;
                this.pinOffsetX[pin] = 0;
                this.pinOffsetY[pin] = 0;
                this.pinDepth[pin] = 0;
                this.pinPose[pin] = 4;
                this.pinPrevPose[pin] = 4;
              }
              // The game ends when the tenth frame is complete. A score equal to or above any
              // listed entry qualifies for the name form.
              if (this.tenthFrameRoll == 4)
              {
                // game.resetMenu runs before the choice between the name form and the score table.
                this.game.resetMenu();
                if (this.highScores == null)
                {
                  this.highScores = new HighScores();
                }
                // frameScore[9] is the final total from computeScores; with listed scores of 120,
                // 100 and 80, a final 90 qualifies by beating 80.
                int finalScore = this.frameScore[9];
                boolean qualifies = false;
                for (int i = 0; i < this.highScores.names.length; i++) {
                  if (finalScore >= this.highScores.scores[i])
                  {
                    qualifies = true;
                    break;
                  }
                }
                if (qualifies)
                {
                  this.nameForm.addCommand(this.game.resumeCommand);
                  this.game.display.setCurrent(this.nameForm);
                  // State 22 leaves the loop idle while the form is the current display.
                  this.state = 22;
                }
                else
                {
                  this.state = 23;
                }
              }
              else if (this.frameIndex < 9)
              {
                this.frameIndex += 1;
              }
              // setStage(1) skips phase 0's white clear and goes straight to redrawing the
              // background.
              setStage(1);
              break;
            default:
              break;
            }
          }

          repaint();
          // After each tick a fresh press becomes held (3), so left or right keeps moving the aim
          // each tick, while a consumed or released press (2) is cleared.
          if (this.keyStatus == 1)
          {
            this.keyStatus = 3;
          }
          else if (this.keyStatus == 2)
          {
            this.keyStatus = 0;
            this.keyAction = 0;
          }
          // Pads each tick to 125 ms: a tick that took 40 ms sleeps 85 ms, and a slower tick does
          // not sleep.
          long now = System.currentTimeMillis();
          if (now - this.lastFrameTime < 125L)
          {
            sleep(125L - now + this.lastFrameTime);
          }
          this.lastFrameTime = System.currentTimeMillis();
        }
        // The splash reveals 50 more rows per pass, about every 100 ms.
        if (this.state == 24)
        {
          this.splashReveal += 50;
          // A key on the splash releases the image on the UI thread, so it is read once here.
          Image splash = this.splashImage;
          if (splash == null || this.splashReveal > splash.getHeight())
          {
            // App initialization runs on this thread once the splash is fully shown, and only
            // while the menu list is still null.
            if (this.game.menuList == null)
            {
              this.game.initApp();
            }
            sleep(100L);
          }
          else
          {
            sleep(100L);
          }
          flushRender();
        }
        // Timed chain: state 1 shows for 3 seconds, then state 2 for 3 seconds, then 1000 hands
        // over to 3, where changeState resets the game arrays.
        if (this.state == 1)
        {
          repaint();
          if (elapsed() >= 3000L)
            changeState(2);
        }
        else if (this.state == 4)
        {
          repaint();
        }
        else if (this.state == 2)
        {
          repaint();
          if (elapsed() >= 3000L)
            changeState(1000);
        }
        else if (this.state == 1000)
        {
          repaint();
          changeState(3);
        }
        else if (this.state == 3)
        {
          pause(100);
        }
        else if (this.state == 22)
        {
          pause(100);
        }
        else if (this.state == 20)
        {
          // The pause screen is painted once, then the loop idles in state 22 while paused stays
          // true.
          flushRender();
          this.state = 22;
          sleep(500L);
        }
        else if (this.state == 22)
        {
          sleep(500L);
        }
        else if (this.state == 23)
        {
          // The table is drawn once, so the loop waits until the canvas is shown.
          while (!isShown()) sleep(50L);
          // After one synchronous paint the loop goes idle; the table stays on screen until
          // something repaints.
          flushRender();
          this.state = 22;
        }
        else if (this.state == 26)
        {
          // The loading bar and the player screen repaint every 100 ms, and the portrait slide and
          // selection changes show through these repaints.
          repaint();
          serviceRepaints();
          sleep(100L);
        }
        else if (this.state == 27)
        {
          repaint();
          serviceRepaints();
          sleep(100L);
        }
        else if (this.state == 28)
        {
          // Loads the chosen player's frames, then calls initGame and starts play. The backgrounds
          // load only while null, so later games reuse them.
          try
          {
            System.gc();
            if (this.background == null)
            {
              this.background = Image.createImage("/7650/background.png");
              this.closeupBackground = Image.createImage("/7650/closeupbackground.png");
              this.loadStep += 1;
              repaint();
              serviceRepaints();
              this.loadStep += 1;
              repaint();
              serviceRepaints();
            }
            try
            {
              // archive entries are numbered from 1
              this.playerIndex += 1;
              for (int frame = 0; frame < 13; frame++)
              {
                this.characterFrames[frame] = null;
              }
              openArchive("/7650/chars");
              // Frames 0 and 1 share the first image. Names are "char", the one-based player
              // number and the frame number, so player 0 reads char11.png through char112.png.
              this.characterFrames[0] = loadArchiveImage("char" + this.playerIndex + "1.png");
              this.characterFrames[1] = loadArchiveImage("char" + this.playerIndex + "1.png");
              this.characterFrames[2] = loadArchiveImage("char" + this.playerIndex + "2.png");
              this.characterFrames[3] = loadArchiveImage("char" + this.playerIndex + "3.png");
              this.characterFrames[4] = loadArchiveImage("char" + this.playerIndex + "4.png");
              this.characterFrames[5] = loadArchiveImage("char" + this.playerIndex + "5.png");
              this.characterFrames[6] = loadArchiveImage("char" + this.playerIndex + "6.png");
              this.characterFrames[7] = loadArchiveImage("char" + this.playerIndex + "7.png");
              this.characterFrames[8] = loadArchiveImage("char" + this.playerIndex + "8.png");
              this.characterFrames[9] = loadArchiveImage("char" + this.playerIndex + "9.png");
              this.characterFrames[10] = loadArchiveImage("char" + this.playerIndex + "10.png");
              this.characterFrames[11] = loadArchiveImage("char" + this.playerIndex + "11.png");
              this.characterFrames[12] = loadArchiveImage("char" + this.playerIndex + "12.png");
              this.characterFrameHeight = this.characterFrames[1].getHeight();
              this.playerIndex -= 1;
              this.loadProgress += 1;
              repaint();
              serviceRepaints();
            }
            catch (Exception e)
            {
            }
            this.loadStep += 1;
            repaint();
            serviceRepaints();
          }
          catch (Exception e)
          {
          }
          // initGame leaves state at 27, so state 5 must be set after it returns.
          initGame();
          this.state = 5;
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Clears the whole screen, translates to the centred playfield and draws the screen for the
   * current state. During play it calls paintGame, which also moves the game on. Any exception
   * while drawing is swallowed.
   */
  public final void paint(Graphics g)
  {
    try
    {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(16777212);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      // Centres the playfield: a 240 by 320 screen with a 176 by 208 field translates by (32, 56).
      g.translate((this.screenWidth - this.gameWidth) / 2, (this.screenHeight - this.gameHeight) / 2);

      if (this.state == 24)
      {
        int x = (this.gameWidth - this.splashImage.getWidth()) / 2;
        int y = (this.gameHeight - this.splashImage.getHeight()) / 2;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Partial reveal: the top splashReveal rows are drawn, and each of the nine rows just
        // above the edge (screen row reveal - i) shows image row reveal + i, mirroring the rows
        // past the edge.
        if (this.splashReveal < this.splashImage.getHeight())
        {
          g.setClip(x, y, this.splashImage.getWidth(), this.splashReveal);
          g.drawImage(this.splashImage, x, y, Graphics.LEFT | Graphics.TOP);
          for (int i = 1; i < 10; i++)
          {
            g.setClip(x, y + this.splashReveal - i, this.splashImage.getWidth(), 1);
            g.drawImage(this.splashImage, x, y - i * 2, Graphics.LEFT | Graphics.TOP);
          }
        }
        else
        {
          g.drawImage(this.splashImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
        int quarterWidth = getWidth() / 4;
        int quarterHeight = getHeight() / 4;
        // The bar spans half the screen width: on a 240-pixel screen it is 120 pixels, and a
        // progress of 15 fills 60.
        if (30 > this.loadProgress)
        {
          g.setColor(255, 255, 255);
          g.fillRect(quarterWidth, quarterHeight * 3, quarterWidth * 2, 6);
          g.setColor(0, 255, 0);
          g.fillRect(quarterWidth, quarterHeight * 3, quarterWidth * 2 * this.loadProgress / 30, 6);
          g.setColor(252, 255, 0);
          g.drawRect(quarterWidth, quarterHeight * 3, quarterWidth * 2, 6);
        }
        if (30 == this.loadProgress)
        {
          g.setColor(16777212);
          Font font;
          if (this.titleFont != null)
          {
            font = this.titleFont;
          }
          else
          {
            font = Font.getDefaultFont();
          }
          g.setFont(font);
          // The prompt shows on even loop passes only, so it blinks.
          String prompt = "Press any key";
          if (this.tickCount % 2 == 0)
            g.drawString(prompt, (this.screenWidth - font.stringWidth(prompt)) / 2, this.screenHeight / 2, Graphics.LEFT | Graphics.TOP);
        }
        return;
      }
      if (this.state == 26)
      {
        g.setColor(16777212);
        g.setClip(0, 0, this.gameWidth, this.gameHeight);
        g.fillRect(0, 0, this.gameWidth, this.gameHeight);
        g.setColor(0);

        int quarterWidth = getWidth() / 4;
        int quarterHeight = getHeight() / 4;

        g.drawString("Loading. . .", this.gameWidth / 2 - g.getFont().stringWidth("Loading. . .") / 2, quarterHeight * 3 - 20, Graphics.LEFT | Graphics.TOP);

        // The game loading bar fills in quarters of loadStep; loadStep 2 fills half.
        if (this.loadStep <= 4)
        {
          g.setColor(255, 255, 255);
          g.fillRect(quarterWidth, quarterHeight * 3, quarterWidth * 2, 6);
          g.setColor(0, 255, 0);
          g.fillRect(quarterWidth, quarterHeight * 3, quarterWidth * 2 * this.loadStep / 4, 6);
          g.setColor(252, 255, 0);
          g.drawRect(quarterWidth, quarterHeight * 3, quarterWidth * 2, 6);
        }
        return;
      }
      if (this.state == 27)
      {
        g.setFont(this.smallFont);
        g.setClip(0, 0, this.gameWidth, this.gameHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.gameWidth, this.gameHeight);
        g.setColor(playerColors[this.playerIndex]);
        g.setClip(0, 0, this.gameWidth, this.gameHeight);
        g.fillRect(0, 0, this.gameWidth, this.gameHeight);

        // slide the portrait in from the right
        if (this.characterX > 15)
        {
          this.characterX -= 10;
        }
        else
        {
          this.characterX = 15;
        }
        // The strip holds one square picture per player, and the clip shows one; player 1 draws
        // the strip shifted left by one portrait width.
        g.setClip(this.characterX, 15, this.characterWidth, this.characterWidth);
        g.drawImage(this.characterImage, this.characterX - this.playerIndex * this.characterWidth, 15, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, this.gameWidth, this.gameHeight);
        // The name appears only once the portrait has reached its resting x of 15.
        if (this.characterX <= 15)
        {
          g.setColor(16777212);
          g.drawString(playerNames[this.playerIndex], this.characterWidth + 20, 40, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0);
        g.drawString("Select Player", 60, 5, Graphics.LEFT | Graphics.TOP);

        // Each stat row has a dark-to-grey ramp, a small arc and a lighter ramp as its track, and
        // a rounded bar stat * 70 / 100 wide; a stat of 80 gives 56.
        for (int i = 0; i <= 10; i++)
        {
          g.setColor(i << 3, i << 3, i << 3);
          g.fillRect(16 + i * 4, 80, 4, 2);
        }
        g.setColor(80, 80, 80);
        for (int i = 0; i <= 1; i++)
        {
          g.drawArc(i + 50, i + 80, 20 - i, 20 - i, 0, 90);
        }
        for (int i = 0; i <= 20; i++)
        {
          g.setColor(80 + i * 5, 80 + i * 5, 80 + i * 5);
          g.fillRect(70 + i * 4, 90, 4, 2);
        }
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
        g.drawString("Accuracy", 30, 85, Graphics.LEFT | Graphics.TOP);
        g.setColor(11073192);
        g.fillRoundRect(77, 86, accuracyStats[this.playerIndex] * 70 / 100, 10, 5, 5);

        for (int i = 0; i <= 10; i++)
        {
          g.setColor(i << 3, i << 3, i << 3);
          g.fillRect(16 + i * 4, 110, 4, 2);
        }
        g.setColor(80, 80, 80);
        for (int i = 0; i <= 1; i++)
        {
          g.drawArc(i + 50, i + 80 + 30, 20 - i, 20 - i, 0, 90);
        }
        for (int i = 0; i <= 20; i++)
        {
          g.setColor(80 + i * 5, 80 + i * 5, 80 + i * 5);
          g.fillRect(70 + i * 4, 120, 4, 2);
        }
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
        g.drawString("Skill", 30, 115, Graphics.LEFT | Graphics.TOP);
        g.setColor(11073192);
        g.fillRoundRect(77, 116, skillStats[this.playerIndex] * 70 / 100, 10, 5, 5);

        for (int i = 0; i <= 10; i++)
        {
          g.setColor(i << 3, i << 3, i << 3);
          g.fillRect(16 + i * 4, 140, 4, 2);
        }
        g.setColor(80, 80, 80);
        for (int i = 0; i <= 1; i++)
        {
          g.drawArc(i + 50, i + 80 + 60, 20 - i, 20 - i, 0, 90);
        }
        for (int i = 0; i <= 20; i++)
        {
          g.setColor(80 + i * 5, 80 + i * 5, 80 + i * 5);
          g.fillRect(70 + i * 4, 150, 4, 2);
        }
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
        g.drawString("Force", 30, 145, Graphics.LEFT | Graphics.TOP);
        g.setColor(11073192);
        g.fillRoundRect(77, 146, forceStats[this.playerIndex] * 70 / 100, 10, 5, 5);

        // Key hints: the arrow image holds two square halves, and the clips show its first square
        // at x 60 and its second at x 102.
        g.setClip(80, 180, this.selectKeyImage.getWidth(), this.selectKeyImage.getHeight());
        g.drawImage(this.selectKeyImage, 80, 180, Graphics.LEFT | Graphics.TOP);
        g.setClip(60, 180, this.arrowKeysImage.getHeight(), this.arrowKeysImage.getHeight());
        g.drawImage(this.arrowKeysImage, 60, 180, Graphics.LEFT | Graphics.TOP);
        g.setClip(102, 180, this.arrowKeysImage.getHeight(), this.arrowKeysImage.getHeight());
        g.drawImage(this.arrowKeysImage, 102 - this.arrowKeysImage.getHeight(), 180, Graphics.LEFT | Graphics.TOP);
        return;
      }
      if (this.state == 20)
      {
        // The pause screen shows the splash, loaded again if a key on the splash released it.
        if (this.splashImage == null)
        {
          this.splashImage = Image.createImage("/7650/splash.png");
        }
        g.drawImage(this.splashImage, (this.gameWidth - this.splashImage.getWidth()) / 2, (this.gameHeight - this.splashImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        return;
      }
      // The table is rebuilt on each paint of state 23. A name left in the field is added with the
      // final score, cut to three characters, and the field is cleared so that a second paint adds
      // nothing.
      if (this.state == 23)
      {
        try
        {
          System.gc();

          this.scoreScroll = 0;
          if (this.highScores != null)
          {
            if (!"".equals(this.nameField.getString()))
            {
              if (this.nameField.getString().length() > 3)
                this.highScores.addScore(this.frameScore[9], this.nameField.getString().substring(0, 3));
              else {
                this.highScores.addScore(this.frameScore[9], this.nameField.getString());
              }
              this.nameField.setString("");
            }
          }
          else
          {
            this.highScores = new HighScores();
          }

          // The table is drawn from the screen origin rather than centred.
          resetTranslation(g, 0, 0);

          g.setClip(0, 0, this.gameWidth, this.gameHeight);

          g.setColor(16777215);
          g.fillRect(0, 0, this.gameWidth, this.gameHeight);

          // Off-screen image: the heading is centred at the top, rows are spaced at 6/5 of the
          // font height below it with rank and name at x 10 and score at x 70, and the footer sits
          // at the bottom.
          this.scoreImage = Image.createImage(this.gameWidth, this.gameHeight);
          Image heading = Image.createImage("/7650/highscore.png");
          Graphics g2 = this.scoreImage.getGraphics();
          Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
          g2.setFont(font);
          g2.drawImage(heading, (this.gameWidth - heading.getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
          g2.setColor(0);
          for (int i = 0; i < this.highScores.names.length; i++)
          {
            // With a font 15 pixels high the rows fall 18 pixels apart, starting 10 pixels below
            // the heading.
            g2.drawString(String.valueOf(i + 1) + "." + this.highScores.names[i], 10, i * 6 * font.getHeight() / 5 + heading.getHeight() + 10, Graphics.LEFT | Graphics.TOP);

            g2.drawString(String.valueOf(this.highScores.scores[i]), 70, i * 6 * font.getHeight() / 5 + heading.getHeight() + 10, Graphics.LEFT | Graphics.TOP);
          }

          g2.drawString(Texts.footerText, 5, this.gameHeight - font.getHeight(), Graphics.LEFT | Graphics.TOP);

          g.setColor(16777215);
          resetTranslation(g, 0, 0);

          g.setClip(0, 0, this.gameWidth, this.gameHeight);
          g.fillRect(0, 0, this.gameWidth, this.gameHeight);
          g.drawImage(this.scoreImage, 0, this.scoreScroll, Graphics.LEFT | Graphics.TOP);
          return;
        }
        catch (Exception e)
        {
          return;
        }
      }
      // Play is drawn and advanced by paintGame.
      if (this.state == 5)
      {
        paintGame(g);
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Milliseconds since changeState last entered state 1 or 2.
   */
  private long elapsed()
  {
    return System.currentTimeMillis() - this.stateStartTime;
  }

  /**
   * Sleeps 100 ms on the calling thread and swallows any exception.
   */
  private static void pause(int millis)
  {
    try
    {
      Thread.sleep(100);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Sets phase. When the current phase is 2, it first clears the aim step, hook, gauges and path
   * length and draws a random hook gauge start from 1 to 8.
   */
  private void setStage(int stage)
  {
    if (this.phase == 2)
    {
      this.aimStep = 0;
      this.hook = 0;
      this.hookGauge = Math.abs(this.random.nextInt()) % 8 + 1;
      this.gaugeCount = 0;
      this.gaugeLevel = 0;
      this.pathSteps = 0;
    }
    this.phase = stage;
  }

  /**
   * Draws a lane ball sprite with its top-left at (x, y), after resetting the clip to the
   * playfield.
   */
  private void drawBall(Graphics g, int x, int y, int frame)
  {
    g.setClip(0, 0, this.gameWidth, this.gameHeight);
    g.drawImage(this.ballImages[frame], x, y, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Close-up ball: an odd frame rounds down to even and then is offset by 11, so frame 1 uses
   * image 11 and frames 2 and 3 use image 13.
   */
  private void drawCloseBall(Graphics g, int x, int y, int frame)
  {
    if (frame % 2 != 0) frame = 2 * (frame / 2);
    g.drawImage(this.ballImages[(frame + 11)], x, y, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws from pin 10 down to 1, back row first, so front pins overlap the ones behind; fallen
   * pins are skipped.
   */
  private void drawSmallPins(Graphics g)
  {
    for (int pin = 10; pin >= 1; pin--)
    {
      if (this.pinDown[pin] == 0)
      {
        g.drawImage(this.smallPinImage, this.smallPinX[pin], this.smallPinY[pin], Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  private void drawPin(Graphics g, int x, int y, int pose)
  {
    g.drawImage(this.pinImages[pose], x, y, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Characters stand on the bottom of the playfield, whatever each frame's height.
   */
  private void drawCharacter(Graphics g, int x, int frame)
  {
    g.setClip(0, 0, this.gameWidth, this.gameHeight);
    g.drawImage(this.characterFrames[frame], x, this.gameHeight - this.characterFrames[frame].getHeight(), Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws a width by height part of image, starting at (srcX, srcY), at (x, y). The clip is set to
   * the target box and the whole image is placed so that the wanted part falls inside it; digit 3
   * from the score strip uses srcX 10, so the strip is drawn at x - 10. The clip is then reset to
   * the playfield, which later draws rely on.
   */
  private void drawRegion(Graphics g, int x, int y, Image image, int srcX, int srcY, int width, int height)
  {
    g.setClip(x, y, width, height);
    // Anchor 0 is treated as TOP|LEFT, the same as Graphics.LEFT | Graphics.TOP used elsewhere.
    g.drawImage(image, x - srcX, y - srcY, 0);
    g.setClip(0, 0, this.gameWidth, this.gameHeight);
  }

  /**
   * Draws the lane, small pins and diagram on each paint, then runs one step of the phase machine,
   * which both draws and changes phase. Because paint calls it, the animation advances with each
   * repaint, and run's 125 ms tick paces those repaints during play.
   */
  private void paintGame(Graphics g)
  {
    drawBackground(g);
    drawSmallPins(g);
    drawPinDiagram(g);
    // The standing bowler holding the ball is drawn except during the throw, the roll, the
    // close-up, the triangle after it and the frame result.
    if ((this.aimStep >= 0) && (this.phase != 12) && (this.phase != 7) && (this.phase != 8) && (this.phase != 9) && (this.phase != 10) && (this.phase != 6) && (this.phase != 7) && (this.phase != 11)
      && (this.phase != 17))
    {
      drawBall(g, this.ballX - 10, this.gameHeight - this.ballImages[0].getHeight(), 1);
      drawCharacter(g, this.ballX - 38, 1);
    }
    if (this.aimStep >= 1)
    {
      drawHookGauge(g);
    }
    if (this.aimStep >= 2)
    {
      drawPowerGauge(g);
    }
    if (this.phase == 17)
    {
      computeScores();
      drawScoreBoard(g);
    }
    switch (this.phase)
    {
    // Phase 0 clears to white for one paint; phase 1 draws the background and starts the triangle.
    case 0:
      g.setClip(0, 0, this.gameWidth, this.gameHeight);
      g.setColor(16777215);
      g.fillRect(0, 0, this.gameWidth, this.gameHeight);
      this.phase = 1;
      return;
    case 1:
      drawBackground(g);
      this.phase = 2;
      this.triangleOffset = 0;
      this.triangleReturning = false;
      return;
    // The triangle bobs down and back, through offsets 2 to 12 and then 10 down to 0, over eleven
    // paints; then aiming starts. A rollIndex of 2 left over from the last frame is cleared here.
    case 2:
      drawTriangle(g);
      if (!this.triangleReturning)
      {
        this.triangleOffset += 2;
      }
      if (this.triangleOffset > 10)
      {
        this.triangleReturning = true;
      }
      if (this.triangleReturning)
      {
        this.triangleOffset -= 2;
        if (this.triangleOffset < 2)
        {
          drawPinStatus(g);
          this.phase = 4;
          this.triangleReturning = false;
          this.triangleOffset = 0;
          if (this.rollIndex == 2)
          {
            this.rollIndex = 0;
            return;
          }
        }
      }
      break;
    case 4:
      // Aim step 0: the ball and bowler follow ballX, and throwFrame starts at 1 for the throw
      // animation.
      if (this.aimStep == 0)
      {
        drawBall(g, this.ballX - 10, this.gameHeight - this.ballImages[0].getHeight(), 1);
        drawCharacter(g, this.ballX - 38, 1);
        this.throwFrame = 1;
        return;
      }
      if (this.aimStep == 1)
      {
        // the hook marker swings back and forth between 0 and 9
        this.hookGauge = this.hookDirection != 0 ? this.hookGauge - 1 : this.hookGauge + 1;
        // Gauge to hook: 0-1 give 3, 2 gives 2, 3 gives 1, 4-5 give 0, 6 gives -1, 7 gives -2 and
        // 8-9 give -3. The ends flip the direction, so the marker sweeps 0 to 9 and back.
        switch (this.hookGauge)
        {
        case 0:
          this.hook = 3;
          this.hookDirection = 0;
          break;
        case 1:
          this.hook = 3;
          break;
        case 2:
          this.hook = 2;
          break;
        case 3:
          this.hook = 1;
          break;
        case 4:
          this.hook = 0;
          break;
        case 5:
          this.hook = 0;
          break;
        case 6:
          this.hook = -1;
          break;
        case 7:
          this.hook = -2;
          break;
        case 8:
          this.hook = -3;
          break;
        case 9:
          this.hook = -3;
          this.hookDirection = 1;
          break;
        default:
          break;
        }
        drawHookGauge(g);
        return;
      }
      // Power to path length: gaugeLevel 1-4 gives 16 steps, 5-8 gives 15, 9-12 gives 14, 13-14
      // gives 13 and 0 gives 14. The level read is the one before this paint's gauge update.
      if (this.aimStep == 2)
      {
        if ((this.gaugeLevel == 1) || (this.gaugeLevel == 2))
          this.pathSteps = 16;
        else if ((this.gaugeLevel == 3) || (this.gaugeLevel == 4))
          this.pathSteps = 16;
        else if ((this.gaugeLevel == 5) || (this.gaugeLevel == 6))
          this.pathSteps = 15;
        else if ((this.gaugeLevel == 7) || (this.gaugeLevel == 8))
          this.pathSteps = 15;
        else if ((this.gaugeLevel == 9) || (this.gaugeLevel == 10))
          this.pathSteps = 14;
        else if ((this.gaugeLevel == 11) || (this.gaugeLevel == 12))
          this.pathSteps = 14;
        else if ((this.gaugeLevel == 13) || (this.gaugeLevel == 14))
          this.pathSteps = 13;
        else
          this.pathSteps = 14;
        drawPowerGauge(g);
        return;
      }
      break;
    // Builds the roll path in one paint. The far end comes from the hook and ballX, the near end
    // is ballX at y 165, and the number of steps is pathSteps. It records where the path reaches y
    // 50 as the lane entry and converts that to the close-up x.
    case 5:
    {
      int entryX = 0;
      int startX = 0;
      int startY = 0;
      this.pathIndex = this.pathSteps;
      // A straight roll starts at the lane centre above the top. A hook starts from a table keyed
      // on the aim column, moved 50 right for a positive hook or 10 for a negative one, at y 10
      // per hook unit minus 3; ballX 70 with hook 1 starts at (81, 7).
      if (this.hook == 0)
      {
        startX = this.gameWidth / 2;
        startY = -15;
      }
      else if (this.hook > 0)
      {
        switch (this.ballX)
        {
        case 22:
          startX = 13;
          break;
        case 34:
          startX = 40;
          break;
        case 46:
          startX = 37;
          break;
        case 58:
          startX = 34;
          break;
        case 70:
          startX = 31;
          break;
        case 82:
          startX = 28;
          break;
        case 94:
          startX = 25;
          break;
        case 106:
          startX = 22;
          break;
        case 118:
          startX = 19;
          break;
        case 130:
          startX = 16;
          break;
        case 136:
          startX = 15;
          break;
        case 142:
          startX = 14;
          break;
        case 154:
          startX = 13;
          break;
        default:
          startX = 20;
          break;
        }
        startX += 50;
        startY = this.hook * 10 - 3;
      }
      else if (this.hook < 0)
      {
        switch (this.ballX)
        {
        case 22:
          startX = 116;
          break;
        case 46:
          startX = 113;
          break;
        case 58:
          startX = 110;
          break;
        case 70:
          startX = 107;
          break;
        case 82:
          startX = 104;
          break;
        case 94:
          startX = 101;
          break;
        case 106:
          startX = 98;
          break;
        case 118:
          startX = 95;
          break;
        case 130:
          startX = 92;
          break;
        case 142:
          startX = 110;
          break;
        case 154:
          startX = 110;
          break;
        default:
          startX = 108;
          break;
        }
        startX += 10;
        startY = -(this.hook * 10 + 3);
      }
      int endX = this.ballX;
      this.gutterSide = 0;
      if (this.hook == 0)
      {
        // Straight roll: the lane edges widen from x 91 at the far end to 170 and 24 at the
        // bowler, and the linear path is clamped inside them. With 14 steps, step 7 allows 58 to
        // 130.
        for (int step = 0; step <= this.pathIndex; step++)
        {
          this.pathMaxX[step] = 91 + step * 79 / this.pathIndex;
          this.pathMinX[step] = 91 + step * -67 / this.pathIndex;
        }
        for (int step = 0; step <= this.pathIndex; step++)
        {
          this.ballPath[step][0] = startX + (endX - startX) * step / this.pathIndex;
          this.ballPath[step][1] = startY + (165 - startY) * step / this.pathIndex;
          if (this.ballPath[step][0] > this.pathMaxX[step])
          {
            this.ballPath[step][0] = this.pathMaxX[step];
          }
          else if (this.ballPath[step][0] < this.pathMinX[step])
          {
            this.ballPath[step][0] = this.pathMinX[step];
          }
          if (this.ballPath[step][1] <= 50)
          {
            entryX = this.ballPath[step][0];
          }
        }
      }
      else
      {
        // Hooked roll: x moves linearly but y follows step² / n², so the ball covers less height
        // per step near the pins and the line curves. The edges come from interpolate on the
        // lane's slanted sides; at y 104 they are 43 and 134. A point past an edge moves onto the
        // gutter line, and doing so lower than y 40 marks a gutter ball.
        int span = 165 - startY;
        for (int step = 0; step <= this.pathIndex; step++)
        {
          if (startX <= endX)
          {
            this.ballPath[step][0] = startX + (endX - startX) * step / this.pathIndex;
          }
          else if (startX > endX)
          {
            this.ballPath[step][0] = startX - (startX - endX) * step / this.pathIndex;
          }
          this.ballPath[step][1] = startY + span * step * step / (this.pathIndex * this.pathIndex);
          int leftEdge = interpolate(2, 0, 84, 208, 208 - this.ballPath[step][1]);
          int rightEdge = interpolate(175, 0, 93, 208, 208 - this.ballPath[step][1]);
          if (this.ballPath[step][0] > rightEdge)
          {
            if (this.ballPath[step][1] > 40)
            {
              this.gutterSide = 1;
            }
            this.ballPath[step][0] = interpolate(177, 30, 96, 208, 208 - this.ballPath[step][1]);
          }
          else if (this.ballPath[step][0] < leftEdge)
          {
            if (this.ballPath[step][1] > 40)
            {
              this.gutterSide = 2;
            }
            this.ballPath[step][0] = interpolate(0, 27, 81, 208, 208 - this.ballPath[step][1]);
          }
          if (this.ballPath[step][1] <= 50)
          {
            entryX = this.ballPath[step][0];
          }
        }
      }
      // map the lane entry point onto the close-up view
      this.ballImpactX = (entryX * 21 - 640) / 11;
      // The entry x of 88 gives (1848 - 640) / 11 = 109, which a positive hook moves to 79. A
      // right gutter forces 208, clear of the close-up pins.
      if (this.hook > 0)
      {
        this.ballImpactX -= 30;
      }
      else if (this.hook == 0)
      {
        if (this.ballX < 88)
        {
          this.ballImpactX -= 30;
        }
        else if (this.ballX > 88)
        {
          this.ballImpactX -= 10;
        }
      }
      if (this.gutterSide == 1)
      {
        this.ballImpactX = 208;
      }
      // Both coordinates scale by gameWidth / 176, so a narrower playfield shrinks the whole path.
      for (int step = 0; step <= this.pathIndex; step++)
      {
        this.ballPath[step][0] = this.ballPath[step][0] * this.gameWidth / 176;
        this.ballPath[step][1] = this.ballPath[step][1] * this.gameWidth / 176;
      }
      this.ballX = (this.ballX - 22) / 6 * 6 + 22;
      this.phase = 6;
      return;
    }
    // Throw animation: throwFrame values 2, 3 and 4 draw character frames 3 to 5, then the roll
    // starts.
    case 6:
      this.throwFrame += 1;
      if (this.throwFrame > 4)
      {
        this.throwFrame = 4;
      }
      g.drawImage(this.characterFrames[1 + this.throwFrame], this.ballX - 22, this.gameHeight - this.characterFrames[1 + this.throwFrame].getHeight(), Graphics.LEFT | Graphics.TOP);
      if (this.throwFrame == 4)
      {
        this.throwFrame = 1;
        this.phase = 7;
        return;
      }
      break;
    // Roll: one path step per paint, from the bowler towards the pins, with the sprite shrinking
    // by distance; y 100 picks image 5. Once y is 50 or less, rollIndex advances and the close-up
    // phase is chosen: 8 for a first ball, 9 for a second and 10 for any tenth-frame ball.
    case 7:
    {
      int ballFrame = 0;
      int y = this.ballPath[this.pathIndex][1];
      if (164 < y)
      {
        ballFrame = 1;
      }
      else if ((133 < y) && (y <= 164))
      {
        ballFrame = 2;
      }
      else if ((106 < y) && (y <= 133))
      {
        ballFrame = 3;
      }
      else if ((83 < y) && (y <= 106))
      {
        ballFrame = 5;
      }
      else if ((63 < y) && (y <= 83))
      {
        ballFrame = 7;
      }
      else if ((45 < y) && (y <= 63))
      {
        ballFrame = 9;
      }
      else if ((29 < y) && (y <= 45))
      {
        ballFrame = 10;
      }
      else if ((15 < y) && (y <= 29))
      {
        ballFrame = 10;
      }
      drawBall(g, this.ballPath[this.pathIndex][0], this.ballPath[this.pathIndex][1], ballFrame);
      drawPinStatus(g);
      drawCharacter(g, this.ballX - 9 - 44, 5);
      if (this.ballPath[this.pathIndex][1] <= 50)
      {
        if (this.rollIndex == 0)
        {
          this.rollIndex = 1;
          if (this.frameIndex < 9)
          {
            this.phase = 8;
          }
          else
          {
            this.phase = 10;
          }
        }
        else if (this.rollIndex == 1)
        {
          this.rollIndex = 2;
          if (this.frameIndex < 9)
          {
            this.phase = 9;
          }
          else
          {
            this.phase = 10;
          }
        }
        this.pinsMoving = 0;
      }
      this.rollTimer = 0;
      this.pathIndex -= 1;
      return;
    }
    // First ball close-up: six impact frames, after which the pins with nonzero pinDown are
    // counted, and 10 is a strike that ends the frame. Poses and offsets are reset, but pinDown is
    // kept so the second ball faces what is left.
    case 8:
      hitPins(this.ballImpactX, this.impactFrame);
      drawImpact(g);
      this.impactFrame += 1;
      if (this.impactFrame == 6)
      {
        this.impactFrame = 0;
        int downCount = 0;
        for (int pin = 10; pin >= 1; pin--)
        {
          if (this.pinDown[pin] > 0)
          {
            downCount++;
          }
        }
        if (downCount == 10)
        {
          this.strike[this.frameIndex] = 1;
        }
        this.firstRollPins[this.frameIndex] = downCount;
        for (int pin = 0; pin <= 10; pin++)
        {
          this.pinOffsetX[pin] = 0;
          this.pinOffsetY[pin] = 0;
          this.pinDepth[pin] = 0;
          this.pinPose[pin] = 4;
          this.pinPrevPose[pin] = 4;
        }
        this.redrawBackground = true;
        if (this.strike[this.frameIndex] == 1)
        {
          this.rollIndex = 2;
          this.frameOver = true;
          this.phase = 11;
          return;
        }
        this.frameOver = false;
        this.phase = 11;
        return;
      }
      break;
    // Second ball: the count includes the first ball's pins, so this ball's pins are the
    // difference, and a full 10 is a spare; 7 down and then 10 down gives 3 and a spare.
    case 9:
      drawImpact(g);
      this.impactFrame += 1;
      if (this.impactFrame == 6)
      {
        this.impactFrame = 0;
        int downCount = 0;
        for (int pin = 10; pin >= 1; pin--)
        {
          if (this.pinDown[pin] > 0)
          {
            downCount++;
          }
        }
        if (downCount == 10)
        {
          this.spare[this.frameIndex] = 1;
        }
        this.secondRollPins[this.frameIndex] = downCount - this.firstRollPins[this.frameIndex];
        for (int pin = 0; pin <= 10; pin++)
        {
          this.pinOffsetX[pin] = 0;
          this.pinOffsetY[pin] = 0;
          this.pinDepth[pin] = 0;
          this.pinPose[pin] = 4;
          this.pinPrevPose[pin] = 4;
        }
        this.redrawBackground = true;
        this.rollIndex = 2;
        this.frameOver = true;
        this.phase = 11;
        return;
      }
      break;
    // Tenth-frame ball: the count is stored according to tenthFrameRoll. On a fresh rack it is the
    // ball's own pins; at a partial rack the earlier ball is subtracted.
    case 10:
      drawImpact(g);
      this.impactFrame += 1;
      if (this.impactFrame == 6)
      {
        this.impactFrame = 0;
        int downCount = 0;
        for (int pin = 10; pin >= 1; pin--)
        {
          if (this.pinDown[pin] > 0)
          {
            downCount++;
          }
        }
        if (this.tenthFrameRoll == 1)
        {
          this.firstRollPins[this.frameIndex] = downCount;
        }
        else if (this.tenthFrameRoll == 2)
        {
          this.secondRollPins[this.frameIndex] = downCount;
        }
        else if (this.tenthFrameRoll == 12)
        {
          this.secondRollPins[this.frameIndex] = downCount - this.firstRollPins[this.frameIndex];
        }
        else if (this.tenthFrameRoll == 3)
        {
          this.thirdRollPins[this.frameIndex] = downCount;
        }
        else if (this.tenthFrameRoll == 13)
        {
          this.thirdRollPins[this.frameIndex] = downCount - this.secondRollPins[this.frameIndex];
        }
        for (int pin = 0; pin <= 10; pin++)
        {
          this.pinOffsetX[pin] = 0;
          this.pinOffsetY[pin] = 0;
          this.pinDepth[pin] = 0;
          this.pinPose[pin] = 4;
          this.pinPrevPose[pin] = 4;
        }
        this.redrawBackground = true;
        // 1..3: rolls after a cleared rack, 12/13: second ball at a partial rack
        switch (this.tenthFrameRoll)
        {
        // First ball: a strike gives a fresh rack next (2). Otherwise the next ball (12) goes at
        // the pins left, since frameOver false returns to phase 2 without standing the pins up.
        case 1:
          if (this.firstRollPins[this.frameIndex] == 10)
          {
            this.strike[this.frameIndex] = 1;
            this.tenthFrameRoll = 2;
            this.rollIndex = 2;
            this.frameOver = true;
            this.phase = 11;
            return;
          }
          this.tenthFrameRoll = 12;
          this.frameOver = false;
          this.phase = 11;
          return;
        // On a fresh rack, a strike earns a third ball on another fresh rack (3); otherwise the
        // third ball goes at the pins left (13).
        case 2:
          if (this.secondRollPins[this.frameIndex] == 10)
          {
            this.strike[this.frameIndex] = 1;
            this.tenthFrameRoll = 3;
            this.rollIndex = 2;
            this.frameOver = true;
            this.phase = 11;
            return;
          }
          this.strike[this.frameIndex] = 0;
          this.tenthFrameRoll = 13;
          this.frameOver = false;
          this.phase = 11;
          return;
        // The third ball on a fresh rack ends the game; a full rack marks a strike, otherwise both
        // marks are cleared.
        case 3:
          if (this.thirdRollPins[this.frameIndex] == 10)
          {
            this.strike[this.frameIndex] = 1;
          }
          else
          {
            this.strike[this.frameIndex] = 0;
            this.spare[this.frameIndex] = 0;
          }
          this.tenthFrameRoll = 4;
          this.rollIndex = 2;
          this.frameOver = true;
          this.phase = 11;
          return;
        // A spare, such as 6 then 4, earns a third ball on a fresh rack; otherwise the game is
        // over (4).
        case 12:
          if (this.firstRollPins[this.frameIndex] + this.secondRollPins[this.frameIndex] == 10)
          {
            this.spare[this.frameIndex] = 1;
            this.tenthFrameRoll = 3;
            this.rollIndex = 2;
            this.frameOver = true;
            this.phase = 11;
            return;
          }
          this.spare[this.frameIndex] = 0;
          this.tenthFrameRoll = 4;
          this.rollIndex = 2;
          this.frameOver = true;
          this.phase = 11;
          return;
        // The third ball at the pins left ends the game, with a spare when it clears what the
        // second ball left.
        case 13:
          if (this.secondRollPins[this.frameIndex] + this.thirdRollPins[this.frameIndex] == 10)
          {
            this.spare[this.frameIndex] = 1;
          }
          else
          {
            this.spare[this.frameIndex] = 0;
          }
          this.tenthFrameRoll = 4;
          this.rollIndex = 2;
          this.frameOver = true;
          this.phase = 11;
          return;
        default:
          return;
        }
      }
      break;
    // After a close-up: the lane is redrawn once and the triangle bobs as in phase 2. Then comes
    // either the next ball of the frame (phase 2) or the frame result (17).
    case 11:
      if (this.redrawBackground)
      {
        drawBackground(g);
        this.redrawBackground = false;
      }
      drawTriangle(g);
      if (!this.triangleReturning)
      {
        this.triangleOffset += 2;
      }
      if (this.triangleOffset > 10)
      {
        this.triangleReturning = true;
      }
      if (this.triangleReturning)
      {
        this.triangleOffset -= 2;
        if (this.triangleOffset < 2)
        {
          drawPinStatus(g);
          if (!this.frameOver)
          {
            this.phase = 2;
          }
          else
          {
            this.phase = 17;
            this.messageBlink = 0;
            this.messageFrame = 0;
          }
          this.triangleReturning = false;
          this.triangleOffset = 0;
          return;
        }
      }
      break;
    // Frame result: the score board, then a character message for a strike, a spare, or a frame
    // whose first two balls took no pins. The message frames play once and hold on the last. The
    // run loop waits here for FIRE.
    case 17:
      drawPinDiagram(g);
      computeScores();
      drawScoreBoard(g);
      if (this.strike[this.frameIndex] == 1)
      {
        this.messageBlink += 1;
        if (this.messageBlink == 2)
        {
          this.messageBlink = 0;
        }
        drawMessage(g, 0, this.messageFrame);
        this.messageFrame += 1;
        if (this.messageFrame == 3)
        {
          this.messageFrame = 2;
          return;
        }
        break;
      }
      if (this.spare[this.frameIndex] == 1)
      {
        this.messageBlink += 1;
        if (this.messageBlink == 2)
        {
          this.messageBlink = 0;
        }
        drawMessage(g, 1, this.messageFrame);
        this.messageFrame += 1;
        if (this.messageFrame == 2)
        {
          this.messageFrame = 1;
          return;
        }
        break;
      }
      if ((this.firstRollPins[this.frameIndex] == 0) && (this.secondRollPins[this.frameIndex] == 0))
      {
        this.messageBlink += 1;
        if (this.messageBlink == 2)
        {
          this.messageBlink = 0;
        }
        drawMessage(g, 2, this.messageFrame);
        this.messageFrame += 1;
        if (this.messageFrame == 2)
        {
          this.messageFrame = 1;
          return;
        }
      }
      break;
    case 18:
      drawBackground(g);
      g.setColor(16777215);
      g.setFont(this.mediumSystemFont);
      break;
    default:
      return;
    }
  }

  /**
   * Draws the pin status, then a 41 by 5 slice of triangleImage from row 39 at y 19 plus the bob
   * offset.
   */
  private void drawTriangle(Graphics g)
  {
    drawPinStatus(g);
    drawRegion(g, 68, 19 + this.triangleOffset, this.triangleImage, 0, 39, 41, 5);
  }

  /**
   * Draws the diagram frame from the top 41 by 33 of triangleImage at (128, 28), plus a 5 by 5
   * marker cut from (36, 34) at each standing pin's miniPin spot.
   */
  private void drawPinDiagram(Graphics g)
  {
    drawRegion(g, 128, 28, this.triangleImage, 0, 0, 41, 33);
    for (int pin = 10; pin >= 1; pin--)
    {
      if (this.pinDown[pin] == 0)
      {
        drawRegion(g, this.miniPinX[pin], this.miniPinY[pin], this.triangleImage, 36, 34, 5, 5);
      }
    }
  }

  /**
   * With no pin down it draws the small pins. Otherwise phases 2-5, 7, 11 and 12-14 draw them as
   * well, 15 draws none, and any other phase returns before the diagram. The diagram is drawn in
   * every case that does not return.
   */
  private void drawPinStatus(Graphics g)
  {
    int anyDown = 0;
    for (int pin = 10; pin >= 1; pin--)
    {
      if (this.pinDown[pin] > 0)
      {
        anyDown = 1;
      }
    }
    if (anyDown == 0)
    {
      drawSmallPins(g);
    }
    else
    {
      switch (this.phase)
      {
      case 2:
        drawSmallPins(g);
        break;
      case 3:
      case 4:
      case 5:
      case 7:
      case 11:
        if ((this.rollIndex != 0) && (this.rollIndex != 2))
        {
          drawSmallPins(g);
          break;
        }
        drawSmallPins(g);
        break;
      case 12:
        drawSmallPins(g);
        break;
      case 13:
      case 14:
        drawSmallPins(g);
        break;
      case 15:
        break;
      default:
        return;
      }
    }
    drawPinDiagram(g);
  }

  /**
   * Draws a black box 30 wide centred on the ball, with the 7 by 7 marker at ballX - 17 + 3 ×
   * hookGauge, so gauge 0 puts it at ballX - 17 and gauge 9 at ballX + 10.
   */
  private void drawHookGauge(Graphics g)
  {
    g.setColor(255);
    int y = this.gameHeight - 35;
    g.setColor(0);
    g.fillRect(this.ballX - 15, y - 10, 30, 10);
    g.setColor(16777212);
    g.drawRect(this.ballX - 15, y - 10, 30, 10);
    int x = this.ballX - 17 + this.hookGauge * 3;
    drawRegion(g, x, y - 7, this.hookGaugeImage, 1, 1, 7, 7);
  }

  /**
   * Draws the gauge beside the ball: to the right when ballX + 33 stays within gameWidth - 8,
   * otherwise to the left, so ballX 154 on a 176 field puts it at 117. The full image is drawn and
   * blacked out, then the filled part for gaugeLevel is redrawn from 4 × (15 - level) - 2 below
   * the top. Each call steps the level up to 14 and back to 0, and paintGame calls it on every
   * paint while aiming.
   */
  private void drawPowerGauge(Graphics g)
  {
    int x = this.ballX + 33 <= this.gameWidth - 8 ? this.ballX + 33 : this.ballX - 37;
    drawRegion(g, x, this.gameHeight - this.statusImage.getHeight(), this.statusImage, 0, 0, this.statusImage.getWidth(), this.statusImage.getHeight());
    g.setColor(0, 0, 0);
    g.fillRect(x, this.gameHeight - this.statusImage.getHeight(), this.statusImage.getWidth(), this.statusImage.getHeight());
    drawRegion(g, x, this.gameHeight - this.statusImage.getHeight() + ((15 - this.gaugeLevel) << 2) - 2, this.statusImage, 0, 0, this.statusImage.getWidth(),
      this.statusImage.getHeight() - ((15 - this.gaugeLevel) << 2));
    if (this.gaugeCount != 14)
    {
      this.gaugeCount += 1;
      this.gaugeLevel += 1;
      this.gaugeValue -= 10;
      return;
    }
    this.gaugeLevel -= 1;
    this.gaugeValue += 10;
    if (this.gaugeLevel == 0)
    {
      this.gaugeCount = 0;
      this.gaugeValue = 200;
    }
  }

  // x on the line from (fromX, fromY) to (toX, 208) at height atY
  private static int interpolate(int fromX, int fromY, int toX, int toY, int atY)
  {
    // Lines end at height 208. Returns fromX when fromY and atY are both 208, -2 for any other
    // height in that case, and -1 when atY lies outside the open range between fromY and 208. For
    // example, (2, 0) to (84, 208) at 104 gives 104 × 82 / 208 + 2 = 43.
    if (fromY == 208)
    {
      if (fromY == atY)
      {
        return fromX;
      }
      return -2;
    }
    if (((208 > fromY) && (atY > fromY) && (atY < 208)) || ((fromY > 208) && (atY > 208) && (atY < fromY)))
    {
      return (atY - fromY) * (toX - fromX) / (208 - fromY) + fromX;
    }
    return -1;
  }

  /**
   * Draws one close-up frame: the background, the ball moved by 2 × hook on each frame after the
   * first (a positive hook moves it left), and the pins the ball reaches in this frame's row.
   * Every down pin not yet cleared gets one knockPin fall step. The draw order then depends on the
   * gutter side, the ball and the frame, so the ball passes behind or in front of the right rows.
   */
  private void drawImpact(Graphics g)
  {
    g.drawImage(this.closeupBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
    if (this.impactFrame != 0)
    {
      this.ballImpactX = this.hook <= 0 ? this.ballImpactX + this.hook * -2 : this.ballImpactX - (this.hook << 1);
    }
    hitPins(this.ballImpactX, this.impactFrame);
    // Chain hits join pinDown only in frames 0 to 3.
    if ((this.impactFrame != 4) && (this.impactFrame != 5))
    {
      if (this.rollIndex == 1)
      {
        for (int pin = 0; pin <= 10; pin++)
        {
          if (this.firstRollHits[pin] != 0)
          {
            this.pinDown[pin] = this.firstRollHits[pin];
          }
        }
      }
      else
      {
        for (int pin = 0; pin <= 10; pin++)
        {
          if (this.secondRollHits[pin] != 0)
          {
            this.pinDown[pin] = this.secondRollHits[pin];
          }
        }
      }
    }
    this.pinsMoving = 0;
    // On the first ball every down pin keeps falling and is recorded as cleared in frame 5; on
    // later balls only pins not yet cleared fall.
    for (int pin = 1; pin <= 10; pin++)
    {
      if (this.rollIndex == 1)
      {
        if (this.pinDown[pin] != 0)
        {
          knockPin(this.pinDown[pin]);
          this.pinsMoving = 1;
          if (this.impactFrame == 5)
          {
            this.pinCleared[pin] = pin;
          }
        }
      }
      else if ((this.pinCleared[pin] == 0) && (this.pinDown[pin] > 0))
      {
        knockPin(this.pinDown[pin]);
        this.pinsMoving = 1;
      }
    }
    // Gutter ball: it slides along the left or right gutter, at x 26 and y 33 on the left in frame
    // 3, and only standing pins are drawn.
    switch (ballSide(this.ballImpactX, this.impactFrame))
    {
    case 1:
    case 2:
      drawCloseBall(g, ballSide(this.ballImpactX, this.impactFrame) != 1 ? 160 * this.gameWidth / 176 - (this.impactFrame << 2) : 14 + (this.impactFrame << 2),
        45 - (this.impactFrame << 2), this.impactFrame >= 2 ? 2 : 1);
      for (int pin = 10; pin >= 1; pin--)
      {
        if (this.pinDown[pin] == 0)
        {
          drawPin(g, this.closePinX[pin] + this.pinOffsetX[pin], this.closePinY[pin] + this.pinOffsetY[pin], this.pinPose[pin]);
        }
      }
      return;
    default:
      // A later ball draws the pins not yet cleared and then the ball on top of them.
      if (this.rollIndex != 1)
      {
        if (this.rollIndex != 2)
        {
          return;
        }
        for (int pin = 10; pin >= 1; pin--)
        {
          if (this.pinCleared[pin] == 0)
          {
            drawPin(g, this.closePinX[pin] + this.pinOffsetX[pin], this.closePinY[pin] + this.pinOffsetY[pin], this.pinPose[pin]);
          }
        }
        drawCloseBall(g, this.ballImpactX - 6, 45 - (this.impactFrame << 2), this.impactFrame >= 2 ? 2 : 1);
        return;
      }
      switch (this.impactFrame)
      {
      // Frames 0-1 draw all pins and then the ball in front; 2-3 draw pins 10 to 4, the ball, then
      // pins 3 to 1; frame 4 draws the ball first, behind every pin; frame 5 draws pins only.
      case 0:
      case 1:
        for (int pin = 10; pin >= 1; pin--)
        {
          drawPin(g, this.closePinX[pin] + this.pinOffsetX[pin], this.closePinY[pin] + this.pinOffsetY[pin], this.pinPose[pin]);
        }
        drawCloseBall(g, this.ballImpactX - 7, 45 - (this.impactFrame << 2), 1);
        return;
      case 2:
      case 3:
        // the ball passes between the back rows and the front pins
        for (int pin = 10; pin >= 4; pin--)
        {
          drawPin(g, this.closePinX[pin] + this.pinOffsetX[pin], this.closePinY[pin] + this.pinOffsetY[pin], this.pinPose[pin]);
        }
        drawCloseBall(g, this.ballImpactX - 6, 45 - (this.impactFrame << 2), 2);
        for (int pin = 3; pin >= 1; pin--)
        {
          drawPin(g, this.closePinX[pin] + this.pinOffsetX[pin], this.closePinY[pin] + this.pinOffsetY[pin], this.pinPose[pin]);
        }
        return;
      case 4:
        drawCloseBall(g, this.ballImpactX - 6, 45 - (this.impactFrame << 2), 3);
        for (int pin = 10; pin >= 1; pin--)
        {
          drawPin(g, this.closePinX[pin] + this.pinOffsetX[pin], this.closePinY[pin] + this.pinOffsetY[pin], this.pinPose[pin]);
        }
        return;
      default:
        for (int pin = 10; pin >= 1; pin--)
        {
          drawPin(g, this.closePinX[pin] + this.pinOffsetX[pin], this.closePinY[pin] + this.pinOffsetY[pin], this.pinPose[pin]);
        }
        return;
      }
    }
  }

  // 0: ball on the lane, 1: left gutter, 2: right gutter
  private int ballSide(int x, int frame)
  {
    // The gutter bounds close in by 4 per frame: on a 176 field at frame 2, x below 21 is the left
    // gutter and x above 156 the right. A straight roll with x below 13 counts as on the lane.
    if ((this.hook == 0) && (x < 13))
    {
      return 0;
    }
    if (x < 13 + (frame << 2))
    {
      return 1;
    }
    if (x <= 164 * this.gameWidth / 176 - (frame << 2))
    {
      return 0;
    }
    return 2;
  }

  /**
   * Marks the pins in the row the ball reaches in this frame: pin 1 at frame 0, pins 2-3 at 1, 4-6
   * at 2 and 7-10 at 3, with none in later frames. A pin is hit when its close-up x lies strictly
   * between x - 21 and x + 10, so x 80 hits pin 1 at 87 and pin 2 at 73 but not pin 3 at 101.
   */
  private void hitPins(int x, int frame)
  {
    int first = 0;
    int last = 0;
    switch (frame)
    {
    case 0:
      first = 1;
      last = 2;
      break;
    case 1:
      first = 2;
      last = 4;
      break;
    case 2:
      first = 4;
      last = 7;
      break;
    case 3:
      first = 7;
      last = 11;
      break;
    default:
      break;
    }
    for (int pin = first; pin < last; pin++)
    {
      if ((x + 10 > this.closePinX[pin]) && (x - 10 < this.closePinX[pin] + 11))
      {
        this.pinDown[pin] = pin;
      }
    }
  }

  /**
   * Returns the vertical drop for one fall step, chosen by the pose change. From upright, or from
   * 3 or 5, a move to 2 or 6 drops 2-5, to 1 or 7 drops 10-13, and to 0 or 8 drops 15-18. From 2
   * or 6, reaching 1 or 7 drops 5-8 and reaching 0 or 8 drops 10-13. From 1 or 7, reaching 0 or 8
   * drops 2-5. Every other case drops 0.
   */
  private int pinDrop(int pin)
  {
    int drop = 0;
    if (this.pinPrevPose[pin] == 4)
    {
      if ((this.pinPose[pin] != 3) && (this.pinPose[pin] != 5))
      {
        if ((this.pinPose[pin] != 2) && (this.pinPose[pin] != 6))
        {
          if ((this.pinPose[pin] != 1) && (this.pinPose[pin] != 7))
          {
            if ((this.pinPose[pin] == 0) || (this.pinPose[pin] == 8))
            {
              drop = Math.abs(this.random.nextInt()) % 4 + 15;
            }
          }
          else
          {
            drop = Math.abs(this.random.nextInt()) % 4 + 10;
          }
        }
        else
        {
          drop = Math.abs(this.random.nextInt()) % 4 + 2;
        }
      }
      else
      {
        drop = 0;
      }
    }
    else if ((this.pinPrevPose[pin] != 3) && (this.pinPrevPose[pin] != 5))
    {
      if ((this.pinPrevPose[pin] != 2) && (this.pinPrevPose[pin] != 6))
      {
        if ((this.pinPrevPose[pin] != 1) && (this.pinPrevPose[pin] != 7))
        {
          if (this.pinPrevPose[pin] == 0)
          {
            drop = 0;
          }
        }
        else if ((this.pinPose[pin] == 0) || (this.pinPose[pin] == 8))
        {
          drop = Math.abs(this.random.nextInt()) % 4 + 2;
        }
      }
      else if ((this.pinPose[pin] != 1) && (this.pinPose[pin] != 7))
      {
        if ((this.pinPose[pin] == 0) || (this.pinPose[pin] == 8))
        {
          drop = Math.abs(this.random.nextInt()) % 4 + 10;
        }
      }
      else
      {
        drop = Math.abs(this.random.nextInt()) % 4 + 5;
      }
    }
    else if ((this.pinPose[pin] != 2) && (this.pinPose[pin] != 6))
    {
      if ((this.pinPose[pin] != 1) && (this.pinPose[pin] != 7))
      {
        if ((this.pinPose[pin] == 0) || (this.pinPose[pin] == 8))
        {
          drop = Math.abs(this.random.nextInt()) % 4 + 15;
        }
      }
      else
      {
        drop = Math.abs(this.random.nextInt()) % 4 + 10;
      }
    }
    else
    {
      drop = Math.abs(this.random.nextInt()) % 4 + 2;
    }
    return drop;
  }

  /**
   * Advances one pin's fall by one step and records the pins it may take down. The spreads are
   * random: up to 6 pixels sideways, up to 6 of depth, and a fall limit from -3 to 1. After a
   * strike in the previous frame, from frame 2 on, the spreads shrink to 3 and the limit to -6
   * through -3, so a chain needs a deeper fall.
   */
  private void knockPin(int pin)
  {
    int spreadX = Math.abs(this.random.nextInt()) % 7 + 1;
    int spreadDepth = Math.abs(this.random.nextInt()) % 7 + 1;
    this.pinFallLimit = -(Math.abs(this.random.nextInt()) % 5) + 1;
    if ((this.frameIndex > 1) && (this.strike[this.frameIndex - 1] == 1))
    {
      spreadX = Math.abs(this.random.nextInt()) % 4 + 1;
      spreadDepth = Math.abs(this.random.nextInt()) % 4 + 1;
      this.pinFallLimit = -(Math.abs(this.random.nextInt()) % 4 + 3);
    }
    if (this.ballImpactX < this.closePinX[pin] + 5)
    {
      // hit from the left: the pin tips towards the right
      if ((this.pinPrevPose[pin] != 4) && (this.pinPrevPose[pin] != 3))
      {
        // A pin already tipping past 3 moves to a random lower pose, or stays at 0 once flat.
        if (this.pinPrevPose[pin] == 0)
        {
          this.pinPose[pin] = 0;
        }
        else
        {
          this.pinPose[pin] = Math.abs(this.random.nextInt()) % this.pinPrevPose[pin];
        }
        this.pinOffsetY[pin] += pinDrop(pin);
        this.pinPrevPose[pin] = this.pinPose[pin];
      }
      else
      {
        // The first step from 4 picks a pose from 2 to 4, and from 3 a pose from 2 to 3. If the
        // pose did not change, the previous pose steps down so that the next call can tip it.
        this.pinPose[pin] = Math.abs(this.random.nextInt()) % (this.pinPrevPose[pin] - 1) + 2;
        this.pinOffsetY[pin] += pinDrop(pin);
        if (this.pinPose[pin] == this.pinPrevPose[pin])
        {
          this.pinPrevPose[pin] -= 1;
        }
        else
        {
          this.pinPrevPose[pin] = this.pinPose[pin];
        }
      }
      this.pinOffsetX[pin] += Math.abs(this.random.nextInt()) % spreadX;
    }
    else
    {
      // Hit from the right, the mirror case: poses rise towards 8 and the pin moves left. The
      // first step from 4 picks 4 to 6, and from 5 it picks 5 to 6.
      if ((this.pinPrevPose[pin] != 4) && (this.pinPrevPose[pin] != 5))
      {
        if (this.pinPrevPose[pin] == 8)
        {
          this.pinPose[pin] = 8;
        }
        else
        {
          this.pinPose[pin] = Math.abs(this.random.nextInt()) % (8 - this.pinPrevPose[pin]) + (this.pinPrevPose[pin] + 1);
        }
        this.pinOffsetY[pin] += pinDrop(pin);
        this.pinPrevPose[pin] = this.pinPose[pin];
      }
      else
      {
        this.pinPose[pin] = Math.abs(this.random.nextInt()) % (7 - this.pinPrevPose[pin]) + this.pinPrevPose[pin];
        this.pinOffsetY[pin] += pinDrop(pin);
        if (this.pinPose[pin] == this.pinPrevPose[pin])
        {
          this.pinPrevPose[pin] += 1;
        }
        else
        {
          this.pinPrevPose[pin] = this.pinPose[pin];
        }
      }
      this.pinOffsetX[pin] -= Math.abs(this.random.nextInt()) % spreadX;
    }
    // Depth only grows more negative, so depth <= pinFallLimit becomes true as a pin keeps
    // falling.
    this.pinDepth[pin] -= Math.abs(this.random.nextInt()) % spreadDepth;
    int lateral = this.pinOffsetX[pin];
    int depth = this.pinDepth[pin];

    // a falling pin can take down its neighbours
    if (pin == 1)
    {
      // Pin 1 on the first ball takes pin 3 when it has moved right (lateral > 0), otherwise pin
      // 2.
      if (this.rollIndex == 1)
      {
        if (lateral > 0)
          this.firstRollHits[3] = 3;
        else
          this.firstRollHits[2] = 2;
      }
      else if (lateral > 0)
      {
        this.secondRollHits[3] = 3;
        if (depth > 15)
          this.secondRollHits[6] = 6;
      }
      else
      {
        this.secondRollHits[2] = 2;
        if (depth > 15)
          this.secondRollHits[4] = 4;
      }
    }
    else if (pin == 2)
    {
      // Pins 2, 3, 4 and 6 use the fall limit. Past it, they reach the pins behind them on the
      // side they fall towards; short of it, only a side neighbour can go. Pin 2 on the first ball
      // falling right always takes 3, and takes 5 as well once past the limit.
      if (this.rollIndex == 1)
      {
        if (depth <= this.pinFallLimit)
        {
          if (lateral > 0)
          {
            this.firstRollHits[3] = 3;
            this.firstRollHits[5] = 5;
          }
          else
          {
            this.firstRollHits[4] = 4;
          }
        }
        else if (lateral > 0)
        {
          this.firstRollHits[3] = 3;
        }
      }
      else if (depth <= this.pinFallLimit)
      {
        if (lateral > 0)
        {
          this.secondRollHits[3] = 3;
          this.secondRollHits[5] = 5;
          if ((10 < depth) && (depth <= 15))
          {
            if (lateral > 10)
              this.secondRollHits[6] = 6;
          }
          else if (depth > 15)
          {
            if (lateral > 10)
              this.secondRollHits[9] = 9;
            if (lateral > 15)
              this.secondRollHits[10] = 10;
          }
        }
        else
        {
          this.secondRollHits[4] = 4;
          if (depth > 15)
            this.secondRollHits[7] = 7;
        }
      }
      else if (lateral > 0)
      {
        this.secondRollHits[3] = 3;
      }
    }
    else if (pin == 3)
    {
      if (this.rollIndex == 1)
      {
        if (depth <= this.pinFallLimit)
        {
          if (lateral >= 0)
          {
            this.firstRollHits[6] = 6;
          }
          else
          {
            this.firstRollHits[2] = 2;
            this.firstRollHits[5] = 5;
          }
        }
        else if (lateral < 0)
        {
          this.firstRollHits[2] = 2;
        }
      }
      else if (depth <= this.pinFallLimit)
      {
        if (lateral >= 0)
        {
          this.secondRollHits[6] = 6;
          if (depth > 15)
            this.secondRollHits[10] = 10;
        }
        else
        {
          this.secondRollHits[2] = 2;
          this.secondRollHits[5] = 5;
          if ((10 < depth) && (depth <= 15))
          {
            if (lateral > 10)
              this.secondRollHits[4] = 4;
          }
          else if (depth > 15)
          {
            if (lateral > 10)
              this.secondRollHits[8] = 8;
            if (lateral > 15)
              this.secondRollHits[7] = 7;
          }
        }
      }
      else if (lateral < 0)
      {
        this.secondRollHits[2] = 2;
      }
    }
    else if (pin == 4)
    {
      if (this.rollIndex == 1)
      {
        if (depth <= this.pinFallLimit)
        {
          if (lateral > 0)
            this.firstRollHits[8] = 8;
          else
            this.firstRollHits[7] = 7;
        }
        else if (lateral > 5)
        {
          this.firstRollHits[8] = 8;
          this.firstRollHits[5] = 5;
        }
      }
      else if (depth <= this.pinFallLimit)
      {
        if (lateral <= 0)
        {
          this.secondRollHits[7] = 7;
        }
        else
        {
          this.secondRollHits[8] = 8;
          if (depth > 10)
          {
            if (lateral > 10)
              this.secondRollHits[9] = 9;
            if (lateral > 15)
              this.secondRollHits[10] = 10;
          }
        }
      }
      else if (lateral > 5)
      {
        this.secondRollHits[8] = 8;
        this.secondRollHits[5] = 5;
      }
    }
    else if (pin == 5)
    {
      // Pin 5 checks no depth, and writes the hits of the ball that is rolling.
      int[] hits = this.rollIndex == 1 ? this.firstRollHits : this.secondRollHits;
      if (lateral > 0)
      {
        hits[9] = 9;
        if (lateral > 5)
          hits[6] = 6;
      }
      else
      {
        hits[8] = 8;
        if (lateral < -5)
          hits[4] = 4;
      }
    }
    else if (pin == 6)
    {
      if (this.rollIndex == 1)
      {
        if (depth < this.pinFallLimit)
        {
          if (lateral >= 0)
            this.firstRollHits[10] = 10;
          else
            this.firstRollHits[9] = 9;
        }
        else if (lateral < -5)
        {
          this.firstRollHits[5] = 5;
          this.firstRollHits[9] = 9;
        }
      }
      else if (depth < this.pinFallLimit)
      {
        if (lateral >= 0)
        {
          this.secondRollHits[10] = 10;
        }
        else
        {
          this.secondRollHits[9] = 9;
          if (depth > 10)
          {
            if (lateral > 10)
              this.secondRollHits[8] = 8;
            if (lateral > 15)
              this.secondRollHits[7] = 7;
          }
        }
      }
      else if (lateral < -5)
      {
        this.secondRollHits[5] = 5;
        this.secondRollHits[9] = 9;
      }
    }
    else if (pin == 7)
    {
      // Back-row pins 7 to 10 only take a neighbour in their own row, once shifted more than 7
      // pixels towards it.
      if (this.rollIndex == 1)
      {
        if (lateral > 7)
          this.firstRollHits[8] = 8;
      }
      else if (lateral > 7)
      {
        this.secondRollHits[8] = 8;
      }
    }
    else if (pin == 8)
    {
      if (this.rollIndex == 1)
      {
        if (lateral > 7)
          this.firstRollHits[9] = 9;
        else if (lateral < -7)
          this.firstRollHits[7] = 7;
      }
      else if (lateral > 7)
      {
        this.secondRollHits[9] = 9;
      }
      else if (lateral < -7)
      {
        this.secondRollHits[7] = 7;
      }
    }
    else if (pin == 9)
    {
      if (this.rollIndex == 1)
      {
        if (lateral > 7)
          this.firstRollHits[10] = 10;
        else if (lateral < -7)
          this.firstRollHits[8] = 8;
      }
      else if (lateral > 7)
      {
        this.secondRollHits[10] = 10;
      }
      else if (lateral < -7)
      {
        this.secondRollHits[8] = 8;
      }
    }
    else if (pin == 10)
    {
      if (this.rollIndex == 1)
      {
        if (lateral < -7)
          this.firstRollHits[9] = 9;
      }
      else if (lateral < -7)
      {
        this.secondRollHits[9] = 9;
      }
    }
  }

  /**
   * Recomputes the totals for frames 0 to frameIndex from the pin counts. runningScore[i] is the
   * total through frame i with any bonus still missing. When a later frame supplies a bonus,
   * frameScore for the marked frame (and for the one before it after two marks) is rewritten and
   * runningScore is rebuilt from it. Open frames just add on: 3-4 then 2-5 give 7 then 14.
   * frameScore[0] for an open first frame is set by drawScoreBoard, so the board must be drawn
   * before later frames read it.
   */
  private void computeScores()
  {
    for (int i = 0; i <= this.frameIndex; i++)
    {
      this.framePins[i] = this.firstRollPins[i] + this.secondRollPins[i];
      if (i == 0)
      {
        this.runningScore[i] = 0 + this.framePins[i];
      }
      else
      {
        if ((1 <= i) && (i <= 8))
        {
          // Strike at frame i: frame i - 1 and, after two marks, frame i - 2 get their bonus from
          // the pins now known. After strike and strike, frame 0 shows 20 and frame 1 runs to 30
          // until the third frame completes the bonus.
          if (this.strike[i] == 1)
          {
            if (this.strike[i - 1] == 1)
            {
              if (i >= 2)
              {
                if (this.strike[i - 2] == 1)
                  this.frameScore[i - 2] = this.runningScore[i - 2] + this.framePins[i - 1] + this.framePins[i];
                else if (this.spare[i - 2] == 1)
                  this.frameScore[i - 2] = this.runningScore[i - 2] + this.framePins[i - 1];
                this.runningScore[i - 1] = this.frameScore[i - 2] + this.framePins[i - 1];
              }
              this.frameScore[i - 1] = this.runningScore[i - 1] + this.framePins[i];
              this.runningScore[i] = this.frameScore[i - 1] + this.framePins[i];
              continue;
            }
            if (this.spare[i - 1] == 1)
            {
              if (i >= 2)
              {
                if (this.strike[i - 2] == 1)
                  this.frameScore[i - 2] = this.runningScore[i - 2] + this.framePins[i - 1];
                else if (this.spare[i - 2] == 1)
                  this.frameScore[i - 2] = this.runningScore[i - 2] + this.firstRollPins[i - 1];
                this.runningScore[i - 1] = this.frameScore[i - 2] + this.framePins[i - 1];
              }
              this.frameScore[i - 1] = this.runningScore[i - 1] + this.framePins[i];
              this.runningScore[i] = this.frameScore[i - 1] + this.framePins[i];
              continue;
            }
            this.runningScore[i] = this.frameScore[i - 1] + this.framePins[i];
            continue;
          }
          // Spare at frame i: a spare before it takes this frame's first ball, so 6-4 then 7-3
          // gives frame 0 a score of 17 and runs frame 1 to 27.
          if (this.spare[i] == 1)
          {
            if (this.strike[i - 1] == 1)
            {
              if (i >= 2)
              {
                if (this.strike[i - 2] == 1)
                  this.frameScore[i - 2] = this.runningScore[i - 2] + this.framePins[i - 1] + this.firstRollPins[i];
                else if (this.spare[i - 2] == 1)
                  this.frameScore[i - 2] = this.runningScore[i - 2] + this.framePins[i - 1];
                this.runningScore[i - 1] = this.frameScore[i - 2] + this.framePins[i - 1];
              }
              this.frameScore[i - 1] = this.runningScore[i - 1] + this.framePins[i];
              this.runningScore[i] = this.frameScore[i - 1] + this.framePins[i];
              continue;
            }
            if (this.spare[i - 1] == 1)
            {
              if (i >= 2)
              {
                if (this.strike[i - 2] == 1)
                  this.frameScore[i - 2] = this.runningScore[i - 2] + this.framePins[i - 1];
                else if (this.spare[i - 2] == 1)
                  this.frameScore[i - 2] = this.runningScore[i - 2] + this.firstRollPins[i - 1];
                this.runningScore[i - 1] = this.frameScore[i - 2] + this.framePins[i - 1];
              }
              this.frameScore[i - 1] = this.runningScore[i - 1] + this.firstRollPins[i];
              this.runningScore[i] = this.frameScore[i - 1] + this.framePins[i];
              continue;
            }
            this.runningScore[i] = this.frameScore[i - 1] + this.framePins[i];
            continue;
          }
          // Open frame i: a strike before it takes this frame's pins as its bonus, so strike then
          // 3-4 gives 17 and 24. A spare before it takes the first ball, so 6-4 then 3-2 gives 13
          // and 18.
          if (this.strike[i - 1] == 1)
          {
            if (i >= 2)
            {
              if (this.strike[i - 2] == 1)
                this.frameScore[i - 2] = this.runningScore[i - 2] + this.framePins[i - 1] + this.firstRollPins[i];
              else if (this.spare[i - 2] == 1)
                this.frameScore[i - 2] = this.runningScore[i - 2] + this.framePins[i - 1];
              this.runningScore[i - 1] = this.frameScore[i - 2] + this.framePins[i - 1];
            }
            this.frameScore[i - 1] = this.runningScore[i - 1] + this.framePins[i];
            this.runningScore[i] = this.frameScore[i - 1] + this.framePins[i];
          }
          else if (this.spare[i - 1] != 1)
          {
            this.runningScore[i] = this.frameScore[i - 1] + this.framePins[i];
          }
          else
          {
            if (i >= 2)
            {
              if (this.strike[i - 2] == 1)
                this.frameScore[i - 2] = this.runningScore[i - 2] + this.framePins[i - 1];
              else if (this.spare[i - 2] == 1)
                this.frameScore[i - 2] = this.runningScore[i - 2] + this.firstRollPins[i - 1];
              this.runningScore[i - 1] = this.frameScore[i - 2] + this.framePins[i - 1];
            }
            this.frameScore[i - 1] = this.runningScore[i - 1] + this.firstRollPins[i];
            this.runningScore[i] = this.frameScore[i - 1] + this.framePins[i];
          }
        }
        else
        {
          // The tenth frame counts all three balls; frames 9 and 8 take their bonuses from its
          // first one or two balls.
          if (i != 9)
          {
            continue;
          }
          this.framePins[i] = this.firstRollPins[i] + this.secondRollPins[i] + this.thirdRollPins[i];
          if (this.strike[i - 1] == 1)
          {
            if (this.strike[i - 2] == 1)
              this.frameScore[i - 2] = this.runningScore[i - 2] + this.framePins[i - 1] + this.firstRollPins[i];
            else if (this.spare[i - 2] == 1)
              this.frameScore[i - 2] = this.runningScore[i - 2] + this.framePins[i - 1];
            this.runningScore[i - 1] = this.frameScore[i - 2] + this.framePins[i - 1];
            this.frameScore[i - 1] = this.runningScore[i - 1] + this.firstRollPins[i] + this.secondRollPins[i];
          }
          else if (this.spare[i - 1] == 1)
          {
            if (this.strike[i - 2] == 1)
              this.frameScore[i - 2] = this.runningScore[i - 2] + this.framePins[i - 1];
            else if (this.spare[i - 2] == 1)
              this.frameScore[i - 2] = this.runningScore[i - 2] + this.firstRollPins[i - 1];
            this.runningScore[i - 1] = this.frameScore[i - 2] + this.framePins[i - 1];
            this.frameScore[i - 1] = this.runningScore[i - 1] + this.firstRollPins[i];
          }
          this.runningScore[i] = this.frameScore[i - 1] + this.framePins[i];
        }
        // Open frames and the tenth frame store their total here; marked frames 1 to 8 skip this
        // with continue and get frameScore from the next frame.
        this.frameScore[i] = this.runningScore[i];
      }
    }
  }

  /**
   * Draws two rows of five 30-pixel cells from x 15, each with a half-size box in its top right,
   * between lines across the field; on a 208 field the board starts at y 138.
   */
  private void drawScoreGrid(Graphics g)
  {
    this.scoreBoardX = 15;
    this.scoreCellSize = 30;
    this.scoreBoardY = this.gameHeight - 10 - 2 * this.scoreCellSize;
    g.setColor(16777212);
    g.drawLine(0, this.scoreBoardY, this.gameWidth, this.scoreBoardY);
    g.drawLine(0, this.scoreBoardY + 2 * this.scoreCellSize, this.gameWidth, this.scoreBoardY + 2 * this.scoreCellSize);
    int x = this.scoreBoardX;
    int y = this.scoreBoardY;
    for (int i = 0; i < 10; i++)
    {
      g.drawRect(x, y, this.scoreCellSize, this.scoreCellSize);
      g.drawRect(x + this.scoreCellSize / 2, y, this.scoreCellSize / 2, this.scoreCellSize / 2);
      x += this.scoreCellSize;
      if (i == 4)
      {
        x = this.scoreBoardX;
        y += this.scoreCellSize;
      }
    }
  }

  /**
   * Draws the grid twice, one pixel apart, then fills frames up to frameIndex, with frame i at
   * column i mod 5 and frames from 5 on in the second row. The first nine frames show a strike or
   * spare mark, or both ball counts with a miss mark for zero. The tenth shows its first two
   * balls. Totals go in the top-right box, and an open frame 0 gets its frameScore set here, which
   * computeScores reads later.
   */
  private void drawScoreBoard(Graphics g)
  {
    g.setFont(this.smallSystemFont);
    drawScoreGrid(g);
    g.translate(1, 1);
    drawScoreGrid(g);
    g.translate(-1, -1);
    g.setColor(16777215);
    int cell = this.scoreCellSize;
    for (int i = 0; i <= this.frameIndex; i++)
    {
      int x = this.scoreBoardX + (i >= 5 ? (i - 5) * cell : i * cell);
      int y = this.scoreBoardY + (i >= 5 ? cell : 0);
      if (this.strike[i] != 1)
      {
        drawNumber(g, x + 1 + cell / 2, y + 2, this.frameScore[i]);
      }
      if (i != 9)
      {
        if (this.strike[i] == 1)
        {
          drawScoreDigit(g, x + cell / 2, y, -2);
        }
        else if (this.spare[i] == 1)
        {
          drawScoreDigit(g, x + cell / 2, y, -1);
        }
        else
        {
          if (this.firstRollPins[i] != 0)
            drawScoreDigit(g, x + 3, y + 2, this.firstRollPins[i]);
          else
            drawScoreDigit(g, x + 3, y + 2, -3);
          if (this.secondRollPins[i] != 0)
            drawScoreDigit(g, x + 3 + cell / 2, y + 2 + cell / 2, this.secondRollPins[i]);
          else
            drawScoreDigit(g, x + 3 + cell / 2, y + 2 + cell / 2, -3);
        }
      }
      else
      {
        if ((this.firstRollPins[i] != 10) && (this.firstRollPins[i] != 0))
          drawScoreDigit(g, x, y, this.firstRollPins[i]);
        else
          drawScoreDigit(g, x, y, this.firstRollPins[i] != 10 ? -3 : -2);
        if ((this.secondRollPins[i] != 10) && (this.secondRollPins[i] != 0))
          drawScoreDigit(g, x + cell / 2, y + 4 + cell / 2, this.secondRollPins[i]);
        else
          drawScoreDigit(g, x + cell / 2, y + 4 + cell / 2, this.secondRollPins[i] != 10 ? -3 : -2);
        drawScoreDigit(g, x + 3 + cell / 2, y + 2, this.frameScore[i]);
      }
      if (this.strike[i] == 0)
      {
        if ((this.strike[i] == 0) && (this.spare[i] == 0))
        {
          if (i == 0)
          {
            this.frameScore[i] = this.runningScore[i];
          }
          drawNumber(g, x + 1 + cell / 2, y + 2, this.frameScore[i]);
        }
        if ((i > 0) && ((this.spare[i - 1] == 1) || (this.strike[i - 1] == 1)))
        {
          drawNumber(g, x + 1 + cell / 2, y + 2, this.frameScore[i]);
          if ((i > 1) && (this.strike[i - 1] == 1) && (this.strike[i - 2] == 1))
          {
            drawNumber(g, x + 1 + cell / 2, y + 2, this.frameScore[i]);
          }
        }
      }
      else if ((this.strike[i] == 1) && (i > 0) && (this.spare[i - 1] == 1))
      {
        drawNumber(g, x + 1 + cell / 2, y + 2, this.frameScore[i - 1]);
        if ((i > 1) && (this.strike[i - 1] == 1) && (this.strike[i - 2] == 1))
        {
          drawNumber(g, x + 1 + cell / 2, y + 2, this.frameScore[i - 2]);
        }
      }
    }
  }

  // 0-9: digits, -1: spare mark, -2: strike mark, -3: miss mark
  private void drawScoreDigit(Graphics g, int x, int y, int digit)
  {
    // The score strip holds 5-pixel digits 1-9 from x 0, the 0 at x 45, and 11-pixel marks at 50,
    // 61 and 72; any other value draws nothing.
    if ((digit >= 1) && (digit <= 9))
    {
      drawRegion(g, x, y, this.scoreDigitsImage, (digit - 1) * 5, 0, 5, 11);
    }
    else if (digit == 0)
    {
      drawRegion(g, x, y, this.scoreDigitsImage, 45, 0, 5, 11);
    }
    else if (digit == -1)
    {
      drawRegion(g, x, y, this.scoreDigitsImage, 50, 0, 11, 11);
    }
    else if (digit == -2)
    {
      drawRegion(g, x, y, this.scoreDigitsImage, 61, 0, 11, 11);
    }
    else if (digit == -3)
    {
      drawRegion(g, x, y, this.scoreDigitsImage, 72, 0, 11, 11);
    }
  }

  /**
   * Draws a number as strip digits 7 pixels apart, moving a one-digit number 3 pixels right; 47
   * puts the 4 at x and the 7 at x + 7. Subtracting 48 turns each digit character into its value.
   */
  private void drawNumber(Graphics g, int x, int y, int value)
  {
    String digits = String.valueOf(value);
    if (digits.length() == 1) { x += 3; }
    for (int i = 0; i < digits.length(); i++) {
      drawScoreDigit(g, x + i * 7, y, digits.charAt(i) - 48);
    }
  }

  /**
   * Plays a character frame with its left edge at half the field width: a strike uses frames 6-8,
   * a spare 9-10 and the no-pin message 11-12, with frame as the step within the message.
   */
  private void drawMessage(Graphics g, int message, int frame)
  {
    if (message == 0)
      drawCharacter(g, this.gameWidth / 2, frame + 6);
    else if (message == 1)
      drawCharacter(g, this.gameWidth / 2, frame + 9);
    else if ((message == 2) && (frame < 2))
      drawCharacter(g, this.gameWidth / 2, frame + 11);
  }

  /**
   * Sleeps on the calling thread, ignoring interruption.
   */
  private static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
    }
  }

  /**
   * Requests a paint and waits for it, so a caller on the loop thread knows the screen is drawn
   * before it changes state.
   */
  public final void flushRender()
  {
    repaint();
    serviceRepaints();
  }

  /**
   * Removes all translation, so drawing starts at the screen origin.
   */
  private static void resetTranslation(Graphics g, int x, int y)
  {
    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
  }

  /**
   * Maps a byte to 0-255; -86 gives 170.
   */
  private static int unsigned(byte value)
  {
    if (value < 0)
    {
      return value + 256;
    }
    return value;
  }

  // reads one image from the archive opened by openArchive; entry bytes are XOR-masked with 0xAA
  private static Image loadArchiveImage(String name)
  {
    int index = 0;
    try
    {
      // The archive is reopened for each image, so the stream always starts at its first byte.
      InputStream in = "".getClass().getResourceAsStream(archivePath);
      DataInputStream stream = new DataInputStream(in);
      stream.skip(archiveDataOffset);
      int size = 0;
      boolean found = false;
      // Scans the name table read by openArchive and takes the first matching entry, recording its
      // size and position.
      for (int n = 0; (n < archiveCount) && (!found); n++)
      {
        String entry = archiveNames[n];
        boolean match = true;
        int min = Math.min(entry.length(), name.length());
        for (int c = min - 1; (c > 0) && match; c--)
        {
          if (entry.charAt(c) != name.charAt(c))
          {
            match = false;
          }
        }
        if (match)
        {
          size = archiveSizes[n];
          index = n;
          found = true;
        }
      }
      // A missing entry, or one of size 0, gives null.
      if (size == 0)
      {
        stream.close();
        return null;
      }
      // Skipping the header and then the bytes of every earlier entry reaches this one.
      // archiveDataOffset leaves out the count byte, so the single readByte after the skips lands
      // the stream on the entry's first byte.
      for (int n = 0; n < index; n++)
      {
        stream.skip(archiveSizes[n]);
      }
      byte[] data = new byte[size];
      int pos = 0;
      stream.readByte();
      do
      {
        // Each byte is unmasked as it is read; the do-while relies on size being at least 1, which
        // the check above ensures.
        data[pos] = (byte) (unsigned(stream.readByte()) ^ 0xaa);
      } while (++pos < size);
      stream.close();
      // The unmasked bytes are decoded as an image file.
      return Image.createImage(data, 0, data.length);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  // reads the archive header: entry count, then per entry a zero-terminated name and a little-endian size
  private static void openArchive(String path)
  {
    int index = 0;
    // The header state is static and replaced on each call, so a caller must load its images
    // before another archive is opened.
    archiveDataOffset = 0;
    archivePath = path;
    try
    {
      InputStream in = "".getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(in);
      // The entry count is a single byte, so an archive lists at most 255 entries.
      archiveCount = unsigned(stream.readByte());
      archiveSizes = new int[archiveCount];
      archiveNames = new String[archiveCount];
      do
      {
        String entry = "";
        int ch;
        do
        {
          // Name bytes are unmasked one at a time. Carriage returns and line feeds are dropped,
          // and the zero byte that ends the name still counts towards the offset.
          ch = unsigned(stream.readByte()) ^ 0xaa;
          archiveDataOffset++;
          if ((ch != 0) && (ch != 13) && (ch != 10))
          {
            entry = entry + (char) ch;
          }
        } while (ch != 0);
        archiveNames[index] = entry;
        // Four bytes, least significant first, XORed as a whole with 0xAAAAAAAA.
        int size = (unsigned(stream.readByte()) + (unsigned(stream.readByte()) << 8) + (unsigned(stream.readByte()) << 16)
          + (unsigned(stream.readByte()) << 24)) ^ 0xaaaaaaaa;
        archiveSizes[index] = size;
        archiveDataOffset += 4;
        index++;
      } while (index < archiveCount);
      stream.close();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Draws the full lane background at the playfield origin.
   */
  private void drawBackground(Graphics g)
  {
    g.drawImage(this.background, 0, 0, Graphics.LEFT | Graphics.TOP);
  }
}
