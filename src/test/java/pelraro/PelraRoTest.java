/*
 * Drives the real canvas from the test thread: each test calls keyPressed, commandAction or tick
 * directly, writes canvas fields to skip to the state it needs, and then checks fields or waits
 * for the tick loop to move on. The midlet and canvas fields are set once by start and shared by
 * every test, so each test puts the canvas into a known state first instead of trusting the one
 * before it. playRound is the common way into a live round, and tests that leave an attack thread
 * running clear its running flag before they end.
 */
package pelraro;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in a headless MicroEmulator with an in-memory record store and presses
 * the phone's keys on the canvas it made current.
 * The tests run by name, so the exit test, which ends the tick loop, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PelraRoTest {
    /**
     * Stays null until the emulator reports a PelraRo as its current MIDlet; the canvas is read
     * from that MIDlet's field.
     */
    static PelraRo midlet;
    static BossCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Headless.main runs on a thread of its own and is polled below rather than waited on;
        // with the system class loader, the emulated PelraRo is the test's own class, so the
        // instanceof check and cast below can match.
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "pelraro.PelraRo"})).start();
        // Polls for up to 100 × 100 ms = 10 s; if no canvas turns up, waitFor fails on the null
        // canvas.
        for (int i = 0; i < 100 && canvas == null; i++) {
            Thread.sleep(100);
            if (MIDletBridge.getCurrentMIDlet() instanceof PelraRo) {
                midlet = (PelraRo) MIDletBridge.getCurrentMIDlet();
                canvas = midlet.canvas;
            }
        }
        waitFor(BossCanvas.STATE_TITLE);
    }

    /** Up to 15 s: a countdown entered after play keeps the stage's slower tick. */
    static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 300 && canvas.state != state; i++) {
            Thread.sleep(50);
        }
        // Asserts after the loop, so a timeout reports the state actually reached.
        assertEquals(state, canvas.state);
    }

    /** The phone makes a displayable current on its own event thread. */
    static void waitForCurrent(Displayable shown) throws InterruptedException {
        // Gives the event thread up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && canvas.display.getCurrent() != shown; i++) {
            Thread.sleep(20);
        }
        assertSame(shown, canvas.display.getCurrent());
    }

    /**
     * Calls keyPressed on the test thread, so a check made right after press sees the key's effect
     * without waiting.
     */
    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
        }
    }

    /**
     * Jumps straight to a menu by writing its fields, with no key presses and no screen change.
     */
    static void toMenu(String[] items, int index) {
        canvas.state = BossCanvas.STATE_MENU;
        canvas.menuItems = items;
        canvas.menuIndex = index;
    }

    /**
     * Two selects from the first main-menu entry reach the name prompt, whose text box the event
     * thread shows later, so the test waits for it; after the name is confirmed, a key starts the
     * round, which the tick loop enters on its own.
     */
    static void playRound() throws InterruptedException {
        toMenu(BossCanvas.mainMenuKeys, 0);
        canvas.doorLevel = 0;
        press(BossCanvas.KEY_SELECT, BossCanvas.KEY_SELECT);
        assertEquals(BossCanvas.STATE_NAME_PROMPT, canvas.state);
        waitForCurrent(canvas.nameBox);
        canvas.nameBox.setString("Bob");
        canvas.commandAction(canvas.okCommand, canvas.nameBox);
        press(Canvas.KEY_NUM5);
        waitFor(BossCanvas.STATE_GAME);
    }

    @Test
    public void startReachesMainMenuOnAKey() throws Exception {
        // The menu fields are set before the title state, so the key pressed on the title lands on
        // a known menu.
        toMenu(BossCanvas.mainMenuKeys, 0);
        canvas.state = BossCanvas.STATE_TITLE;
        press(Canvas.KEY_NUM1);
        assertEquals(BossCanvas.STATE_MENU, canvas.state);
        assertNotNull(canvas.directGraphics);
        assertNotNull(canvas.numpadImages[4]);
    }

    @Test
    public void mainMenuCursorStopsAtEndsAndSelectOpensEntry() {
        toMenu(BossCanvas.mainMenuKeys, 0);
        press(-1);
        assertEquals(0, canvas.menuIndex);
        // Nine presses of -2 from entry 0 stop at 6, the last of the seven entries; four -1
        // presses then reach entry 2.
        for (int i = 0; i < 9; i++) {
            press(-2);
        }
        assertEquals(6, canvas.menuIndex);
        press(-1, -1, -1, -1, BossCanvas.KEY_SELECT);
        assertEquals(BossCanvas.STATE_HIGH_SCORES, canvas.state);
        press(BossCanvas.KEY_SELECT);
        assertEquals(BossCanvas.STATE_MENU, canvas.state);
    }

    @Test
    public void newGameGoesFromBossSelectThroughNameToPlay() throws Exception {
        toMenu(BossCanvas.mainMenuKeys, 0);
        // The first select opens the boss choice, where -2 moves the choice from 0 to 1.
        press(BossCanvas.KEY_SELECT, -2);
        assertEquals(1, canvas.bossChoice);
        press(BossCanvas.KEY_BACK);
        assertEquals(BossCanvas.STATE_MENU, canvas.state);
        press(BossCanvas.KEY_SELECT, -2, BossCanvas.KEY_SELECT);
        assertNotNull(canvas.waitBossImage);
        waitForCurrent(canvas.nameBox);
        // Back on the name box returns to the menu, and the canvas becomes current again on the
        // event thread.
        canvas.commandAction(canvas.backCommand, canvas.nameBox);
        assertEquals(BossCanvas.STATE_MENU, canvas.state);
        waitForCurrent(canvas);
        playRound();
        assertEquals("Bob", canvas.bossName);
        assertEquals(30, canvas.energy);
        assertEquals(700, canvas.tickDelay);
        // Sets damage one short of 10, then lets the tick loop raise it within 40 × 50 ms = 2 s,
        // with energy left at 30.
        canvas.damage = 9;
        for (int i = 0; i < 40 && canvas.damage < 10; i++) {
            Thread.sleep(50);
        }
        assertEquals(10, canvas.damage);
        assertEquals(30, canvas.energy);
        canvas.attackThread.running = false;
    }

    @Test
    public void roundScoresHitsAndMissesAndEndsInResult() throws Exception {
        playRound();
        // Pausing the attack thread keeps targetDoor still while the doors are pressed.
        canvas.attackThread.paused = true;
        int door = canvas.targetDoor;
        // KEY_NUM7 + door - 1 is the target's own key, so door 2 is key 8; a hit takes energy from
        // 30 to 31.
        press(Canvas.KEY_NUM7 + door - 1);
        assertEquals(1, canvas.hits);
        assertEquals(31, canvas.energy);
        // KEY_NUM7 + door % 3 is always another door's key: door 1 → key 8, door 2 → key 9, door 3
        // → key 7. That miss costs 2 energy, 31 → 29, while pound counts neither way at door level
        // 0.
        press(Canvas.KEY_NUM7 + door % 3, Canvas.KEY_POUND);
        assertEquals(1, canvas.misses);
        assertEquals(29, canvas.energy);
        canvas.energy = 0;
        waitFor(BossCanvas.STATE_RESULT);
        Thread.sleep(600);
        assertEquals(2 - 3 + 50 + 64 - canvas.damage + canvas.speed * 15, canvas.score);
        assertEquals(0, canvas.stage);
        // Swaps in a plain red hook image, paints effect 3 onto an offscreen image, puts the real
        // hook back, and checks that the pixel at centerX, 50 rows above the bottom, came out red.
        Image hook = canvas.leftHookImage;
        canvas.leftHookImage = Image.createImage(8, 8);
        Graphics hookGraphics = canvas.leftHookImage.getGraphics();
        hookGraphics.setColor(0xFF0000);
        hookGraphics.fillRect(0, 0, 8, 8);
        Image screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        canvas.pendingEffect = 3;
        canvas.paintEffect(screen.getGraphics());
        canvas.leftHookImage = hook;
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, canvas.centerX, canvas.screenHeight - 50, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void knockoutAtFullEnergyLeadsToResult() throws Exception {
        playRound();
        // Energy 64 leads to the knockout state and then to a result that leaves stage at 2.
        canvas.energy = 64;
        waitFor(BossCanvas.STATE_KNOCKOUT);
        waitFor(BossCanvas.STATE_RESULT);
        Thread.sleep(600);
        assertEquals(2, canvas.stage);
    }

    @Test
    public void pauseMenuResumesTheRound() throws Exception {
        playRound();
        // Select during a round opens the boss menu and pauses the attack thread; selecting its
        // first entry waits for a key, which unpauses it.
        press(BossCanvas.KEY_SELECT);
        assertEquals(BossCanvas.STATE_MENU, canvas.state);
        assertSame(BossCanvas.bossMenuKeys, canvas.menuItems);
        assertTrue(canvas.attackThread.paused);
        press(BossCanvas.KEY_SELECT);
        assertEquals(BossCanvas.STATE_PRESS_ANY_KEY, canvas.state);
        press(Canvas.KEY_NUM1);
        assertFalse(canvas.attackThread.paused);
        waitFor(BossCanvas.STATE_GAME);
        canvas.attackThread.running = false;
    }

    @Test
    public void setupOkKeepsAndBackRestoresDoorsAndSpeed() {
        toMenu(BossCanvas.mainMenuKeys, 1);
        canvas.doorLevel = 0;
        canvas.speed = 0;
        press(BossCanvas.KEY_SELECT, -4, -4, -4, -2, -4, BossCanvas.KEY_BACK);
        assertEquals(2, canvas.doorLevel);
        assertEquals(1, canvas.speed);
        press(BossCanvas.KEY_SELECT, -3, -1, -3, BossCanvas.KEY_SELECT);
        assertEquals(2, canvas.doorLevel);
        assertEquals(1, canvas.speed);
    }

    @Test
    public void highScoreIsInsertedSavedAndReadBack() throws Exception {
        // 350 goes in at index 2 and pushes 100 off the table; a second 100 is not above the
        // lowest score, 200, so the table stays the same.
        canvas.highScores = new int[] {500, 400, 300, 200, 100};
        canvas.score = 350;
        canvas.addHighScore();
        canvas.score = 100;
        canvas.addHighScore();
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, canvas.highScores);
        RecordStore store = RecordStore.openRecordStore(SaveStore.NAME, false);
        byte[] saved = store.getRecord(1);
        // Bytes 10 and 11 of record 1, read as an unsigned big-endian 16-bit value, hold 350.
        assertEquals(350, (saved[10] & 0xFF) << 8 | saved[11] & 0xFF);
        store.closeRecordStore();
        // A new canvas reads the table back from the store, so it must match the one held in
        // memory.
        assertArrayEquals(canvas.highScores, new BossCanvas(canvas.display, midlet).highScores);
    }

    @Test
    public void helpScrollsAndStopsAtItsEnds() {
        toMenu(BossCanvas.mainMenuKeys, 3);
        // -1 at the top leaves the help position at 0; twenty presses of -2 stop at 12.
        press(BossCanvas.KEY_SELECT, -1);
        assertEquals(0, canvas.selection);
        for (int i = 0; i < 20; i++) {
            press(-2);
        }
        assertEquals(12, canvas.selection);
        press(BossCanvas.KEY_SELECT);
        assertEquals(BossCanvas.STATE_MENU, canvas.state);
    }

    @Test
    public void optionsToggleSoundAndVibrator() {
        toMenu(BossCanvas.mainMenuKeys, 4);
        press(BossCanvas.KEY_SELECT);
        assertEquals(BossCanvas.STATE_OPTIONS, canvas.state);
        // Entry 0 toggles sound and, after -2, the next entry toggles the vibrator; the second
        // pass toggles both back.
        canvas.selection = 0;
        press(BossCanvas.KEY_SELECT, -2, BossCanvas.KEY_SELECT);
        assertFalse(canvas.soundOn);
        assertFalse(canvas.vibrateOn);
        press(BossCanvas.KEY_SELECT, -1, BossCanvas.KEY_SELECT, BossCanvas.KEY_BACK);
        assertTrue(canvas.soundOn && canvas.vibrateOn);
        assertEquals(BossCanvas.STATE_MENU, canvas.state);
    }

    @Test
    public void creditsOpenAndReturn() {
        toMenu(BossCanvas.mainMenuKeys, 5);
        press(BossCanvas.KEY_SELECT);
        assertEquals(BossCanvas.STATE_CREDITS, canvas.state);
        press(BossCanvas.KEY_BACK, BossCanvas.KEY_SELECT);
        assertEquals(BossCanvas.STATE_MENU, canvas.state);
    }

    @Test
    public void pausingAndResumingTheMidletFreezesTheRound() throws Exception {
        playRound();
        // Pauses through the emulator's access to the MIDlet, the way the phone would; with the
        // loops paused, zero energy must not end the round within 1.3 s.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(canvas.attackThread.paused);
        int damage = canvas.damage;
        canvas.energy = 0;
        Thread.sleep(1300);
        assertEquals(BossCanvas.STATE_GAME, canvas.state);
        assertEquals(damage, canvas.damage);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor(BossCanvas.STATE_RESULT);
    }

    @Test
    public void verdictsPromoteKeepFireAndEndAtStageSix() throws Exception {
        // Each case is {energy, stage before, stage after}: 48 at stage 3 gives 4, 40 keeps 3, 32
        // drops to 0, and 60 at stage 6 stays at 6.
        int[][] cases = {{48, 3, 4}, {40, 3, 3}, {32, 3, 0}, {60, 6, 6}};
        for (int[] c : cases) {
            canvas.state = BossCanvas.STATE_RESULT;
            canvas.frame = 0;
            canvas.energy = c[0];
            canvas.stage = c[1];
            canvas.tick();
            assertEquals(c[2], canvas.stage);
        }
        // Frame 11 with stage 6 lets a key reach the final pause.
        canvas.frame = 11;
        press(Canvas.KEY_NUM1);
        assertEquals(BossCanvas.STATE_FINAL_PAUSE, canvas.state);
    }

    @Test
    public void doorKeysFollowTheDoorLevel() {
        canvas.state = BossCanvas.STATE_GAME;
        // Star and pound tried against door 4 at each door level: level 0 counts neither, level 1
        // counts one hit, and level 2 counts one hit and one miss.
        canvas.targetDoor = 4;
        for (int level = 0; level < 3; level++) {
            canvas.doorLevel = level;
            canvas.hits = canvas.misses = 0;
            press(Canvas.KEY_STAR, Canvas.KEY_POUND);
            assertEquals(level == 0 ? 0 : 1, canvas.hits);
            assertEquals(level == 2 ? 1 : 0, canvas.misses);
        }
        // Leaves the menu state so the tick loop does not go on playing a round.
        canvas.state = BossCanvas.STATE_MENU;
    }

    @Test
    public void whenExitIsChosenTheMidletIsDestroyed() throws Exception {
        // Entry 6 is Exit; choosing it clears the canvas's running flag, which ends the tick loop.
        toMenu(BossCanvas.mainMenuKeys, 6);
        press(BossCanvas.KEY_SELECT);
        assertFalse(canvas.running);
    }
}
