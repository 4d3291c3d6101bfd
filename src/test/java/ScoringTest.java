/*
 * Checks the canvas's score computation against an independent tally. play() writes each roll into
 * the canvas's per-frame arrays through Emulator, and after each step it calls computeScores and
 * then drawScoreBoard, as the game's scoring phase does. rules() totals the same rolls by the
 * rules of bowling. All games share one canvas and one 176x208 off-screen Graphics, so play()
 * resets the arrays before each game. One fixed game and 2000 seeded random legal games are
 * compared on all ten running totals.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BowlingCanvas.computeScores against the rules of bowling: whole games are entered frame by
 * frame and scored as phase 17 scores them, with computeScores and then drawScoreBoard.
 */
public class ScoringTest {

    private static Object canvas;

    private static Graphics g;

    @BeforeClass
    public static void game() throws Exception {
        canvas = Emulator.newGame();
        g = Image.createImage(176, 208).getGraphics();
    }

    /** Enters a game's rolls, frame by frame, and returns the board's ten running totals. */
    private static int[] play(int[] rolls) throws Exception {
        // Each array is replaced with a fresh 11-slot array, so strike and spare flags or pins
        // from the previous game don't carry over.
        for (String name : new String[] { "firstRollPins", "secondRollPins", "thirdRollPins", "framePins",
                "runningScore", "frameScore", "strike", "spare" }) {
            Emulator.set(canvas, name, new int[11]);
        }
        int at = 0;
        for (int f = 0; f < 10; f++) {
            Emulator.set(canvas, "frameIndex", f);
            int[] first = Emulator.ints(canvas, "firstRollPins");
            int[] second = Emulator.ints(canvas, "secondRollPins");
            first[f] = rolls[at++];
            // In frames 0 to 8 a strike takes one roll and sets the strike flag. Otherwise the
            // frame takes two rolls, and the spare flag is set when they make 10.
            if (f < 9) {
                if (first[f] == 10) {
                    Emulator.ints(canvas, "strike")[f] = 1;
                } else {
                    second[f] = rolls[at++];
                    Emulator.ints(canvas, "spare")[f] = first[f] + second[f] == 10 ? 1 : 0;
                }
                score();
            } else {
                score();
                second[f] = rolls[at++];
                score();
                if (at < rolls.length) {
                    Emulator.ints(canvas, "thirdRollPins")[f] = rolls[at++];
                    score();
                }
            }
        }
        // Returns a copy, so later writes to the canvas's array leave it unchanged.
        return Emulator.ints(canvas, "frameScore").clone();
    }

    private static void score() throws Exception {
        Emulator.call(canvas, "computeScores");
        Emulator.call(canvas, "drawScoreBoard", g);
    }

    /** The running totals by the rules of bowling. */
    private static int[] rules(int[] rolls) {
        // A strike adds the next two rolls and advances one place. A spare adds the next roll and
        // advances two. An open frame adds its two rolls. For example, 10, 10, 3, 4 gives 23 and
        // then 40.
        int[] totals = new int[11];
        int at = 0;
        int total = 0;
        for (int f = 0; f < 10; f++) {
            if (rolls[at] == 10) {
                total += 10 + rolls[at + 1] + rolls[at + 2];
                at += 1;
            } else if (rolls[at] + rolls[at + 1] == 10) {
                total += 10 + rolls[at + 2];
                at += 2;
            } else {
                total += rolls[at] + rolls[at + 1];
                at += 2;
            }
            totals[f] = total;
        }
        return totals;
    }

    @Test
    public void gamesWithStrikesSparesAndTenthFrameBonusesMatchTheRules() throws Exception {
        // Strike, strike, then 3 and 4: the second frame is 40, the game 96.
        int[] board = play(new int[] { 10, 10, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4 });
        // 23 for the first frame and 17 for the second make 40, and eight open frames of 7 add 56
        // to reach 96.
        assertEquals(40, board[1]);
        assertEquals(96, board[9]);
        // The fixed seed makes every game repeatable, and each failure message prints the game's
        // rolls.
        Random random = new Random(7650);
        for (int game = 0; game < 2000; game++) {
            int[] rolls = new int[21];
            int n = 0;
            for (int f = 0; f < 10; f++) {
                int first = random.nextInt(11);
                rolls[n++] = first;
                if (f < 9) {
                    if (first < 10) {
                        // A second roll is at most 11 - first - 1, so the frame never goes over 10
                        // pins.
                        rolls[n++] = random.nextInt(11 - first);
                    }
                } else {
                    // In the tenth frame a strike sets up a full rack, so each later roll is
                    // bounded by the one before it only if that roll left pins standing.
                    int second = random.nextInt(first == 10 ? 11 : 11 - first);
                    rolls[n++] = second;
                    if (first == 10) {
                        rolls[n++] = random.nextInt(second == 10 ? 11 : 11 - second);
                    } else if (first + second == 10) {
                        rolls[n++] = random.nextInt(11);
                    }
                }
            }
            // play() decides on the tenth frame's third roll from the array's length, so it gets
            // only the n rolls actually thrown.
            int[] played = Arrays.copyOf(rolls, n);
            int[] expected = rules(rolls);
            board = play(played);
            for (int f = 0; f < 10; f++) {
                assertEquals("game " + Arrays.toString(played) + " frame " + f, expected[f], board[f]);
            }
        }
    }
}
