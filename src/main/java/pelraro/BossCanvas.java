/*
 * Runs the whole game as one full-screen canvas driven by the int field state. A loop thread in
 * run calls tick every tickDelay milliseconds to advance timed screens. keyPressed moves between
 * screens on input and scores punches. paint draws whichever screen state names. A round goes
 * countdown, then game and attack-prep in turns, with a random door opening each cycle. Correct
 * keys raise energy and wrong ones lower it, until energy or damage ends the stage in the result
 * or knockout screen. Scores are kept as a top-five table in record 1 of a SaveStore. loadAssets
 * must finish before the title and menus can be drawn, and loadBossImages before any round.
 */
package pelraro;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class BossCanvas extends FullCanvas implements Runnable, CommandListener { 
    /**
     * Current screen, one of the STATE_* codes; tick, keyPressed and paint all branch on it, so
     * one assignment switches the logic of all three at once.
     */
    int state;
    /**
     * Ticks spent in STATE_COUNTDOWN; paint only draws at 1, 4, 8 and 11, and tick resets it to 0
     * when play starts at 11.
     */
    int countdown;
    /**
     * General tick counter reused by several screens: it blinks the menu and boss cursors, paces
     * the result reveal and the final pause, and is reset to 0 on each screen change that relies
     * on it.
     */
    int frame;
    /**
     * Step of the knockout animation, 0 to 10; tick advances it and switches to the result screen
     * when it reaches 10.
     */
    int winFrame;
    /**
     * Highlighted row on the setup screen: 0 is the door count, 1 is the speed.
     */
    int optionRow;
    /**
     * Shared by the help screen (first visible line) and the options screen (highlighted option),
     * so paintOptions folds it back into 0 or 1.
     */
    int selection;
    int stage;
    int misses;
    int hits;
    /**
     * Reset to 0 when a stage starts; reaching 64 ends the stage, and paintBars draws the red bar
     * as 64 - damage lines.
     */
    int damage;
    /**
     * Starts each stage at 30; +1 per hit, -2 per miss. At 0 the stage is lost, at 64 it ends in a
     * knockout, and 32 and 48 pick the boss sprite and the verdict.
     */
    int energy;
    /**
     * Computed once per result screen in tick, then inserted into highScores.
     */
    int score;
    /**
     * Door count is doorLevel + 3, and the value also picks which matchKeyLayout method judges key
     * presses.
     */
    int doorLevel;        // 0: 1-3, 1: 1-4, 2: 1-5
    /**
     * The open door, numbered from 1; randomInRange(1, doorLevel + 4) gives 1 to doorLevel + 3,
     * matching the doors drawn.
     */
    int targetDoor;
    /**
     * Sprite code set by the matchKeyLayout methods and consumed by paintEffect, which draws it
     * once and resets it to 0: 1 left hook, 2 uppercut, 3 mirrored hook, 4 and 5 defence.
     */
    int pendingEffect;
    /**
     * Set at countdown 11 from stage and speed, and copied into tickDelay each time a door opens.
     */
    int speedDelay;       // actual delay during play
    /**
     * Each step takes 10 ms off speedDelay and adds 15 to the score.
     */
    int speed = 0;        // 0-9
    /**
     * Sleep in milliseconds between ticks; run reads it anew each pass, so a change applies from
     * the next sleep. Menus use 300.
     */
    int tickDelay = 300;
    /**
     * Snapshot taken on entering the setup screen: the select key copies these back over doorLevel
     * and speed, while the back key keeps whatever was adjusted.
     */
    int savedDoorLevel;
    int savedSpeed;
    /**
     * Number of 10-pixel blocks in the boss loading bar; paintBossSelect adds one on every paint
     * while loading.
     */
    int loadProgress;
    /**
     * Chosen boss, 0 or 1; loadBossImages uses it to pick the plain or "_w" image set.
     */
    int bossChoice;
    /**
     * Index into menuItems; paintFrame also uses it to pick the heading image of the submenu
     * opened from it.
     */
    int menuIndex;
    /**
     * Five scores in descending order, loaded in the constructor and written back by
     * saveHighScores.
     */
    int[] highScores = new int[5];
    /**
     * Cleared by stop; run exits after its current sleep.
     */
    boolean running = true;
    
    String bossName = "";
    
    /**
     * Layout assumes a 120 by 120 panel centred on screen.
     */
    int screenWidth;
    int screenHeight;
    int centerX;
    int panelX;
    int panelY;
    
    Display display;
    PelraRo midlet;
    
    SaveStore saveStore;
    TextBox nameBox;
    List menuList;
    
    Random random = new Random();
    
    Command okCommand = new Command("OK", Command.SCREEN, 1);
    Command backCommand = new Command("Back", Command.SCREEN, 3);
    
    /**
     * Created anew at the start of each stage; this class only toggles its running and paused
     * fields to stop or hold it.
     */
    RepaintTimer attackThread;
    /**
     * Created in loadAssets, so every play call depends on assets having loaded; index 0 is the
     * title tune, 1 hit, 2 miss, 3 win, 4 lose, 5 menu move, matching the order the tunes are
     * read.
     */
    SoundManager soundPlayer;
    /**
     * Obtained in paintSplash on the first paint in STATE_INIT; the mirrored hook in paintEffect
     * and the knockout animation takes its own from the Graphics of its paint.
     */
    DirectGraphics directGraphics;
    
    Image titleImage;
    Image waitBossImage;
    Image[] iconImages = new Image[2];
    Image mainImage;
    /**
     * One 5 by 5 tile per door, cut from numpad.png in loadAssets and drawn on closed doors.
     */
    Image[] numpadImages = new Image[5];
    Image uppercutImage;
    Image[] playImages = new Image[5];
    Image defenceImage;
    Image leftImage;
    Image leftHookImage;
    Image gateImage;
    Image gateOpenImage;
    Image[] cursorImages = new Image[2];
    Image spareImage;
    Image spareImage2;
    Image okStrImage;
    Image spareImage3;
    Image unmarkStrImage;
    Image selectStrImage;
    Image backStrImage;
    Image[] menuImages = new Image[8];
    Image markStrImage;
    
    int spareInt1;
    int spareInt2;
    int spareInt3;
    int spareInt4;
    int spareInt5;
    int spareInt6;
    int spareInt7;
    
    boolean soundOn = true;
    boolean vibrateOn = true;
    
    boolean nameEntry;
    boolean loading;
    char nameChar = 0;
    int nameLength;
    
    boolean spareFlag1 = true;
    /**
     * Set while the canvas is hidden; run keeps sleeping but skips tick.
     */
    boolean paused;
    boolean spareFlag2;
    
    /**
     * State codes are not contiguous; only those handled in paint, tick and keyPressed have any
     * effect.
     */
    static final int NONE = -1;
    static final int STATE_INIT = 0;
    static final int STATE_SPLASH = 111;
    static final int STATE_TITLE = 1;
    static final int STATE_MENU = 2;
    static final int STATE_SPEED_DOORS = 3;
    static final int STATE_HIGH_SCORES = 4;
    static final int STATE_RESERVED_6 = 6;
    static final int STATE_NAME_PROMPT = 7;
    static final int STATE_INTRO = 8;
    static final int STATE_HELP = 9;
    static final int STATE_RESERVED_10 = 10;
    static final int STATE_CREDITS = 11;
    static final int STATE_RESERVED_12 = 12;
    static final int STATE_OPTIONS = 13;
    static final int STATE_PRESS_ANY_KEY = 14;
    static final int STATE_ATTACK_PREP = 15;
    static final int STATE_BOSS_SELECT = 16;
    static final int STATE_COUNTDOWN = 21;
    static final int STATE_GAME = 22;
    static final int STATE_FINAL_PAUSE = 23;
    static final int STATE_RESULT = 24;
    static final int STATE_KNOCKOUT = 26;
    
    /**
     * Raw negative key codes of the two soft keys, compared against keyCode directly rather than
     * through game actions.
     */
    static final int KEY_BACK = -6;
    static final int KEY_SELECT = -7;
    
    /**
     * Tick length of the gap between two doors, used while in STATE_ATTACK_PREP.
     */
    static final int DELAY_MEDIUM = 350;
    
    static final int COLOR_DARK = 0x222222;
    static final int COLOR_LIGHT = 0xEEEEEE;
    
    /**
     * Shown six lines at a time in paintHelp; with 18 lines the scroll position ranges 0 to 12.
     */
    static final String[] helpLines = {
        "On opening game you", "will be asked for", "the name of your", 
        "boss. Type it in.", "Then the game", "starts. You punch", 
        "your boss pressing", "keys 7,8,9,* and #.", "Your boss will open", 
        "each doors and the", "doors are sequenced", "from 7 to # by left", 
        "to right featured", "in the bottom of", "the screen. To get", 
        "to the next level", "you need a hit rate", "over 75%."
    };
    
    /**
     * Drawn centred, 18 pixels apart from y 36.
     */
    static String[] creditLines = {
        "Northwind Games", "www.northwind.example", 
        "Bluefield Media", "www.bluefield.example"
    };
    
    /**
     * Order matches selection: 0 toggles soundOn, 1 toggles vibrateOn.
     */
    static final String[] optionNames = {
        "Sound on", "Vibrator on"
    };
    
    /**
     * Menu codes without "a", so the resume entry is missing until a game has been left through
     * the soft key; paintMenu and paintFrame then shift image indices by 1 so that image i still
     * matches letter a + i.
     */
    static final String[] mainMenuKeys = {
        "b", "c", "d", "e", "f", "g", "h"
    };
    
    /**
     * Full code list including "a", which resumes the current round; installed when play is left
     * with the select key.
     */
    static final String[] bossMenuKeys = {
        "a", "b", "c", "d", "e", "f", "g", "h"
    };
    
    /**
     * Always holds one of the two arrays themselves, because paintMenu and paintFrame tell them
     * apart by reference.
     */
    String[] menuItems;
    
    byte[][] soundBuffers = new byte[6][];

    public BossCanvas(Display display, PelraRo midlet) {
        state = STATE_INIT;
        stage = 1;
        
        this.screenWidth = getWidth();
        // Height is fixed at 128 rather than taken from getHeight, and all vertical layout is
        // computed from it.
        this.screenHeight = 128;
        this.centerX = screenWidth >> 1;
        
        // For a 128-pixel-wide screen, panelX = (128 - 120) >> 1 = 4, and panelY is likewise 4.
        this.panelX = (screenWidth - 120) >> 1;
        this.panelY = (screenHeight - 120) >> 1;
        
        this.display = display;
        this.midlet = midlet;
        
        // The boss name is limited to 8 characters.
        nameBox = new TextBox("Input boss's name", "", 8, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.addCommand(backCommand);
        nameBox.setCommandListener(this);
        
        // A fresh start offers only the main menu codes, without resume.
        menuItems = mainMenuKeys;
        
        // Open the store, creating it when it does not exist yet
        try {
            saveStore = new SaveStore(false);
        } catch (Exception e) {
            try {
                saveStore = new SaveStore(true);
            } catch (Exception e2) {
            }
        }
        
        // The first open only makes sure the store exists; it is closed here and reopened below
        // for the read.
        try {
            saveStore.close();
            saveStore = null;
        } catch (Exception e) {
        }
        
        try {
            saveStore = new SaveStore(false);
            // When the store is empty a zero-filled record is added, and the scores keep their
            // default zeros.
            byte[] scores = new byte[12];
            
            if (!saveStore.isEmpty()) {
                byte[] stored = saveStore.getRecord(1);
                
                for (int i = 0; i < highScores.length; i++) {
                    // Big-endian decode of four bytes per score; the masks strip the sign
                    // extension of Java bytes, so bytes 0, 0, 1, 44 give 300. Any exception in
                    // this block is swallowed and leaves the scores decoded so far, with zeros
                    // after them.
                    highScores[i] = ((stored[i * 4 + 0] << 24) & 0xFF000000) 
                                  | ((stored[i * 4 + 1] << 16) & 0x00FF0000) 
                                  | ((stored[i * 4 + 2] << 8)  & 0x0000FF00) 
                                  | ((stored[i * 4 + 3] << 0)  & 0x000000FF);
                }
            } else {
                saveStore.addRecord(scores);
            }
        } catch (Exception e) {
        }
        
        try {
            saveStore.close();
            saveStore = null;
        } catch (Exception e) {
        }
        
        // Start with three doors.
        doorLevel = 0;
    }
    
    /**
     * Only ends the tick loop; the attack timer has its own running flag.
     */
    public void stop() {
        running = false;
    }
    
    /**
     * Both branches act only for the name text box. OK stores the typed name and opens the intro;
     * back clears the name and returns to the menu. Each branch makes the canvas current again.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            if (displayable == nameBox) {
                state = STATE_INTRO;
                bossName = nameBox.getString();
                display.setCurrent(this);
                // The intro screen starts its frame count from 0.
                frame = 0;
                repaint(0, 0, screenWidth, screenHeight);
            }
        } else if (command == backCommand && displayable == nameBox) {
            bossName = "";
            nameBox.setString("");
            state = STATE_MENU;
            display.setCurrent(this);
            repaint(0, 0, screenWidth, screenHeight);
        }
    }
    
    /**
     * The loop body sleeps first and then ticks, so every screen change made in tick waits at
     * least tickDelay before the next one. Exceptions are swallowed so the loop survives them.
     */
    public void run() {
        while (running) {
            try {
                Thread.sleep(tickDelay);
                if (!paused) {
                    tick();
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Pauses both the tick loop and the attack timer while another displayable covers the canvas.
     */
    public void hideNotify() {
        paused = true;
        if (attackThread != null) {
            attackThread.paused = true;
        }
    }
    
    /**
     * Resumes both loops and forces a full redraw, since the screen content may have been lost.
     */
    public void showNotify() {
        paused = false;
        repaint(0, 0, screenWidth, screenHeight);
        if (attackThread != null) {
            attackThread.paused = false;
        }
    }
    
    /**
     * Draws the current state only; no state changes here except through paintEffect, which clears
     * pendingEffect, and paintBossSelect, which advances loadProgress.
     */
    public void paint(Graphics g) {
        switch (state) {
            case STATE_SPLASH:
            case STATE_INIT:
                paintSplash(g);
                break;
            case STATE_TITLE:
                paintTitle(g);
                break;
            case STATE_MENU:
                paintMenu(g);
                break;
            case STATE_OPTIONS:
                paintOptions(g);
                break;
            case STATE_HIGH_SCORES:
                paintHighScores(g);
                break;
            case STATE_HELP:
                paintHelp(g, helpLines);
                break;
            case STATE_CREDITS:
                paintCredits(g);
                break;
            case STATE_SPEED_DOORS:
                paintSetup(g);
                break;
            // Resume prompt: the paused round is drawn with a white box and "Press any key" on
            // top.
            case STATE_PRESS_ANY_KEY:
                paintPlay(g);
                g.setColor(0xFFFFFF);
                g.fillRect(centerX - 40, (screenHeight - 20) >> 1, 80, 20);
                g.setColor(0);
                g.drawRect(centerX - 40, (screenHeight - 20) >> 1, 79, 19);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString("Press any key ", centerX, (screenHeight - 10) >> 1, Graphics.HCENTER | Graphics.TOP);
                break;
            case STATE_INTRO:
                paintIntro(g);
                break;
            case STATE_COUNTDOWN:
                // Only counts 1, 4, 8 and 11 draw anything, matching the counts at which tick
                // repaints: 4 adds the stage banner and 11 adds the energy and damage bars.
                switch (countdown) {
                    case 1:
                        g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(waitBossImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 4:
                        g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(waitBossImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                        
                        g.setColor(0xFFFFFF);
                        g.fillRect(15, 17, screenWidth - 30, 30);
                        g.setColor(0);
                        g.drawRect(14, 16, screenWidth - 29, 31);
                        
                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        g.drawString("Stage " + stage, centerX, 26, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 8:
                        g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(waitBossImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 11:
                        g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(waitBossImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                        paintBars(g);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_GAME:
                paintGame(g);
                break;
            case STATE_FINAL_PAUSE:
                paintFinalPause(g);
                break;
            case STATE_RESULT:
                paintResult(g);
                break;
            case STATE_ATTACK_PREP:
                paintPlay(g);
                break;
            case STATE_BOSS_SELECT:
                paintBossSelect(g);
                break;
            // Knockout animation, one step per tick. The hit sound is played from paint at steps
            // 3, 5 and 7, so it sounds once for each repaint of those steps.
            case STATE_KNOCKOUT:
                g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                switch (winFrame) {
                    case 3:
                        g.drawImage(uppercutImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                        if (soundOn) {
                            soundPlayer.play(1);
                        }
                        break;
                    case 4:
                        g.drawImage(playImages[1], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 5:
                        g.drawImage(leftHookImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                        if (soundOn) {
                            soundPlayer.play(1);
                        }
                        break;
                    case 6:
                    case 8:
                        g.drawImage(leftImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 7:
                        // The flipped left hook stands in for a right hook, drawn through the
                        // platform DirectGraphics because plain Graphics cannot mirror.
                        DirectUtils.getDirectGraphics(g).drawImage(leftHookImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
                        if (soundOn) {
                            soundPlayer.play(1);
                        }
                        break;
                    case 9:
                    case 10:
                        g.drawImage(playImages[0], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 1:
                    case 2:
                        g.drawImage(waitBossImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Judges a key for three doors: returns 1 if it is the key of the open door, 0 if it is
     * another door's key, and -1 if the key is not in use. In both of the first two cases it sets
     * the sprite to show. For example, targetDoor 2 and key 7 set pendingEffect 5 and return 0.
     * Star and pound return -1 and are ignored here.
     */
    private int matchKeyLayout0(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM7:
                if (targetDoor == 1) {
                    pendingEffect = 1;
                    return 1;
                } else {
                    pendingEffect = 5;
                    return 0;
                }
            case Canvas.KEY_NUM8:
                if (targetDoor == 2) {
                    pendingEffect = 2;
                    return 1;
                } else {
                    pendingEffect = 4;
                    return 0;
                }
            case Canvas.KEY_NUM9:
                if (targetDoor == 3) {
                    pendingEffect = 3;
                    return 1;
                } else {
                    pendingEffect = 4;
                    return 0;
                }
            default:
                return -1;
        }
    }
    
    /**
     * Four-door layout: star stands for door 4, the other keys work as in the three-door layout
     * except that a hit on 9 shows the uppercut.
     */
    private int matchKeyLayout1(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_STAR:
                if (targetDoor == 4) {
                    pendingEffect = 3;
                    return 1;
                } else {
                    pendingEffect = 4;
                    return 0;
                }
            case Canvas.KEY_NUM7:
                if (targetDoor == 1) {
                    pendingEffect = 1;
                    return 1;
                } else {
                    pendingEffect = 5;
                    return 0;
                }
            case Canvas.KEY_NUM8:
                if (targetDoor == 2) {
                    pendingEffect = 2;
                    return 1;
                } else {
                    pendingEffect = 4;
                    return 0;
                }
            case Canvas.KEY_NUM9:
                if (targetDoor == 3) {
                    pendingEffect = 2;
                    return 1;
                } else {
                    pendingEffect = 4;
                    return 0;
                }
            default:
                return -1;
        }
    }
    
    /**
     * Five-door layout: pound stands for door 5; every key from 7 to pound maps to one door from
     * left to right.
     */
    private int matchKeyLayout2(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_POUND:
                if (targetDoor == 5) {
                    pendingEffect = 3;
                    return 1;
                } else {
                    pendingEffect = 4;
                    return 0;
                }
            case Canvas.KEY_STAR:
                if (targetDoor == 4) {
                    pendingEffect = 2;
                    return 1;
                } else {
                    pendingEffect = 4;
                    return 0;
                }
            case Canvas.KEY_NUM7:
                if (targetDoor == 1) {
                    pendingEffect = 1;
                    return 1;
                } else {
                    pendingEffect = 5;
                    return 0;
                }
            case Canvas.KEY_NUM8:
                if (targetDoor == 2) {
                    pendingEffect = 2;
                    return 1;
                } else {
                    pendingEffect = 4;
                    return 0;
                }
            case Canvas.KEY_NUM9:
                if (targetDoor == 3) {
                    pendingEffect = 2;
                    return 1;
                } else {
                    pendingEffect = 4;
                    return 0;
                }
            default:
                return -1;
        }
    }
    
    /**
     * Dispatches on doorLevel; any level outside 0 to 2 makes every key return -1, so no punch
     * would count.
     */
    private int matchKey(int keyCode) {
        switch (doorLevel) {
            case 0:
                return matchKeyLayout0(keyCode);
            case 1:
                return matchKeyLayout1(keyCode);
            case 2:
                return matchKeyLayout2(keyCode);
            default:
                return -1;
        }
    }
    
    /**
     * Handles one key according to the current state; it runs on the event thread while tick runs
     * on the loop thread, and both change the same fields.
     */
    public void keyPressed(int keyCode) {
        int gameAction = 0;
        
        // getGameAction throws for codes that are not valid keys; such keys are dropped.
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
            return;
        }
        
        // Direction and fire actions are kept. Any other key falls back to its raw code, and later
        // switches compare that value against UP, DOWN, LEFT and RIGHT (1, 6, 2, 5), which the
        // digit codes 48 to 57 and the negative soft keys never equal.
        switch (gameAction) {
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.FIRE:
                break;
            default:
                gameAction = keyCode;
                break;
        }
        
        switch (state) {
            case STATE_TITLE:
                // Any key leaves the title; the title image reference is dropped to free heap.
                menuIndex = 0;
                state = STATE_MENU;
                titleImage = null;
                break;
                
            case STATE_MENU:
                if (keyCode == KEY_SELECT) {
                    // Menu codes: a resume, b new game, c doors and speed, d high scores, e help,
                    // f options, g credits, h exit.
                    String choice = menuItems[menuIndex];
                    if (choice.equals("a")) {
                        state = STATE_PRESS_ANY_KEY;
                        repaint(0, 0, screenWidth, screenHeight);
                    } else if (choice.equals("b")) {
                        // A new game restarts from stage 1 and opens the boss choice first.
                        stage = 1;
                        nameLength = 0;
                        nameChar = 0;
                        nameEntry = false;
                        state = STATE_BOSS_SELECT;
                        bossChoice = 0;
                        frame = 0;
                    } else if (choice.equals("c")) {
                        state = STATE_SPEED_DOORS;
                        optionRow = 0;
                        // Keep the current values so the select key can copy them back.
                        savedDoorLevel = doorLevel;
                        savedSpeed = speed;
                        repaint(0, 0, screenWidth, screenHeight);
                    } else if (choice.equals("d")) {
                        state = STATE_HIGH_SCORES;
                        repaint(0, 0, screenWidth, screenHeight);
                    } else if (choice.equals("e")) {
                        state = STATE_HELP;
                        selection = 0;
                        repaint(0, 0, screenWidth, screenHeight);
                    } else if (choice.equals("f")) {
                        state = STATE_OPTIONS;
                        repaint(0, 0, screenWidth, screenHeight);
                    } else if (choice.equals("g")) {
                        state = STATE_CREDITS;
                        repaint(0, 0, screenWidth, screenHeight);
                    } else if (choice.equals("h")) {
                        midlet.destroyApp(true);
                    }
                } else {
                    switch (gameAction) {
                        case Canvas.UP:
                            // The cursor stops at both ends, and the menu sound plays only when it
                            // actually moves.
                            if (menuIndex > 0) {
                                menuIndex--;
                                if (soundOn) {
                                    soundPlayer.play(5);
                                }
                            }
                            break;
                        case Canvas.DOWN:
                            if (menuIndex < menuItems.length - 1) {
                                menuIndex++;
                                if (soundOn) {
                                    soundPlayer.play(5);
                                }
                            }
                            break;
                    }
                }
                break;
                
            case STATE_SPEED_DOORS:
                if (keyCode == KEY_SELECT) {
                    // Select copies back the values saved on entry, while back below leaves the
                    // adjusted doorLevel and speed in place.
                    doorLevel = savedDoorLevel;
                    speed = savedSpeed;
                    state = STATE_MENU;
                    repaint(0, 0, screenWidth, screenHeight);
                } else if (keyCode == KEY_BACK) {
                    state = STATE_MENU;
                    repaint(0, 0, screenWidth, screenHeight);
                } else {
                    switch (gameAction) {
                        case Canvas.LEFT:
                            if (optionRow == 0) {
                                // Values are clamped: doorLevel 0 to 2, speed 0 to 9.
                                if (doorLevel > 0) doorLevel--;
                            } else if (optionRow == 1) {
                                if (speed > 0) speed--;
                            }
                            repaint(0, 0, screenWidth, screenHeight);
                            break;
                        case Canvas.RIGHT:
                            if (optionRow == 0) {
                                if (doorLevel < 2) doorLevel++;
                            } else if (optionRow == 1) {
                                if (speed < 9) speed++;
                            }
                            repaint(0, 0, screenWidth, screenHeight);
                            break;
                        case Canvas.UP:
                            if (optionRow > 0) optionRow--;
                            repaint(0, 0, screenWidth, screenHeight);
                            break;
                        case Canvas.DOWN:
                            if (optionRow < 1) optionRow++;
                            repaint(0, 0, screenWidth, screenHeight);
                            break;
                    }
                }
                break;
                
            case STATE_HIGH_SCORES:
            case STATE_CREDITS:
                // These two screens have no scrolling and close only on the select key.
                if (keyCode == KEY_SELECT) {
                    state = STATE_MENU;
                    repaint(0, 0, screenWidth, screenHeight);
                }
                break;
                
            case STATE_HELP:
                if (keyCode == KEY_SELECT) {
                    state = STATE_MENU;
                    repaint(0, 0, screenWidth, screenHeight);
                } else {
                    switch (gameAction) {
                        case Canvas.UP:
                            if (selection > 0) selection--;
                            repaint(0, 0, screenWidth, screenHeight);
                            break;
                        case Canvas.DOWN:
                            // The last start line is length - 6, so the six drawn lines stay
                            // inside the array: 18 lines allow at most 12.
                            if (selection < helpLines.length - 6) selection++;
                            repaint(0, 0, screenWidth, screenHeight);
                            break;
                    }
                }
                break;
                
            case STATE_OPTIONS:
                if (keyCode == KEY_BACK) {
                    state = STATE_MENU;
                    repaint(0, 0, screenWidth, screenHeight);
                } else if (keyCode == KEY_SELECT) {
                    // Select flips whichever option is highlighted.
                    switch (selection) {
                        case 0:
                            soundOn = !soundOn;
                            repaint(0, 0, screenWidth, screenHeight);
                            break;
                        case 1:
                            vibrateOn = !vibrateOn;
                            repaint(0, 0, screenWidth, screenHeight);
                            break;
                    }
                } else {
                    switch (gameAction) {
                        case Canvas.UP:
                            if (selection > 0) selection--;
                            repaint(0, 0, screenWidth, screenHeight);
                            break;
                        case Canvas.DOWN:
                            if (selection < optionNames.length - 1) selection++;
                            repaint(0, 0, screenWidth, screenHeight);
                            break;
                    }
                }
                break;
                
            case STATE_INTRO:
                // Any key starts the stage countdown.
                state = STATE_COUNTDOWN;
                break;
                
            case STATE_PRESS_ANY_KEY:
                // The attack timer only exists after a stage has started, so its liveness is
                // checked before resuming it.
                if (attackThread != null && attackThread.isAlive()) {
                    attackThread.paused = false;
                }
                // The next tick in attack prep picks a door and switches back to play.
                state = STATE_ATTACK_PREP;
                break;
                
            case STATE_ATTACK_PREP:
                if (keyCode == KEY_SELECT) {
                    // Leaving mid-round pauses the timer instead of stopping it, so "a" in the
                    // boss menu can resume the same round.
                    if (attackThread != null && attackThread.isAlive()) {
                        attackThread.paused = true;
                    }
                    state = STATE_MENU;
                    menuIndex = 0;
                    menuItems = bossMenuKeys;
                    tickDelay = 300;
                    repaint(0, 0, screenWidth, screenHeight);
                }
                break;
                
            case STATE_BOSS_SELECT:
                if (keyCode == KEY_SELECT) {
                    // Boss images load here on the event thread, before the name box is shown;
                    // loadBossImages sets loading so paintBossSelect draws the progress bar
                    // meanwhile.
                    loadBossImages();
                    state = STATE_NAME_PROMPT;
                    bossName = "";
                    removeCommand(backCommand);
                    nameBox.setString("");
                    display.setCurrent(nameBox);
                    // Loading is finished; the counters are reset so the next load starts with an
                    // empty bar.
                    loading = false;
                    loadProgress = 0;
                } else if (keyCode == KEY_BACK) {
                    state = STATE_MENU;
                    repaint(0, 0, screenWidth, screenHeight);
                } else {
                    switch (gameAction) {
                        case Canvas.UP:
                        case Canvas.DOWN:
                            // Toggle between two indices (0 and 1) using & 1
                            bossChoice = (bossChoice + 1) & 1;
                            break;
                    }
                }
                break;
                
            case STATE_GAME:
                if (keyCode == KEY_SELECT) {
                    if (attackThread != null && attackThread.isAlive()) {
                        attackThread.paused = true;
                    }
                    state = STATE_MENU;
                    menuIndex = 0;
                    menuItems = bossMenuKeys;
                    tickDelay = 300;
                    repaint(0, 0, screenWidth, screenHeight);
                } else {
                    // Only the five punch keys count. A hit adds 1 energy and a miss takes 2, so
                    // more than a third of presses must hit for energy to grow; -1 results are
                    // ignored.
                    switch (keyCode) {
                        case Canvas.KEY_STAR:
                        case Canvas.KEY_NUM7:
                        case Canvas.KEY_NUM8:
                        case Canvas.KEY_NUM9:
                        case Canvas.KEY_POUND:
                            int matchResult = matchKey(keyCode);
                            if (matchResult == 1) {
                                hits++;
                                energy++;
                                if (soundOn) {
                                    soundPlayer.play(1);
                                }
                                if (vibrateOn) {
                                    vibrate(100);
                                }
                            } else if (matchResult == 0) {
                                energy -= 2;
                                misses++;
                                if (soundOn) {
                                    soundPlayer.play(2);
                                }
                            }
                            break;
                    }
                }
                break;
                
            case STATE_FINAL_PAUSE:
                // Keys are ignored until five ticks of the final pause have passed. Afterwards the
                // main menu without resume is shown, since the game is over.
                if (frame > 4) {
                    spareInt2 = 0;
                    frame = 0;
                    menuIndex = 0;
                    menuItems = mainMenuKeys;
                    state = STATE_MENU;
                    repaint(0, 0, screenWidth, screenHeight);
                }
                break;
                
            case STATE_RESULT:
                // Keys are ignored until the stats have had time to appear. Stage is already
                // updated by tick: a firing (energy 32 or less) returns to the main menu, stage 6
                // leads to the final pause, and anything else starts the next countdown.
                if (frame > 10) {
                    menuIndex = 0;
                    frame = 0;
                    countdown = 0;
                    tickDelay = 300;
                    if (stage < 6) {
                        if (energy <= 32) {
                            menuItems = mainMenuKeys;
                            state = STATE_MENU;
                        } else {
                            state = STATE_COUNTDOWN;
                        }
                    } else {
                        state = STATE_FINAL_PAUSE;
                    }
                }
                break;
        }
    }
    
    /**
     * Draws the options panel with a filled check box for each enabled option. The right soft
     * label reads unmark or mark depending on whether the highlighted option is on. The heading
     * image adds the main-menu offset as paintFrame does, so it is menu5 from either menu.
     */
    void paintOptions(Graphics g) {
        int menuOffset = menuItems == mainMenuKeys ? 1 : 0;
        
        g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(COLOR_DARK);
        g.fillRect(panelX, panelY, 120, 120);
        
        if (state != STATE_INTRO && state != STATE_BOSS_SELECT) {
            g.drawImage(menuImages[menuIndex + menuOffset], screenWidth >> 1, panelY + 2, Graphics.TOP | Graphics.HCENTER);
        }
        
        g.setColor(COLOR_LIGHT);
        g.drawRect(panelX, panelY, 119, 119);
        
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        
        // Keep the highlighted row on one of the two options
        if (selection != 0 && selection != 1) {
            // selection is shared with the help screen, where it can reach 12: for instance 7 % 2
            // = 1 highlights the vibrator row.
            selection %= 2;
        }
        // The highlight bar sits behind the highlighted text, 30 pixels per row from y 43; that
        // text is drawn dark on it.
        g.fillRect(panelX + 40, 43 + selection * 30, 67, font.getHeight() + 3);
        
        for (int i = 0; i < optionNames.length; i++) {
            if (i == selection) {
                g.setColor(COLOR_DARK);
            } else {
                g.setColor(COLOR_LIGHT);
            }
            g.drawString(optionNames[i], centerX - 13, 45 + i * 30, Graphics.TOP | Graphics.LEFT);
        }
        
        g.setColor(COLOR_LIGHT);
        for (int i = 0; i < optionNames.length; i++) {
            g.drawRect(panelX + 15, 43 + i * 30, 11, 11);
        }
        
        if (soundOn) {
            g.fillRect(panelX + 17, 45, 8, 8);
            if (selection == 0) {
                g.drawImage(unmarkStrImage, panelX + 118, panelY + 118, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else if (selection == 0) {
            g.drawImage(markStrImage, panelX + 118, panelY + 118, Graphics.BOTTOM | Graphics.RIGHT);
        }
        
        if (vibrateOn) {
            g.fillRect(panelX + 17, 75, 8, 8);
            if (selection == 1) {
                g.drawImage(unmarkStrImage, panelX + 118, panelY + 118, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else if (selection == 1) {
            g.drawImage(markStrImage, panelX + 118, panelY + 118, Graphics.BOTTOM | Graphics.RIGHT);
        }
        
        g.drawImage(okStrImage, panelX + 2, panelY + 118, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    /**
     * Draws one of two modes. While not loading it shows both boss icons with a blinking cursor
     * beside the chosen one. While loading it shows a progress bar that grows by one block on each
     * paint. loadBossImages issues ten painted repaints, so a full load yields ten 10-pixel
     * blocks, filling the 100-pixel inside of the frame.
     */
    void paintBossSelect(Graphics g) {
        if (!loading) {
            paintFrame(g);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(COLOR_LIGHT);
            g.drawString("Select the boss", centerX, panelY + 1, Graphics.HCENTER | Graphics.TOP);
            
            for (int i = 0; i < iconImages.length; i++) {
                g.drawImage(iconImages[i], centerX, panelY + 30 + i * 50, Graphics.HCENTER | Graphics.TOP);
            }
            
            // The cursor alternates images each tick (frame & 1), and bossChoice moves it 50 pixels
            // to the second icon.
            g.drawImage(cursorImages[frame & 1], panelX + 10, panelY + 40 + bossChoice * 50, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x0000FF);
            g.drawRect(panelX + 9, panelY + 100, 101, 11);
            
            loadProgress++;
            for (int i = 0; i < loadProgress; i++) {
                // Each block is 4 steps less red than the one before it.
                g.setColor(0xFF - (i << 2), 0x21, 0x21);
                g.fillRect(panelX + 10 + i * 10, panelY + 101, 10, 10);
            }
        }
    }
    
    /**
     * Shows two bars inside the 80-pixel white boxes. The door bar is 26 * (doorLevel + 1) - 2
     * pixels, so 24, 50 or 76. The speed bar is 8 * (speed + 1) - 2 pixels, so 6 at speed 0 and 78
     * at speed 9. The cursor marks the row that optionRow selects.
     */
    void paintSetup(Graphics g) {
        paintFrame(g);
        
        int doorStep, barY, fillWidth;
        
        barY = ((screenHeight >> 2) + 4);
        doorStep = 26;
        g.setColor(0xFFFFFF);
        g.fillRect(panelX + 20, barY, 80, 16);
        
        fillWidth = doorStep * (doorLevel + 1) - 2;
        for (int i = 0; i < fillWidth; i++) {
            // The green channel rises by 2 per column, giving a colour ramp across the bar.
            g.setColor(0xAA, i > 127 ? 0xFF : i << 1, 0xAA);
            g.drawLine(panelX + 21 + i, barY + 2, panelX + 21 + i, barY + 13);
        }
        
        if (optionRow == 0) {
            g.drawImage(cursorImages[0], panelX + 3, barY, Graphics.TOP | Graphics.LEFT);
        }
        
        g.setColor(COLOR_LIGHT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Values are shown counted from 1, out of 3 door settings and 10 speeds.
        g.drawString("Doors " + (doorLevel + 1) + "/3", panelX + 6, barY + 22, Graphics.TOP | Graphics.LEFT);
        
        barY = ((screenHeight >> 2) * 3) - 20;
        int speedStep = 8;
        g.setColor(0xFFFFFF);
        g.fillRect(panelX + 20, barY, 80, 16);
        
        fillWidth = speedStep * (speed + 1) - 2;
        for (int i = 0; i < fillWidth; i++) {
            g.setColor(0xAA, 0xAA, i > 127 ? 0xFF : i << 1);
            g.drawLine(panelX + 21 + i, barY + 2, panelX + 21 + i, barY + 13);
        }
        
        g.setColor(COLOR_LIGHT);
        g.drawString("Speed " + (speed + 1) + "/10", panelX + 6, barY + 22, Graphics.TOP | Graphics.LEFT);
        
        if (optionRow == 1) {
            g.drawImage(cursorImages[0], panelX + 3, barY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    void paintCredits(Graphics g) {
        paintFrame(g);
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(COLOR_LIGHT);
        
        for (int i = 0; i < creditLines.length; i++) {
            g.drawString(creditLines[i], (screenWidth >> 1), 36 + i * 18, Graphics.HCENTER | Graphics.TOP);
        }
    }
    
    /**
     * Draws six lines starting at selection, 14 pixels apart, with a scroll thumb on the right.
     * The thumb height is 100 / (lines - 5): 100 / 13 = 7 pixels for 18 lines. At the last
     * position the thumb is pinned to the bottom of the track. The array needs at least six lines
     * for the loop to stay in range.
     */
    void paintHelp(Graphics g, String[] lines) {
        paintFrame(g);
        
        g.setColor(COLOR_LIGHT);
        g.drawLine(panelX + 115, panelY + 15, panelX + 115, panelY + 107);
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        for (int i = selection; i < (selection + 6); i++) {
            g.drawString(lines[i], panelX + 5, panelY + 22 + (i - selection) * 14, Graphics.TOP | Graphics.LEFT);
        }
        
        int scrollHeight = 100 / (lines.length - 5);
        
        if (selection < lines.length - 6) {
            g.fillRect(panelX + 114, panelY + 16 + (selection * scrollHeight), 3, scrollHeight);
        } else {
            g.fillRect(panelX + 114, panelY + 107 - scrollHeight, 3, scrollHeight);
        }
    }
    
    /**
     * Advances the timed states; called from run on the loop thread every tickDelay milliseconds
     * unless paused.
     */
    public void tick() {
        switch (state) {
            // Blocks the loop thread for 2.5 seconds on the logos, then shows the splash and loads
            // every asset. loadAssets itself switches to STATE_TITLE once all resources are
            // loaded.
            case STATE_INIT:
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                }
                state = STATE_SPLASH;
                repaint(0, 0, screenWidth, screenHeight);
                
                try {
                    Thread.sleep(500);
                    loadAssets();
                } catch (Exception e) {
                }
                
                tickDelay = 300;
                countdown = 0;
                frame = 0;
                repaint(0, 0, screenWidth, screenHeight);
                break;
                
            case STATE_MENU:
                repaint(0, 0, screenWidth, screenHeight);
                frame++;
                break;
                
            case STATE_BOSS_SELECT:
                if (!loading) {
                    repaint(0, 0, screenWidth, screenHeight);
                }
                frame++;
                break;
                
            // Ends the closed-door gap: opens a new random door, restores the play tick length and
            // flushes the repaint so the door is visible before the next sleep.
            case STATE_ATTACK_PREP:
                targetDoor = randomInRange(1, doorLevel + 4);
                tickDelay = speedDelay;
                state = STATE_GAME;
                repaint(0, 0, screenWidth, screenHeight);
                serviceRepaints();
                break;
                
            // The countdown lasts 11 ticks of 300 ms, about 3.3 seconds, with screens at counts 1,
            // 4, 8 and 11.
            case STATE_COUNTDOWN:
                countdown++;
                if (countdown == 1) {
                    repaint(0, 0, screenWidth, screenHeight);
                } else if (countdown == 4) {
                    repaint(0, 0, screenWidth, screenHeight);
                } else if (countdown == 8) {
                    repaint(0, 0, screenWidth, screenHeight);
                } else if (countdown == 11) {
                    // Difficulty scaling by stage (1-5)
                    if (stage == 5) {
                        // Example: stage 3 at speed 4 gives 600 - 40 = 560 ms per open door.
                        // Stages outside 1 to 5 leave speedDelay as it was.
                        speedDelay = 500 - (speed * 10);
                    } else if (stage == 4) {
                        speedDelay = 550 - (speed * 10);
                    } else if (stage == 3) {
                        speedDelay = 600 - (speed * 10);
                    } else if (stage == 2) {
                        speedDelay = 650 - (speed * 10);
                    } else if (stage == 1) {
                        speedDelay = 700 - (speed * 10);
                    }
                    
                    // Per-stage counters are reset before play starts; energy 30 sits just under
                    // the 32 needed to avoid being fired.
                    energy = 30;
                    hits = 0;
                    frame = 0;
                    misses = 0;
                    repaint(0, 0, screenWidth, screenHeight);
                    state = STATE_GAME;
                    countdown = 0;
                    damage = 0;
                    tickDelay = speedDelay;
                    targetDoor = randomInRange(1, doorLevel + 4);
                    
                    // Any earlier attack timer is told to stop before a new one is started, so
                    // only one runs per stage.
                    if (attackThread != null && attackThread.isAlive()) {
                        attackThread.running = false;
                    }
                    
                    attackThread = new RepaintTimer(this);
                    attackThread.start();
                }
                break;
                
            // Checks the end conditions in order: no energy loses the stage, full energy gives a
            // knockout, and full damage also ends the stage. Otherwise the door closes for 350 ms
            // in attack prep, so each door stays open speedDelay ms and punches count only then.
            case STATE_GAME:
                if (energy <= 0) {
                    tickDelay = 300;
                    pendingEffect = 0;
                    energy = 0;
                    state = STATE_RESULT;
                    frame = 0;
                    attackThread.running = false;
                    repaint(0, 0, screenWidth, screenHeight);
                    return;
                }
                
                if (energy >= 64) {
                    tickDelay = 300;
                    pendingEffect = 0;
                    winFrame = 0;
                    // No repaint here; the knockout tick repaints from step 1 onward.
                    state = STATE_KNOCKOUT;
                    attackThread.running = false;
                    return;
                }
                
                if (damage >= 64) {
                    attackThread.running = false;
                    pendingEffect = 0;
                    frame = 0;
                    state = STATE_RESULT;
                    tickDelay = 300;
                    repaint(0, 0, screenWidth, screenHeight);
                    return;
                }
                
                tickDelay = DELAY_MEDIUM;
                state = STATE_ATTACK_PREP;
                repaint(0, 0, screenWidth, screenHeight);
                break;
                
            case STATE_FINAL_PAUSE:
                frame++;
                if (frame < 11) {
                    repaint(0, 0, screenWidth, screenHeight);
                }
                break;
                
            case STATE_RESULT:
                try {
                    // Score and stage change happen only on the first result tick. Example: hits
                    // 40, misses 3, stage 2, doorLevel 1, damage 10, speed 4 give 80 - 9 + 100 +
                    // 100 + 54 + 60 = 385.
                    if (frame == 0) {
                        // Final score: hits*2, misses*-3, plus bonuses
                        score = (hits * 2) - (misses * 3) + (stage * 50) + (doorLevel * 100) + (64 - damage) + (speed * 15);
                        
                        // Save to high scores table
                        addHighScore();
                        
                        // Handle Promotion/Demotion logic
                        if (energy <= 32) {
                            stage = 0; // Fired!
                        } else if (energy >= 48) {
                            if (stage < 6) {
                                stage++;
                            }
                        }
                    }
                    
                    // frame then paces the staged reveal in paintResult and the key delay in
                    // keyPressed.
                    frame++;
                    repaint(0, 0, screenWidth, screenHeight);
                    serviceRepaints();
                } catch (Exception e) {
                }
                break;
                
            // Step 0 is silent; steps 1 to 9 each repaint, and step 10 moves to the result screen
            // with frame reset so the score is computed.
            case STATE_KNOCKOUT:
                if (winFrame > 0 && winFrame < 10) {
                    repaint(0, 0, screenWidth, screenHeight);
                } else if (winFrame == 10) {
                    state = STATE_RESULT;
                    tickDelay = 300;
                    frame = 0;
                    repaint(0, 0, screenWidth, screenHeight);
                    return;
                }
                winFrame++;
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Final-pause animation, two ticks per image: frames 2 and 3 use playImages[2], 4 and 5 use
     * [1], 6 and 7 use [0], and 8 on use [4]. At frame 10 the clear image is loaded and drawn over
     * it; tick stops repainting after frame 10.
     */
    void paintFinalPause(Graphics g) {
        g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        if (frame > 1 && frame < 4) {
            g.drawImage(playImages[2], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (frame > 3 && frame < 6) {
            g.drawImage(playImages[1], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (frame > 5 && frame < 8) {
            g.drawImage(playImages[0], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (frame > 7) {
            g.drawImage(playImages[4], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        if (frame == 10) {
            try {
                g.drawImage(Image.createImage("/clear.png"), centerX, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {
            }
        }
    }
    
    // Reads the first bytes of a bundled resource
    public byte[] readResource(String path, int bytesToRead) {
        // A single read may return fewer bytes than asked for, leaving the rest zero. If the
        // resource cannot be read, the exception is swallowed and the zero-filled buffer is
        // returned once allocated.
        byte[] result = null;
        try {
            InputStream is = getClass().getResourceAsStream("/" + path);
            result = new byte[bytesToRead];
            is.read(result, 0, bytesToRead);
            is.close();
        } catch (Exception e) {}
        return result;
    }
    
    /**
     * Loads the tunes into soundPlayer, then every image shared by all screens. It sets
     * STATE_TITLE only on reaching the end, after every image has loaded.
     */
    void loadAssets() throws Exception {
        byte[][] audioRawData = new byte[6][];
        
        // Each tune is read with its fixed length
        audioRawData[0] = readResource("intro.ott", 35);
        audioRawData[1] = readResource("hit.ott", 22);
        
        repaint(38, 170, 102, 12);
        serviceRepaints();
        
        audioRawData[2] = readResource("miss.ott", 17);
        audioRawData[3] = readResource("win.ott", 33);
        audioRawData[4] = readResource("lose.ott", 35);
        audioRawData[5] = readResource("menu.ott", 14);
        
        soundPlayer = new SoundManager(audioRawData);
        repaint(38, 170, 102, 12);
        serviceRepaints();
        
        markStrImage = Image.createImage("/markstr.png");
        unmarkStrImage = Image.createImage("/unmarkstr.png");
        selectStrImage = Image.createImage("/selectstr.png");
        okStrImage = Image.createImage("/okstr.png");
        backStrImage = Image.createImage("/backstr.png");
        
        mainImage = Image.createImage("/main.png");
        playImages[2] = Image.createImage("/playimg2_2.png");
        
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = Image.createImage("/menu" + i + ".png");
        }
        
        for (int i = 0; i < cursorImages.length; i++) {
            cursorImages[i] = Image.createImage("/cursor" + i + ".png");
        }
        
        titleImage = Image.createImage("/title.png");
        gateImage = Image.createImage("/gate.png");
        gateOpenImage = Image.createImage("/gateopen.png");
        
        for (int i = 0; i < iconImages.length; i++) {
            iconImages[i] = Image.createImage("/icon" + i + ".png");
        }
        
        // numpad.png is a vertical strip of 5 by 5 tiles; drawing it at y = -5 * i into a 5 by 5
        // mutable image keeps only tile i, so tile 2 comes from rows 10 to 14.
        Image numpadImg = Image.createImage("/numpad.png");
        for (int i = 0; i < numpadImages.length; i++) {
            numpadImages[i] = Image.createImage(5, 5);
            numpadImages[i].getGraphics().drawImage(numpadImg, 0, -5 * i, Graphics.TOP | Graphics.LEFT);
        }
        
        state = STATE_TITLE;
    }
    
    /**
     * Loads the sprite set of the chosen boss: bossChoice 1 adds "_w" to every file name. Old
     * sprites are dropped and garbage-collected first so both sets never need heap at once. Each
     * step repaints the progress bar, and an exception stops loading, leaving later sprites null.
     */
    void loadBossImages() {
        String suffix = "";
        if (bossChoice == 1) {
            suffix = "_w";
        }
        
        defenceImage = null;
        leftImage = null;
        leftHookImage = null;
        
        for (int i = 0; i < playImages.length; i++) {
            playImages[i] = null;
        }
        uppercutImage = null;
        waitBossImage = null;
        System.gc();
        
        loading = true;
        
        try {
            defenceImage = Image.createImage("/defence" + suffix + ".png");
            repaint(panelX + 9, panelY + 100, 102, 12);
            serviceRepaints();
            
            leftImage = Image.createImage("/left" + suffix + ".png");
            repaint(panelX + 9, panelY + 100, 102, 12);
            serviceRepaints();
            
            leftHookImage = Image.createImage("/lefthook" + suffix + ".png");
            repaint(panelX + 9, panelY + 100, 102, 12);
            serviceRepaints();
            
            for (int i = 0; i < playImages.length; i++) {
                playImages[i] = Image.createImage("/playimg2_" + i + suffix + ".png");
                repaint(panelX + 9, panelY + 100, 102, 12);
                serviceRepaints();
            }
            
            repaint(panelX + 9, panelY + 100, 102, 12);
            serviceRepaints();
            
            uppercutImage = Image.createImage("/uppercut" + suffix + ".png");
            waitBossImage = Image.createImage("/waitboss" + suffix + ".png");
            
            repaint(panelX + 9, panelY + 100, 102, 12);
            serviceRepaints();
        } catch (Exception e) {
        }
    }
    
    /**
     * Draws one of two splash screens. The first paint in STATE_INIT also captures a
     * DirectGraphics wrapper; mirrored sprites take a fresh one from the Graphics they draw on,
     * since this one is only valid during that paint. Splash images are created on each paint
     * and not kept.
     */
    void paintSplash(Graphics g) {
        if (state == STATE_INIT) {
            directGraphics = DirectUtils.getDirectGraphics(g);
            
            try {
                g.drawImage(Image.createImage("/logos.png"), screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            } catch (Exception e) {
            }
        } else {
            try {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(Image.createImage("/tsunami.png"), screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            } catch (Exception e) {
            }
        }
        
        System.gc();
    }
    
    /**
     * The title tune is requested on every paint of the title, not once.
     */
    void paintTitle(Graphics g) {
        soundPlayer.play(0);
        
        g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(playImages[2], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(titleImage, centerX, 5, Graphics.TOP | Graphics.HCENTER);
        
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFF3300);
        g.drawString("Press any key", screenWidth >> 1, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }
    
    /**
     * Background shared by the submenu screens: scene, dark panel, heading image and soft-key
     * labels. Calling repaint() from inside paint schedules another full redraw, so these screens
     * keep redrawing while shown.
     */
    void paintFrame(Graphics g) {
        // The main menu lacks code "a", so its entries sit one image further along: main-menu
        // index 2 ("d") uses menuImages[3].
        int menuOffset = menuItems == mainMenuKeys ? 1 : 0;
        
        g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        repaint();
        
        g.setColor(COLOR_DARK);
        g.fillRect(panelX, panelY, 120, 120);
        
        if (state != STATE_INTRO && state != STATE_BOSS_SELECT) {
            g.drawImage(menuImages[menuIndex + menuOffset], (screenWidth >> 1), panelY + 4, Graphics.TOP | Graphics.HCENTER);
        }
        
        g.setColor(COLOR_LIGHT);
        g.drawRect(panelX + 1, panelY + 1, 118, 118);
        
        // Soft labels differ by screen: setup shows OK on the left, boss choice shows select on
        // the right and back on the left, and the other screens show back on the right.
        if (state == STATE_SPEED_DOORS) {
            g.drawImage(okStrImage, panelX + 2, panelY + 118, Graphics.BOTTOM | Graphics.LEFT);
        } else if (state == STATE_BOSS_SELECT) {
            g.drawImage(selectStrImage, panelX + 118, panelY + 118, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(backStrImage, panelX + 2, panelY + 118, Graphics.BOTTOM | Graphics.LEFT);
        }
        
        if (state != STATE_INTRO && state != STATE_BOSS_SELECT) {
            g.drawImage(backStrImage, panelX + 118, panelY + 118, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    
    /**
     * Items are drawn 15 pixels apart; the shorter main menu starts 7 pixels lower. The cursor
     * image changes every two ticks ((frame & 2) >> 1 gives 0, 0, 1, 1, ...) and is centred on the
     * row of menuIndex.
     */
    void paintMenu(Graphics g) {
        int menuOffset = menuItems == mainMenuKeys ? 1 : 0;
        
        g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        for (int i = 0; i < menuItems.length; i++) {
            g.drawImage(menuImages[i + menuOffset], (screenWidth >> 1), i * 15 + (4 + 7 * menuOffset), Graphics.TOP | Graphics.HCENTER);
        }
        
        g.drawImage(cursorImages[(frame & 2) >> 1], panelX + 1, (menuIndex * 15 + (10 + 7 * menuOffset)), Graphics.LEFT | Graphics.VCENTER);
        g.drawImage(selectStrImage, screenWidth - 2, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    void paintHighScores(Graphics g) {
        paintFrame(g);
        
        g.setColor(COLOR_LIGHT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        for (int i = 0; i < highScores.length; i++) {
            g.drawString((i + 1) + ". " + highScores[i] + " damages.", panelX + 7, panelY + 30 + i * 15, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * The boss sprite reflects energy: under 32 the waiting pose, 32 to 47 playImages[1], 48 or
     * more playImages[0].
     */
    void paintGame(Graphics g) {
        g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        paintDoors(g, doorLevel, targetDoor);
        paintBars(g);
        
        if (energy < 32) {
            g.drawImage(waitBossImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (energy < 48) {
            g.drawImage(playImages[1], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            g.drawImage(playImages[0], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
    
    /**
     * Used during attack prep and the resume prompt; all doors are drawn closed there, because
     * paintDoors opens one only in STATE_GAME.
     */
    void paintPlay(Graphics g) {
        g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        paintDoors(g, doorLevel, targetDoor);
        paintBars(g);
        paintEffect(g);
    }
    
    /**
     * The blue energy bar grows upward from y = height - 35, one line per point: 30 energy on a
     * 128-pixel screen fills y 64 to 93. The red bar draws lines from damage to 63 below y =
     * height - 99, so it shrinks from the top as damage rises. Each line darkens by one step.
     */
    void paintBars(Graphics g) {
        int baseYBlue = screenHeight - 35;
        for (int i = 0; i < energy; i++) {
            g.setColor(0x00, 0x00, 0xFF - i);
            g.drawLine(panelX + 115, baseYBlue - i, panelX + 117, baseYBlue - i);
        }
        
        int baseYRed = screenHeight - 99;
        for (int i = damage; i < 64; i++) {
            g.setColor(0xFF - i, 0x00, 0x00);
            g.drawLine(panelX + 3, baseYRed + i, panelX + 5, baseYRed + i);
        }
    }
    
    /**
     * Shows the reaction to the last punch once, then resets pendingEffect to 0 so the next paint
     * shows the plain boss sprite again. Case 0 uses the same energy thresholds as paintGame.
     */
    void paintEffect(Graphics g) {
        switch (pendingEffect) {
            case 0:
                if (energy < 32) {
                    g.drawImage(waitBossImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (energy < 48) {
                    g.drawImage(playImages[1], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    g.drawImage(playImages[0], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;
            case 1:
                g.drawImage(leftHookImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 2:
                g.drawImage(uppercutImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 3:
                DirectUtils.getDirectGraphics(g).drawImage(leftHookImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 4:
                g.drawImage(defenceImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 5:
                g.drawImage(defenceImage, centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
                break;
        }
        pendingEffect = 0;
    }
    
    /**
     * Door count is 3 + level, with x = panelX + 10 + spacing * i, so at level 2 door 5 sits at
     * panelX + 110. Closed doors carry their key tile; the open door has none.
     */
    void paintDoors(Graphics g, int level, int target) {
        int doorCount = 3 + level;
        int spacing = level == 0 ? 50 : (level == 1 ? 33 : 25);
        
        for (int i = 0; i < doorCount; i++) {
            if (target == i + 1 && state == STATE_GAME) {
                g.drawImage(gateOpenImage, panelX + 10 + spacing * i, screenHeight - 14, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(gateImage, panelX + 10 + spacing * i, screenHeight - 14, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(numpadImages[i], panelX + 10 + spacing * i, screenHeight - 12, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
    
    /**
     * Intro card with the boss name; any key moves on to the countdown.
     */
    void paintIntro(Graphics g) {
        paintFrame(g);
        g.setColor(COLOR_LIGHT);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Kill your boss!!", centerX, panelY + 10, Graphics.TOP | Graphics.HCENTER);
        g.drawString(bossName, centerX, panelY + 50, Graphics.HCENTER | Graphics.TOP);
        g.drawString("Press any key", centerX, panelY + 100, Graphics.HCENTER | Graphics.TOP);
    }
    
    /**
     * Verdict uses the same energy thresholds as the stage change in tick: 32 or less fired, 33 to
     * 47 stay, 48 or more promoted. Its tune plays only at frame 0. After the boss name, a box
     * appears after 5 ticks, then hits after 7, misses after 9 and score after 11.
     */
    void paintResult(Graphics g) {
        g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFF0000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        
        if (energy <= 32) {
            g.drawString("You are fired!", centerX, screenHeight - 25, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(playImages[2], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
            if (soundOn && frame == 0) {
                soundPlayer.play(4);
            }
        } else if (energy < 48) {
            g.drawString("I feel terrible", centerX, screenHeight - 25, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(playImages[3], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
            if (soundOn && frame == 0) {
                soundPlayer.play(4);
            }
        } else {
            g.drawString("You're the boss", centerX, screenHeight - 25, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(playImages[4], centerX, screenHeight - 46, Graphics.BOTTOM | Graphics.HCENTER);
            if (soundOn && frame == 0) {
                soundPlayer.play(3);
            }
        }
        
        g.setColor(0);
        g.fillRect(panelX, 5, 120, 25);
        g.setColor(0xFF0000);
        g.drawRect(panelX, 5, 119, 24);
        g.setColor(0xFFDDFF);
        g.drawString(bossName, centerX, 10, Graphics.HCENTER | Graphics.TOP);
        
        if (frame > 5) {
            g.setColor(0);
            g.fillRect(panelX + 5, panelY + 35, 110, 60);
            g.setColor(0xFF0000);
            g.drawRect(panelX + 5, panelY + 35, 109, 59);
            g.setColor(0xFFDDFF);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            
            if (frame > 7) {
                g.drawString("Hit : " + hits, panelX + 10, panelY + 40, Graphics.TOP | Graphics.LEFT);
            }
            
            if (frame > 9) {
                g.drawString("Miss : " + misses, panelX + 10, panelY + 60, Graphics.TOP | Graphics.LEFT);
            }
            
            if (frame > 11) {
                g.drawString("Score : " + score, panelX + 10, panelY + 80, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    // Returns a random value from min up to, but not including, max
    int randomInRange(int min, int max) {
        // The result is min plus the remainder of a non-negative value: randomInRange(1, 4) gives
        // 1, 2 or 3. max must be greater than min, or the remainder divides by zero.
        int r = random.nextInt();
        if (r < 0) r = -r;
        return (r % (max - min)) + min;
    }
    
    // Inserts the score into the table and saves it
    void addHighScore() {
        // Finds the first slot the score beats strictly and shifts the lower entries down one,
        // dropping the last. With [500, 400, 300, 200, 100], a score of 350 gives [500, 400, 350,
        // 300, 200]. A tie does not displace an entry. The table is saved even when nothing
        // changed.
        if (score > highScores[0]) {
            int first = highScores[0];
            int second = highScores[1];
            int third = highScores[2];
            int fourth = highScores[3];
            highScores[0] = score;
            highScores[1] = first;
            highScores[2] = second;
            highScores[3] = third;
            highScores[4] = fourth;
        } else if (score > highScores[1]) {
            int second = highScores[1];
            int third = highScores[2];
            int fourth = highScores[3];
            highScores[1] = score;
            highScores[2] = second;
            highScores[3] = third;
            highScores[4] = fourth;
        } else if (score > highScores[2]) {
            int third = highScores[2];
            int fourth = highScores[3];
            highScores[2] = score;
            highScores[3] = third;
            highScores[4] = fourth;
        } else if (score > highScores[3]) {
            int fourth = highScores[3];
            highScores[3] = score;
            highScores[4] = fourth;
        } else if (score > highScores[4]) {
            highScores[4] = score;
        }
        saveHighScores();
    }
    
    void saveHighScores() {
        // Each score becomes four big-endian bytes, the inverse of the decode in the constructor,
        // giving 20 bytes for five scores.
        byte[] scoreBytes = new byte[20];
        
        for (int i = 0; i < highScores.length; i++) {
            scoreBytes[i * 4 + 0] = (byte) (highScores[i] >> 24);
            scoreBytes[i * 4 + 1] = (byte) (highScores[i] >> 16);
            scoreBytes[i * 4 + 2] = (byte) (highScores[i] >> 8);
            scoreBytes[i * 4 + 3] = (byte) (highScores[i]);
        }
        
        // Write failures are swallowed; the finally block closes the store whether or not the
        // write succeeded.
        try {
            saveStore = new SaveStore(false);
            saveStore.setRecord(1, scoreBytes);
        } catch (Exception e) {
        } finally {
            try {
                if (saveStore != null) {
                    saveStore.close();
                }
            } catch (Exception e) {
            }
        }
    }
    
    public void vibrate(long duration) {
        // Vibrates for the given number of milliseconds at vibration level 1.
        DeviceControl.startVibra(1, duration);
    }
}
