/*
 * Runs a multiple-choice quiz game on a MIDP canvas. update() is called once per tick and drives a
 * state machine on gameState through answering, lifelines, the answer reveal, prize animations and
 * the end of a game. paint() draws whatever the current state and the showing* flags select. The
 * answer buttons animate between shown and hidden, and the state logic waits until every active
 * button has settled; the end of each transition decides which button set appears next. The
 * running game is saved in a per-profile record by saveGame and read back by restoreGame, the
 * question order in per-level "qqq" records, and the settings bits and a ten-row high score table
 * in their own records. onItemAction handles every menu and dialog choice by comparing the calling
 * MenuScreen and the item string references.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * A Screen that also listens to its own text-entry commands and to every MenuScreen it builds, so
 * all menu callbacks come back to onItemAction here. Most game state lives in instance fields that
 * update() changes once per tick and paint() reads. The public static fields (level, prize tables,
 * several menus) can also be reached from other classes.
 */
public final class GameScreen extends Screen implements CommandListener {
    /**
     * The four answer rows. Button i is labelled with the letter A + i (answerTexts) and, outside
     * the fastest-finger round, shows answers[i] of the current question. A null text marks an
     * answer removed by lifeline 0, and both navigation and touch handling skip such rows.
     */
    private MenuItem[] answerButtons = new MenuItem[4];
    /**
     * questionPanel shows the question above the answers and is reused as the message area for the
     * friend call and the final-answer prompt. bottomPanel shows the same question alone, down to
     * the soft-key bar, when it is too long for questionPanel.
     */
    private MenuItem questionPanel;
    private MenuItem bottomPanel;
    private MenuItem[] bottomButtons;
    /**
     * allButtons holds the four answers at indices 0-3 and questionPanel at index 4. Touch
     * handling reads only indices 0-3, and the blink logic in paint leaves index 4 alone.
     */
    private MenuItem[] allButtons;
    private MenuItem[] summaryButtons;
    /**
     * The button set that update() animates and paint() draws. It starts empty, so both loops do
     * nothing until startLevel or a summary picks a set. setAnswerStates applies to whichever set
     * is active at the moment of the call.
     */
    private MenuItem[] activeButtons = new MenuItem[0];
    private Sprite yesIcon;
    private Sprite noIcon;
    private Sprite tickIcon;
    private Sprite ellipse;
    private Sprite timerImage;
    public Sprite timerIcon;
    /**
     * Frame 0 means the lifeline is still available, 1 that it has focus and 2 that it has been
     * used. saveGame stores one bit per frame-0 icon, and setAnswerSelected refuses focus on frame
     * 2.
     */
    private Sprite[] lifelineIcons;
    public TileImage background;
    private TileImage barImage;
    private Sprite confirmIcon;
    private Sprite backIcon;
    private Sprite menuIcon;
    public Sprite labelPanel;
    /**
     * Focus index shared by keys and touch: 0-2 focus a lifeline, 3 the question panel, and 4-7
     * the answer button at index minus 4. The initial value 4 focuses the first answer.
     */
    private int selectedIndex = 4;
    /**
     * Cleared at the start of every update() and set only when the friend-choice menu is opened
     * from the answering state.
     */
    public static boolean questionActive = false;
    /**
     * Step of the update state machine: 0 main menu, 1 long question shown alone, 2 answering, 3
     * revealing an answer, 4 scrolling level list, 5 final-answer prompt, 6 friend call, 7
     * audience poll, 8 summary after a correct answer, 9 short delay before the next level, 10
     * end-of-game summary, 11 end of game, 13 cheque animation, 14 fastest-finger reveal.
     */
    private byte gameState;
    private LevelData currentQuestion;
    /**
     * Tick counters: revealTimer paces the reveal in state 3, phoneTimer the friend call in state
     * 6, dialogTimer the summary and cheque pauses, waitFrames the end summary, and frameCount the
     * pauses of the list scroll in state 4.
     */
    private int revealTimer;
    private int subState;
    private int phoneTimer;
    private int dialogTimer;
    private int waitFrames;
    private int frameCount;
    /**
     * finalLevel and the literal 15 used across this class are equal. Reaching level 15 through a
     * correct answer ends the game as won, while startLevel(15) loads the fastest-finger round
     * instead of a money question.
     */
    public static int finalLevel = 15;
    /**
     * One label per level, 0-15, formatted in loadHighScores. While a money question is on screen,
     * paint shows the label of currentLevel + 1 as the prize being played for.
     */
    public static String[] prizeLabels = new String[15 + 1];
    /**
     * ladderHeight is the full height of the level list drawn by drawLevelList. scrollY is the
     * list's current top, moved between 0 and height - ladderHeight in state 4 when the list is
     * taller than the screen.
     */
    private int ladderHeight;
    private int scrollY;
    /**
     * Level being played, counted from 0. It also indexes prizeLabels and prizeValues, and it is
     * 15 during the fastest-finger round.
     */
    public static int currentLevel = 0;
    /**
     * 0 when Yes is chosen in the final-answer prompt, 1 for No. The prompt starts on No.
     */
    private int confirmChoice;
    /**
     * Audience poll percentage per answer. The audience branch of update fills the array so that
     * the four values always add up to 100.
     */
    private int[] audienceYs = new int[4];
    private String[] answerTexts = new String[4];
    /**
     * Counts down ticks in state 9 before the next level starts, and in state 7 before the poll
     * chart appears.
     */
    private int delayTimer;
    /**
     * Drawing flags read by paint: showingPollBar draws the poll chart, showingQuestion and
     * showingCheque the end-summary captions, showingPopup the level list, showingNext the summary
     * captions, showingButtons the confirm soft key and showingMenu the menu soft key.
     */
    private boolean showingPollBar;
    private boolean showingQuestion;
    private boolean showingPopup;
    private boolean showingNext;
    private boolean showingCheque;
    private int loopCount;
    private boolean showingButtons;
    private boolean showingMenu;
    /**
     * Time allowed and time remaining for the current question, in the same units. update
     * subtracts 50 per tick while the timer is not paused. paint shows (timeLeft + 999) / 1000, so
     * the value is in thousandths of the displayed seconds.
     */
    private int maxTime;
    private int timeLeft;
    private int digitWidth;
    private int digitHeight;
    private boolean timerPaused;
    /**
     * Running score. finalScore is the score banked at the last guaranteed level, and a wrong
     * answer falls back to it.
     */
    public int score;
    private int finalScore;
    /**
     * True when the question has more lines than questionPanel can show. In that case the question
     * is first shown alone in bottomPanel (state 1), and the panel can take focus at index 3.
     */
    private boolean timedMode;
    public static MenuScreen mainMenu;
    public static MenuScreen upsellMenu;
    public MenuScreen gameMenu;
    private MenuScreen moreMenu;
    private MenuScreen helpMenu;
    private MenuScreen helpTextMenu;
    private MenuScreen settingsMenu;
    private MenuScreen spareMenu;
    private MenuScreen spareDialog;
    private MenuScreen gameOverMenu;
    private MenuScreen continueMenu;
    public static MenuScreen exitMenu;
    private static MenuScreen confirmExitMenu;
    public static MenuScreen profileMenu;
    private static MenuScreen highScoreNotice;
    private MenuScreen packListMenu;
    private MenuScreen packInUseDialog;
    private MenuScreen packDeleteMenu;
    private MenuScreen startMenu;
    private MenuScreen modeMenu;
    /**
     * Saved pack name picked in the pack list. It is kept until the delete dialog or the in-use
     * dialog is answered.
     */
    private String chosenPack = "";
    private int halfHeight;
    /**
     * Vertical offset that centres the lifeline icons on the timer icon's height. It is also the
     * top of the lifeline row when touches are tested.
     */
    private int timedOffset = 0;
    /**
     * When true, paint redraws the background and captions. paint clears it at its end, so any
     * change to what is drawn must set it again.
     */
    public boolean repaintNeeded = true;
    /**
     * Makes the record cleanup and the follow-up screen in state 11 run only once per game end.
     */
    private int endStep;
    private Sprite penIcon;
    private Sprite chequeIcon;
    private Sprite chequeNumbers;
    private Sprite sparkIcon;
    /**
     * Cheque animation: chequeStartX is the left edge of the written amount, chequeWidth and
     * chequeHeight its size, chequeText the amount text, and chequePhase the step 0-4 of the
     * animation in state 13.
     */
    private int chequeStartX;
    private int chequeWidth;
    private int chequeHeight;
    private String chequeText;
    private int chequePhase;
    /**
     * Falling sparks over the cheque. Each spark has a sprite, a horizontal and vertical speed,
     * and a flag: sparkMirror true draws it in front of the cheque, false behind it.
     */
    private Sprite[] sparks;
    private byte[] sparkSpeedY;
    private byte[] sparkSpeedX;
    private int sparkTimer;
    private int sparkCount;
    /**
     * Three four-frame animation sequences; each new spark picks one at random.
     */
    private static byte[][] numberFrames;
    private TileImage endImage;
    /**
     * Number of paint calls that fill the screen with white before the end image appears on a
     * final win.
     */
    private int flashTimer;
    private boolean[] sparkMirror;
    /**
     * True when the cheque amount is drawn with the cheque_numbers sprite rather than with font 1.
     */
    private boolean numericCheque;
    private int idleCounter = 0;
    /**
     * Value of the ms-upSell application property. Values 1 and 2 add the upsell item to the
     * menus; 2 with a non-empty upsellUrl opens that URL instead of showing a text dialog.
     */
    private int upsellType = 0;
    private String upsellUrl;
    private MenuScreen closingDialog;
    private MenuScreen backDialog;
    /**
     * Fastest-finger round: orderCount is the number of answers chosen so far, chosenOrder holds
     * the button indices in the order the player picked them, and correctOrder holds the button
     * showing each answer position.
     */
    private int orderCount;
    private byte[] chosenOrder;
    private byte[] correctOrder;
    /**
     * Reused in state 14 as the reveal tick counter and as the position being revealed.
     */
    private int lifelineTimer;
    private int lifelineIndex;
    private MenuScreen resultDialog;
    private MenuItem scoreItem;
    private MenuScreen scoresDialog;
    private MenuScreen aboutDialog;
    private MenuScreen creditsDialog;
    private boolean introPlayed = false;
    public int menuMode = -1;
    private static TextField nameField;
    private String enteredName = "";
    private boolean fromGame = false;
    /**
     * Set when the cheque for the last level starts. It changes which track updateMusic picks.
     */
    private boolean onFinalLevel = false;
    /**
     * Digits that, when typed in order during state 2, focus the correct answer and set cheating.
     */
    private static byte[] cheatCode;
    /**
     * Position in cheatCode matched so far; any non-matching key resets it to 0.
     */
    private int cheatIndex;
    /**
     * Once set, the game records no statistics, best scores or high-score entries until resetGame
     * or restoreGame clears it.
     */
    private boolean cheating;
    /**
     * confirmPending and menuPending hold a soft-key press while its icon shows the pressed frame
     * for keyFlashTimer ticks. update applies the press when the count runs out.
     */
    private boolean confirmPending;
    private boolean menuPending;
    private int keyFlashTimer;
    /**
     * Set by a touch on an answer, a lifeline or the Yes/No icons. The next update treats it like
     * a confirm key, so a tap first focuses and then acts.
     */
    private boolean touchSelected = false;
    /**
     * Set when the menu soft key finishes its flash, so the next update opens the in-game menu.
     */
    private boolean menuClosed;
    /**
     * Three values per friend, starting at friendIndex * 3. Only the second and third values are
     * used; their sum is that friend's chance of giving an uncertain answer.
     */
    private static int[] chanceIntervals;
    /**
     * Per friend, the percent chance that an uncertain answer still names the correct letter.
     */
    private static int[] chanceSuccess;
    /**
     * Friend chosen in the mode menu, 0-2. It picks the call strings and the chanceIntervals and
     * chanceSuccess entries.
     */
    private int friendIndex;
    /**
     * True while the in-game menu is open. keyPressed ignores the menu key while it is set.
     */
    private boolean menuOpen = false;
    /**
     * Prize value of the level the last game ended on, stored with a new high-score entry.
     */
    private int levelPrize = 0;
    /**
     * buttonsShown is set once every active button reaches state 1, and buttonsHidden once all
     * reach state 7. setAnswerStates clears both, and the state logic in update runs only while
     * one of them is set.
     */
    private boolean buttonsShown;
    private boolean buttonsHidden;
    /**
     * Levels whose prize is kept after a wrong answer. Entries 0 and 1 are the fall-back levels,
     * and the position of a matching entry picks the cheque text.
     */
    public static int[] guaranteedLevels;
    /**
     * Index of the current question within its level file, chosen by loadQuestion and saved by
     * saveGame.
     */
    private int questionIndex;
    /**
     * Prize value per level, indexed 0-15 like prizeLabels.
     */
    public static int[] prizeValues;
    /**
     * Friend currently shown in the mode menu, cycled 0-2 and copied to friendIndex.
     */
    public int prizeMode = 0;
    /**
     * High-score table options: showPrizes shows prize values instead of scores, highlightNew
     * marks a fresh entry, and showBack selects which of the table's two soft-key actions is
     * enabled.
     */
    private boolean showPrizes = false;
    private boolean highlightNew = false;
    private boolean showBack = true;
    private String titleText = "Examplesoft";
    private String storeKey = "GAME_ID";
    private String serverUrl = "http://scores.example/connectx/in";
    private static int sharedCounter;
    /**
     * High-score tables indexed [table][rank], ten ranks each. Only table 0 is read from and
     * written to the hiscore record.
     */
    private String[][] scoreNames;
    private int[][] scores;
    private int[][] prizes;
    private Command cmdOk;
    private Form nameForm;
    /**
     * Rank, 0-9, where insertHighScore placed the last score.
     */
    private int newScore;
    private TextField scoreNameField;
    private String highScoreName;
    /**
     * Table type passed to openHighScores; 1 shows a retrieval dialog instead of the table.
     */
    private byte tableType;
    private MenuScreen errorDialog;
    /**
     * Screen to return to after the retrieval and error dialogs.
     */
    private Screen returnScreen;
    private MenuScreen retrieveDialog;
    private MenuScreen highScoreMenu;
    public MenuScreen nameEntryMenu;
    private static String highScoreKey;
    private static boolean gameOverPending;
    private static boolean confirmShown;
    private static boolean uploadPending;

    static {
        int[] offsets = {0, 262660, 0, 0};
        numberFrames = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}};
        new Command(" ", 2, 1);
        cheatCode = new byte[]{1, 2, 3, 7, 8, 9, 0};
        // Friend 0's chance of an uncertain answer is 10 + 5 = 15, friend 1's is 20 + 5 = 25 and
        // friend 2's is 30 + 10 = 40.
        chanceIntervals = new int[]{85, 10, 5, 75, 20, 5, 60, 30, 10};
        chanceSuccess = new int[]{10, 20, 0};
        // Three guaranteed levels and sixteen prize values, one per level 0-15.
        guaranteedLevels = new int[3];
        prizeValues = new int[16];
        sharedCounter = 0;
        highScoreKey = "high-score";
    }

    /**
     * Creates only the OK command tested in commandAction and resets the high-score name. Images,
     * menus and the layout are built later by loadHighScores.
     */
    public GameScreen(ResourceUtil resources) {
        super(resources);
        new Command(" ", 2, 1);
        cmdOk = new Command(" ", 4, 1);
        highScoreName = "";
    }

    /**
     * Loads the tiled background only once, then registers this screen as the backdrop that
     * MenuScreen draws behind menus.
     */
    public final void loadBackground() {
        if (background == null) {
            background = new TileImage("bg.png");
        }
        MenuScreen.background = this;
    }

    /**
     * Loads the shared menu art once, guarded by MenuItem.image still being null. halfHeight, the
     * height of the menu-item image, later sets the spacing of the answer rows. The soft keys are
     * copies of the confirm and back sprites.
     */
    public final void loadImages() {
        if (MenuItem.image == null) {
            MenuItem.loadImage();
            MenuScreen.scrollArrow = new Sprite("arrow");
            halfHeight = MenuItem.image.getHeight();
            labelPanel = new Sprite("label_panel");
            menuIcon = new Sprite("menu");
            confirmIcon = new Sprite("confirm");
            backIcon = new Sprite("back");
            ellipse = new Sprite("ellipse");
            MenuItem.bullet = ellipse;
            MenuScreen.leftSoftKey = new Sprite(confirmIcon);
            MenuScreen.rightSoftKey = new Sprite(backIcon);
        }
    }

    /**
     * Rebuilds the settings menu. The two toggles always come first, at indices 0 and 1;
     * onItemAction relies on this when it uses the item index as the FontTable.settings slot. The
     * saved-packs item is added only with withPacks and at least one saved name.
     */
    private void buildSettingsMenu(boolean withPacks) {
        Vector vector = new Vector();
        vector.addElement(ResourceUtil.strings[17]);
        vector.addElement(ResourceUtil.strings[20]);
        if (withPacks && ResourceUtil.savedNames != null && !ResourceUtil.savedNames.isEmpty()) {
            vector.addElement(ResourceUtil.strings[195]);
        }
        String[] items = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            items[i] = (String) vector.elementAt(i);
        }
        FontTable.settingNames = items;
        settingsMenu = new MenuScreen(Main.app.canvas);
        settingsMenu.setItems(ResourceUtil.strings[3], null, FontTable.settingNames, true, 0, this);
        int length = FontTable.settingNames.length;
        settingsMenu.checked = new boolean[length];
        for (int i = 0; i < length; i++) {
            // The test is by reference against the string-table entries. Only the two toggle items
            // get check marks from the current settings and are marked unselectable.
            if (FontTable.settingNames[i] == ResourceUtil.strings[17] || FontTable.settingNames[i] == ResourceUtil.strings[20]) {
                settingsMenu.setItemChecked(i, FontTable.settingNames[i], FontTable.settings[i]);
                settingsMenu.selectable[i] = false;
            }
        }
    }

    /**
     * One-time setup once resources are loaded. It reads the high scores and the settings byte,
     * then loads the game sprites, builds the fixed menus and lays out every button; later calls
     * use the positions set here.
     */
    public final void loadHighScores() {
        highScoreName = ResourceUtil.strings[23];
        scoreNames = new String[2][10];
        scores = new int[2][10];
        prizes = new int[2][10];
        // Defaults are written first, so a missing or unreadable record leaves empty rows. A read
        // that fails midway keeps the entries read before the failure.
        for (int i = 0; i < 10; i++) {
            scores[0][i] = 0;
            scoreNames[0][i] = "- - -";
            scores[1][i] = 0;
            scoreNames[1][i] = "- - -";
        }
        try {
            // Record layout: ten entries of prize int, score int and name UTF, then the last
            // entered name. insertHighScore writes the same layout.
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(ResourceUtil.loadRecord("hiscore"));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            for (int i = 0; i < 10; i++) {
                prizes[0][i] = datainputstream.readInt();
                scores[0][i] = datainputstream.readInt();
                scoreNames[0][i] = datainputstream.readUTF();
            }
            highScoreName = datainputstream.readUTF();
            datainputstream.close();
        } catch (Exception ex) {
        }
        loadImages();
        loadBackground();
        // Digit sprite for the countdown. paint selects a frame by the digit's value and reads its
        // size from digitWidth and digitHeight.
        timerImage = new Sprite("numbers");
        digitWidth = timerImage.getWidth();
        digitHeight = timerImage.getHeight();
        timerIcon = new Sprite("timer");
        yesIcon = new Sprite("yes");
        tickIcon = new Sprite("tick");
        noIcon = new Sprite("no");
        barImage = new TileImage("bar.png");
        mainMenu = new MenuScreen(Main.app.canvas);
        upsellMenu = new MenuScreen(Main.app.canvas);
        exitMenu = new MenuScreen(Main.app.canvas);
        exitMenu.setItems(ResourceUtil.strings[156], null, new String[] {
            ResourceUtil.strings[161], ResourceUtil.strings[162]
        }, true, 0, this);
        helpMenu = new MenuScreen(Main.app.canvas);
        helpMenu.setItems(ResourceUtil.strings[4], null, new String[] {
            ResourceUtil.strings[14], ResourceUtil.strings[15], ResourceUtil.strings[16]
        }, true, 0, this);
        helpTextMenu = new MenuScreen(Main.app.canvas);
        try {
            byte[] abyte0 = ResourceUtil.loadRecord("settings");
            for (int i = 0; i < 2; i++) {
                // Bit i of the first byte holds setting i; the settings menu's back action writes
                // the same byte. Without the record the current settings stay unchanged.
                FontTable.settings[i] = (abyte0[0] & 1 << i) != 0;
            }
        } catch (Exception ex) {
        }
        buildSettingsMenu(false);
        lifelineIcons = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            lifelineIcons[i] = new Sprite("lifeline" + i);
        }
        // prizeLabels[i] is formatted from string 48 + i with the currency string as its argument,
        // for every i from 0 to 15.
        for (int i = 0; i < prizeLabels.length; i++) {
            prizeLabels[i] = ResourceUtil.format(i + 48, new String[] {
                ResourceUtil.strings[47]
            });
        }
        summaryButtons = new MenuItem[2];
        summaryButtons[0] = new MenuItem(null, null, 0, 0, 0, (byte) 0, 0, this);
        summaryButtons[1] = new MenuItem(null, null, 0, 0, 0, (byte) 0, 0, this);
        allButtons = new MenuItem[5];
        int k = 0;
        // The answers stack upwards from the soft-key bar. With height 320, a 20-pixel label panel
        // and 30-pixel items, the top is 320 - 20 - 152 + 8 - 12 = 144, which puts the rows at
        // 144, 182, 220 and 258.
        int answersTop = height - labelPanel.getHeight() - answerButtons.length * (halfHeight + 8) + 8 - 12;
        for (int i = 0; i < 4; i++) {
            answerButtons[i] = new MenuItem(null, null, 0, answersTop + (halfHeight + 8) * i, 1, (byte) 0, 0, this);
            allButtons[k] = answerButtons[i];
            k++;
        }
        // Both panels start just below the timer icon plus a margin. questionPanel reaches 16
        // pixels above the first answer; bottomPanel reaches down to the soft-key bar.
        int panelTop = timerIcon.getHeight() + 8 + 1;
        questionPanel = new MenuItem(null, null, 0, panelTop, 0, (byte) 1, answersTop - panelTop - 16, this);
        allButtons[4] = questionPanel;
        // The Yes and No icons sit 4 pixels either side of the question panel's centre, on its
        // bottom edge; the tick is centred there for the friend's reply.
        int iconY = questionPanel.y + questionPanel.getHeight() - yesIcon.getHeight() - 1;
        int middleX = questionPanel.x + questionPanel.getWidth() / 2;
        yesIcon.setPosition(middleX - yesIcon.getWidth() - 4, iconY);
        noIcon.setPosition(middleX + 4, iconY);
        tickIcon.setPosition(middleX - yesIcon.getWidth() / 2, iconY);
        bottomPanel = new MenuItem(null, null, 0, panelTop, 0, (byte) 1, height - labelPanel.getHeight() - panelTop - 2, this);
        bottomPanel.setState((byte) 0);
        bottomButtons = new MenuItem[1];
        bottomButtons[0] = bottomPanel;
        // Centres a lifeline icon against the timer icon: a 20-pixel timer and a 14-pixel icon
        // give 1 + 3 = 4.
        timedOffset = 1 + (timerIcon.getHeight() - lifelineIcons[0].getHeight()) / 2;
        // One text line per level plus two, minus one line gap, plus the lifeline row and its
        // offset. drawLevelList draws exactly these rows, and state 4 scrolls only when this
        // exceeds the screen height.
        ladderHeight = FontTable.lineHeight * (finalLevel + 2) - FontTable.lineGap + lifelineIcons[0].getHeight() + timedOffset;
    }

    /**
     * Places the two summary rows with equal gaps. reserved covers two captions and two items.
     * With height 320, a 16-pixel line and 30-pixel items, reserved is 94. Without flag the gap is
     * 75, giving rows at 92 and 214. With flag an extra caption line is kept: the gap is 52 and
     * the rows are at 138 and 237.
     */
    private void layoutMenuItems(boolean flag) {
        int reserved = (FontRenderer.lineHeight[0] + MenuItem.image.getHeight() + 1) << 1;
        int gap;
        int top;
        if (flag) {
            gap = (height - reserved - FontRenderer.lineHeight[0]) / 4;
            top = ((gap + FontRenderer.lineHeight[0]) << 1) + 2;
        } else {
            gap = (height - reserved) / 3;
            top = gap + FontRenderer.lineHeight[0] + 1;
        }
        summaryButtons[0].setPosition(0, top);
        int second = top + (MenuItem.image.getHeight() + gap + FontRenderer.lineHeight[0] + 1);
        summaryButtons[1].setPosition(0, second);
    }

    /**
     * Forces paint to redraw the background and captions on its next call.
     */
    public final void invalidate() {
        repaintNeeded = true;
    }

    public final void setActive(boolean flag) {
    }

    /**
     * Prepares the main menu for a new session and the More and start menus overlaid on it.
     * Setting gameState 0 makes the next update show the main menu.
     */
    private void buildStartMenu() {
        spareMenu = null;
        spareDialog = null;
        gameOverMenu = null;
        gameState = 0;
        loopCount = 0;
        int i = 0;
        try {
            for (; i < 2; i++) {
                loopCount++;
            }
        } catch (Exception ex) {
        }
        Vector vector = new Vector();
        // Demo builds put their two extra items first, which is why demoFlag 2 disables item 0
        // below.
        if (ResourceUtil.isDemo()) {
            vector.addElement(ResourceUtil.strings[248]);
            vector.addElement(ResourceUtil.strings[145]);
        }
        String s;
        // A non-numeric ms-upSell value makes Integer.parseInt throw a NumberFormatException out
        // of this method.
        if ((s = ResourceUtil.getAppProperty("ms-upSell")) != null) {
            upsellType = Integer.parseInt(s);
            upsellUrl = ResourceUtil.getAppProperty("ms-upSellUrl");
        }
        if (upsellType == 1 || upsellType == 2) {
            vector.addElement(ResourceUtil.strings[124]);
        }
        if (!ResourceUtil.isDemo()) {
            vector.addElement(ResourceUtil.strings[131]);
        }
        vector.addElement(ResourceUtil.strings[191]);
        vector.addElement(ResourceUtil.strings[1]);
        vector.addElement(ResourceUtil.strings[3]);
        vector.addElement(ResourceUtil.strings[4]);
        vector.addElement(ResourceUtil.strings[5]);
        vector.addElement(ResourceUtil.strings[6]);
        String[] mainItems = new String[vector.size()];
        for (int j = 0; j < mainItems.length; j++) {
            mainItems[j] = (String) vector.elementAt(j);
        }
        mainMenu.setItems(null, null, mainItems, true, 0, this);
        // demoFlag 1 prepares the upsell text screen; demoFlag 2 makes the first main menu item
        // unselectable.
        if (ResourceUtil.demoFlag == 1) {
            upsellMenu.setTextContent(ResourceUtil.strings[248], ResourceUtil.strings[249], this);
        } else if (ResourceUtil.demoFlag == 2) {
            mainMenu.selectable[0] = false;
        }
        Vector moreVector = new Vector();
        moreVector.addElement(ResourceUtil.strings[199]);
        moreVector.addElement(ResourceUtil.strings[202]);
        String[] moreItems = new String[moreVector.size()];
        for (int j = 0; j < moreItems.length; j++) {
            moreItems[j] = (String) moreVector.elementAt(j);
        }
        moreMenu = new MenuScreen(Main.app.canvas);
        moreMenu.setItems(ResourceUtil.strings[191], null, moreItems, true, 0, this);
        // Both submenus are overlaid on mainMenu, so backing out of either one returns there.
        moreMenu.showOverlay(mainMenu, app);
        moreMenu.enabled[0] = true;
        moreMenu.enabled[1] = true;
        String[] as2 = {
            ResourceUtil.strings[219], ResourceUtil.strings[220], ResourceUtil.strings[221]
        };
        startMenu = new MenuScreen(Main.app.canvas);
        startMenu.setItems(ResourceUtil.strings[217], null, as2, true, 0, this);
        startMenu.showOverlay(mainMenu, app);
        startMenu.enabled[0] = true;
        startMenu.enabled[1] = true;
    }

    /**
     * Picks the track for the current state. Outside states 6 and 7, from the first guaranteed
     * level up (but not in round 15), track 2 plays only in states 1, 2, 5 and 9 before the final
     * cheque, and nothing changes otherwise. Below that level, or in round 15, track 1 plays, or
     * track 8 after the final cheque. During the friend's reply it plays track 1; otherwise in
     * states 6 and 7 it plays track 7.
     */
    private void updateMusic() {
        if (gameState != 6 && gameState != 7) {
            if (currentLevel >= guaranteedLevels[0] && currentLevel != 15) {
                if ((gameState == 1 || gameState == 2 || gameState == 5 || gameState == 9) && currentLevel <= finalLevel && !onFinalLevel) {
                    FontTable.playSound(3, 2);
                }
                return;
            }
            if (!onFinalLevel) {
                FontTable.playSound(3, 1);
                return;
            }
            FontTable.playSound(3, 8);
            return;
        }
        if (gameState == 6 && subState == 2) {
            FontTable.playSound(3, 1);
            return;
        }
        FontTable.playSound(3, 7);
    }

    /**
     * Prepares one level. It frees the cheque resources, loads a fresh question, fills the answer
     * buttons, chooses state 1 or 2 and saves the game. It always asks loadQuestion for a new
     * question (-1), so a game resumed by restoreGame also gets one.
     */
    private void startLevel(int level, int index) {
        endImage = null;
        chequeIcon = null;
        chequeNumbers = null;
        sparks = null;
        sparkMirror = null;
        sparkIcon = null;
        penIcon = null;
        sparkSpeedX = null;
        sparkSpeedY = null;
        sparkCount = 0;
        introPlayed = false;
        maxTime = 40000;
        currentLevel = level;
        currentQuestion = loadQuestion(currentLevel, -1);
        if (level == 15) {
            // Fastest-finger round: the answers are shuffled into random slots
            maxTime = 15000;
            chosenOrder = new byte[answerButtons.length];
            correctOrder = new byte[answerButtons.length];
            orderCount = 0;
            boolean[] used = new boolean[4];
            for (int i = 0; i < 4; i++) {
                StringBuffer stringbuffer = new StringBuffer();
                stringbuffer.append((char) (i + 65));
                answerTexts[i] = stringbuffer.toString();
                // Picks the skip-th free slot from the slots still unused. For example, skip 2
                // with all slots free gives slot 2; on the next pass skip 2 among slots 0, 1 and 3
                // gives slot 3. Each slot is used exactly once.
                int skip = ResourceUtil.random(4 - i);
                int slot;
                for (slot = 0; slot < 4; slot++) {
                    if (!used[slot]) {
                        if (skip <= 0) {
                            break;
                        }
                        skip--;
                    }
                }
                answerButtons[i].setText(answerTexts[i], currentQuestion.answers[slot], 0);
                used[slot] = true;
                // correctOrder[slot] records which button holds the slot-th answer, giving the
                // required order that chosenOrder is checked against.
                correctOrder[slot] = (byte) i;
            }
            // The score caption above the question is created on the first fastest-finger round
            // and kept for later ones; money levels drop it.
            if (scoreItem == null) {
                scoreItem = new MenuItem(null, ResourceUtil.strings[100], 0, 0, 0, (byte) 0, 0, this);
                scoreItem.setPosition(0, (questionPanel.y - scoreItem.height) / 2);
                scoreItem.setState((byte) 1);
            }
        } else {
            scoreItem = null;
            for (int i = 0; i < 4; i++) {
                StringBuffer stringbuffer = new StringBuffer();
                stringbuffer.append((char) (i + 65));
                answerTexts[i] = stringbuffer.toString();
                answerButtons[i].setText(answerTexts[i], currentQuestion.answers[i], 0);
            }
        }
        timeLeft = maxTime;
        questionPanel.setText(null, currentQuestion.question, 0);
        bottomPanel.setText(null, currentQuestion.question, 0);
        // When the question wraps to more lines than questionPanel can show, it is first shown
        // alone in bottomPanel (state 1); the answers appear after any key.
        if (questionPanel.lines.length > questionPanel.lineCount) {
            timedMode = true;
            activeButtons = bottomButtons;
            gameState = 1;
            showingButtons = true;
        } else {
            timedMode = false;
            activeButtons = allButtons;
            gameState = 2;
        }
        // setAnswerStates(0) clears buttonsShown and buttonsHidden, so the state logic waits until
        // the new buttons finish appearing. Focus is drawn once update sees them all shown.
        selectedIndex = firstAvailableAnswer();
        setAnswerStates((byte) 0);
        timerPaused = false;
        // Saving here means a restored game resumes at the start of this level with the lifelines
        // and score it had.
        saveGame();
    }

    /**
     * Record layout: level byte, question index byte, a byte with bit i set while lifeline i is
     * unused, score int, banked score int and pack name UTF. It is stored under string 122 + "s" +
     * the profile's slot key. restoreGame reads it in the same order.
     */
    private void saveGame() {
        // Outside the demo every level is saved; in the demo only levels below the first
        // guaranteed level are saved.
        if (!ResourceUtil.isDemo() || currentLevel < guaranteedLevels[0]) {
            try {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeByte(currentLevel);
                dataoutputstream.writeByte(questionIndex);
                byte unusedLifelines = 0;
                for (int i = 0; i < 3; i++) {
                    if (lifelineIcons[i].frame == 0) {
                        unusedLifelines |= 1 << i;
                    }
                }
                dataoutputstream.writeByte(unusedLifelines);
                dataoutputstream.writeInt(score);
                dataoutputstream.writeInt(finalScore);
                dataoutputstream.writeUTF(ResourceUtil.packName);
                ResourceUtil.saveRecord(ResourceUtil.strings[122] + "s" + Progress.slotKey(), bytearrayoutputstream.toByteArray());
                dataoutputstream.close();
                ResourceUtil.writeSaveRecord(0);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * True when every character is a digit or a comma; an empty string also returns true.
     */
    private static boolean isNumeric(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c1;
            if (((c1 = s.charAt(i)) < '0' || c1 > '9') && c1 != ',') {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws s one glyph per character from cheque_numbers. Characters outside '0'-'9' map to the
     * last frame; with 11 frames, ',' gives 44 - 48 = -4 and so frame 10.
     */
    private void drawDigits(Graphics graphics, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int digit;
            if ((digit = s.charAt(i) - 48) >= chequeNumbers.frames.length || digit < 0) {
                digit = chequeNumbers.frames.length - 1;
            }
            // Nothing is drawn until the pen reaches the amount's left edge; paint's clip then
            // hides whatever is right of the pen, so the amount appears as the pen passes.
            if (penIcon.x >= chequeStartX) {
                chequeNumbers.paintFrame(graphics, digit, x, y);
            }
            x += chequeNumbers.getWidth();
        }
    }

    /**
     * Handles raw key events. In state 2 a confirm (16 or 64) or the menu key (128) is not acted
     * on at once: the soft-key icon shows its pressed frame and update applies the press after
     * four ticks. Digit keys in state 2 are matched against cheatCode.
     */
    public final void keyPressed(int keyCode, int action) {
        if (gameState == 2 && keyFlashTimer <= 0) {
            if (action != 16 && action != 64) {
                if (action == 128 && showingMenu && !menuOpen) {
                    ResourceUtil.clearKeys();
                    menuIcon.setFrame(1);
                    menuPending = true;
                    keyFlashTimer = 4;
                }
            } else {
                ResourceUtil.clearKeys();
                confirmIcon.setFrame(1);
                confirmPending = true;
                keyFlashTimer = 4;
            }
        }
        new StringBuffer().append("curState = ").append(gameState).toString();
        // keyCode - 48 turns a number key code into its digit. Each match moves cheatIndex on, and
        // any other key resets it.
        if (gameState == 2 && currentLevel != 15) {
            new StringBuffer().append("cheatKeyIndex ").append(cheatIndex).toString();
            if (keyCode - 48 != cheatCode[cheatIndex]) {
                new StringBuffer().append("rest cheat code: ").append(keyCode - 48).toString();
                cheatIndex = 0;
                return;
            }
            cheatIndex++;
            new StringBuffer().append("player is cheating... cheatKeyIndex").append(cheatIndex).toString();
            if (cheatIndex >= cheatCode.length) {
                cheatIndex = 0;
                new StringBuffer().append("curr selectedIndex ").append(selectedIndex).toString();
                new StringBuffer().append("curQuestion.answerIndex ").append(currentQuestion.correctIndex).toString();
                setAnswerSelected(selectedIndex, false);
                // Adding 4 turns the correct answer's index into its focus index.
                selectedIndex = currentQuestion.correctIndex + 4;
                new StringBuffer().append("correct ans selectedIndex ").append(selectedIndex).toString();
                setAnswerSelected(selectedIndex, true);
                ResourceUtil.isKeyPressed(16);
                cheating = true;
            }
        }
    }

    /**
     * Moves focus forward through indices 0-7, wrapping from 7 to 0. It stops at the first index
     * that accepts focus, or when it comes back to where it started.
     */
    private void selectNextAnswer() {
        int start = selectedIndex;
        setAnswerSelected(selectedIndex, false);
        do {
            selectedIndex++;
            if (selectedIndex > 7) {
                selectedIndex = 0;
            }
        } while (selectedIndex != start && !setAnswerSelected(selectedIndex, true));
    }

    public static void showExitMenu() {
        ResourceUtil.show(exitMenu);
    }

    /**
     * Advances the game by one tick. The game logic runs unless the menu key is pressed or a menu
     * flash has just ended; in those cases control falls through to opening the in-game menu at
     * the end. After the state logic, the active buttons are animated and the end of a show or
     * hide picks what follows.
     */
    public final void update() {
        questionActive = false;
        // State 0 only hands control to the main menu and its music.
        if (gameState == 0) {
            if (background == null) {
                loadBackground();
            }
            ResourceUtil.show(mainMenu);
            FontTable.playSound(3, 0);
            return;
        }
        // The confirm press takes effect after the icon has shown its pressed frame for four
        // ticks, by setting bit 0x10, which the state logic below reads as key 16.
        if (confirmPending && --keyFlashTimer <= 0) {
            confirmIcon.setFrame(0);
            ResourceUtil.pressedKeys |= 0x10;
            confirmPending = false;
        }
        if (menuPending && --keyFlashTimer <= 0) {
            menuIcon.setFrame(0);
            menuClosed = true;
            menuPending = false;
        }
        // Pressing the menu key or finishing the menu flash skips all game logic and opens the
        // in-game menu instead.
        if (!ResourceUtil.isKeyPressed(128) && !menuClosed) {
            // While buttons are still animating, this only requests a repaint. The timer and the
            // state logic resume once every active button is shown or hidden.
            if (!buttonsShown && !buttonsHidden) {
                repaintNeeded = true;
            } else {
                if (!timerPaused && timeLeft > 0) {
                    timeLeft -= 50;
                }
                // State 1: any key hides the lone question; the hide handler then brings in
                // allButtons and state 2.
                if (gameState == 1) {
                    if (ResourceUtil.consumeAnyKey()) {
                        setAnswerStates((byte) 6);
                        ResourceUtil.clearKeys();
                        gameState = 2;
                    }
                } else if (gameState == 6) {
                    if (--phoneTimer <= 0) {
                        if (subState == 0) {
                            questionPanel.setText(null, ResourceUtil.strings[42], 0);
                            phoneTimer = 20 + ResourceUtil.random(10);
                            subState = 1;
                            FontTable.stopSound(1);
                        } else if (subState == 1) {
                            StringBuffer stringbuffer = new StringBuffer();
                            // With friendIndex 1 the uncertain chance is 25. A roll of 0-24 above
                            // the first guaranteed level gives an uncertain reply, which names the
                            // correct letter with 20 percent chance and the alternate letter
                            // otherwise.
                            int roll = ResourceUtil.random(100);
                            int base = friendIndex * 3;
                            String reply;
                            if (roll < chanceIntervals[base + 1] + chanceIntervals[base + 2] && currentLevel > guaranteedLevels[0]) {
                                if (ResourceUtil.random(100) < chanceSuccess[friendIndex]) {
                                    stringbuffer.append((char) (65 + currentQuestion.correctIndex));
                                } else {
                                    stringbuffer.append((char) (65 + currentQuestion.alternateIndex));
                                }
                                reply = ResourceUtil.format(135 + friendIndex, new String[] {
                                    stringbuffer.toString()
                                });
                            } else {
                                // At or below the first guaranteed level, or when the roll misses,
                                // the friend names the correct letter with strings 132-134.
                                stringbuffer.append((char) (65 + currentQuestion.correctIndex));
                                reply = ResourceUtil.format(132 + friendIndex, new String[] {
                                    stringbuffer.toString()
                                });
                            }
                            questionPanel.setText(null, reply, yesIcon.getHeight() + 3);
                            phoneTimer = 20;
                            subState = 2;
                            yesIcon.setFrame(1);
                            showingButtons = true;
                        } else if (subState == 2 && (ResourceUtil.isKeyPressed(16) || ResourceUtil.isKeyPressed(64) || ResourceUtil.isKeyPressed(16384))) {
                            questionPanel.setText(null, currentQuestion.question, 0);
                            gameState = 2;
                            ResourceUtil.clearKeys();
                            lifelineIcons[1].setFrame(2);
                            selectedIndex = firstAvailableAnswer();
                            setAnswerSelected(selectedIndex, true);
                            updateMusic();
                        }
                    }
                } else if (gameState == 2) {
                    // A timeout skips the position-by-position reveal: subState 2 with timer 0
                    // hides the answers on the next tick without changing the score.
                    if (currentLevel == 15 && timeLeft <= 0) {
                        lifelineTimer = 0;
                        subState = 2;
                        lifelineIndex = 0;
                        timerPaused = true;
                        showingButtons = false;
                        gameState = 14;
                        FontTable.playSound(3, 6);
                    }
                    // Key 4 moves focus back only while a lifeline is focused, and key 1 moves
                    // back from anywhere; key 8 and key 2 mirror this going forward.
                    if (ResourceUtil.isKeyPressed(4) && selectedIndex < 3 || ResourceUtil.isKeyPressed(1)) {
                        int start = selectedIndex;
                        setAnswerSelected(selectedIndex, false);
                        do {
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = 7;
                            }
                        } while (selectedIndex != start && !setAnswerSelected(selectedIndex, true));
                    } else if (ResourceUtil.isKeyPressed(8) && selectedIndex < 3 || ResourceUtil.isKeyPressed(2)) {
                        selectNextAnswer();
                    } else if (ResourceUtil.isKeyPressed(16384)) {
                        if (currentLevel != 15 && Screen.pointerY > timedOffset && Screen.pointerY < timedOffset + lifelineIcons[0].getHeight()) {
                            // Uses the same layout as paintLifelines: three icons with 1-pixel
                            // gaps, centred. With width 240 and 30-pixel icons, the first starts
                            // at (240 - 90 - 2) / 2 = 74.
                            int iconX = (width - lifelineIcons[0].getWidth() * 3 - 2) / 2;
                            for (int i = 0; i < 3; i++) {
                                if (Screen.pointerX > iconX && Screen.pointerX < iconX + lifelineIcons[0].getWidth() && lifelineIcons[i].frame != 2) {
                                    if (selectedIndex >= 4 && i == 0) {
                                        activeButtons[selectedIndex - 4].setState((byte) 1);
                                    }
                                    selectedIndex = i;
                                    touchSelected = true;
                                }
                                iconX += lifelineIcons[i].getWidth() + 1;
                            }
                        }
                        // Removed answers (null text) and answers already locked (state 3) ignore
                        // taps; the previous focus is cleared before the new one is set.
                        for (int i = 0; i < 4; i++) {
                            if (Screen.pointerX > activeButtons[i].x && Screen.pointerX < activeButtons[i].x + activeButtons[i].width && Screen.pointerY > activeButtons[i].y
                                    && Screen.pointerY < activeButtons[i].y + activeButtons[i].height && answerButtons[i].text != null && answerButtons[i].state != 3) {
                                if (selectedIndex > 3) {
                                    activeButtons[selectedIndex - 4].setState((byte) 1);
                                } else if (selectedIndex < 3) {
                                    lifelineIcons[selectedIndex].setFrame(0);
                                }
                                selectedIndex = i + 4;
                                touchSelected = true;
                            }
                        }
                        ResourceUtil.clearKeys();
                    } else if (ResourceUtil.isKeyPressed(16) || ResourceUtil.isKeyPressed(64) || touchSelected) {
                        if (selectedIndex == 1) {
                            questionActive = true;
                            friendIndex = 0;
                            prizeMode = 0;
                            modeMenu = new MenuScreen(Main.app.canvas);
                            modeMenu.setTextContent(ResourceUtil.strings[218], ResourceUtil.strings[225 + prizeMode], this);
                            modeMenu.enabled[0] = true;
                            modeMenu.enabled[1] = true;
                            modeMenu.showSidePanel = true;
                            ResourceUtil.show(modeMenu);
                            keyFlashTimer = 4;
                        } else if (selectedIndex == 0) {
                            for (int i = 0; i < answerButtons.length; i++) {
                                if (i != currentQuestion.correctIndex && i != currentQuestion.alternateIndex) {
                                    answerButtons[i].setText(null, null, 0);
                                }
                            }
                            lifelineIcons[0].setFrame(2);
                            selectedIndex = firstAvailableAnswer();
                            setAnswerSelected(selectedIndex, true);
                        } else if (selectedIndex == 2) {
                            setAnswerStates((byte) 6);
                            int remaining = 4;
                            for (int i = 0; i < audienceYs.length; i++) {
                                if (answerButtons[i].text == null) {
                                    remaining--;
                                }
                                audienceYs[i] = 0;
                            }
                            // The audience is more reliable on the easier questions
                            audienceYs[currentQuestion.correctIndex] = 70 * (finalLevel - currentLevel) / finalLevel;
                            int left = 100 - audienceYs[currentQuestion.correctIndex];
                            int share = left / remaining;
                            for (int i = 0; i < audienceYs.length; i++) {
                                int votes = 0;
                                if (answerButtons[i].text != null) {
                                    votes = ResourceUtil.random(share);
                                    audienceYs[i] += votes;
                                }
                                left -= votes;
                            }
                            int extra = left / remaining;
                            for (int i = 0; i < audienceYs.length; i++) {
                                if (answerButtons[i].text != null) {
                                    audienceYs[i] += extra;
                                    left -= extra;
                                }
                            }
                            audienceYs[currentQuestion.correctIndex] += left;
                            subState = 0;
                            delayTimer = 15;
                            showingButtons = false;
                            gameState = 7;
                            resetSoftKeys();
                        } else if (selectedIndex == 3) {
                            setAnswerStates((byte) 6);
                            gameState = 1;
                        } else if (selectedIndex >= 4) {
                            int answer = selectedIndex - 4;
                            // On level 15 each confirmed answer is appended to chosenOrder and
                            // locked; once three are chosen, the focused fourth one is added as
                            // last and the reveal starts.
                            if (currentLevel == 15) {
                                chosenOrder[orderCount] = (byte) answer;
                                orderCount++;
                                selectNextAnswer();
                                if (selectedIndex == 3) {
                                    selectNextAnswer();
                                }
                                answerButtons[answer].setState((byte) 3);
                                if (orderCount >= answerButtons.length - 1) {
                                    int last = selectedIndex - 4;
                                    chosenOrder[orderCount] = (byte) last;
                                    answerButtons[last].setState((byte) 3);
                                    lifelineTimer = 5;
                                    subState = 0;
                                    lifelineIndex = 0;
                                    timerPaused = true;
                                    showingButtons = false;
                                    gameState = 14;
                                }
                            } else if (answerButtons[answer].text != null) {
                                int roll = ResourceUtil.randomIndex(100);
                                int chance = 50;
                                if (currentLevel >= 14) {
                                    chance = 100;
                                }
                                if (currentLevel >= 5 && roll < chance) {
                                    if (touchSelected) {
                                        answerButtons[selectedIndex - 4].setState((byte) 2);
                                    }
                                    gameState = 5;
                                    confirmChoice = 1;
                                    yesIcon.setFrame(0);
                                    noIcon.setFrame(1);
                                    questionPanel.setText(null, ResourceUtil.strings[39 + ResourceUtil.random(3)], yesIcon.getHeight() + 3);
                                } else {
                                    lockAnswer();
                                }
                            }
                        }
                        ResourceUtil.clearKeys();
                        touchSelected = false;
                    }
                } else if (gameState == 14) {
                    // Buttons in state 6 are still animating, so they need a repaint each tick.
                    for (int i = 0; i < answerButtons.length; i++) {
                        if (answerButtons[i].state == 6) {
                            repaintNeeded = true;
                        }
                    }
                    if (subState == 0) {
                        if (--lifelineTimer <= 0) {
                            lifelineTimer = 4;
                            subState = 1;
                        }
                    } else if (subState == 1) {
                        if (--lifelineTimer <= 0) {
                            lifelineTimer = 4;
                            // A position where the player's pick matches is shown in state 5; a
                            // wrong pick is sent to state 6.
                            if (correctOrder[lifelineIndex] == chosenOrder[lifelineIndex]) {
                                answerButtons[correctOrder[lifelineIndex]].setState((byte) 5);
                            } else {
                                answerButtons[chosenOrder[lifelineIndex]].setState((byte) 6);
                            }
                            lifelineIndex++;
                            if (lifelineIndex >= answerButtons.length) {
                                boolean allCorrect = true;
                                for (int i = 0; i < answerButtons.length; i++) {
                                    if (correctOrder[i] != chosenOrder[i]) {
                                        allCorrect = false;
                                        break;
                                    }
                                }
                                // A full match adds 2000 scaled by the time left: 7500 of 15000
                                // left gives 1000. Any mismatch sets the score to 0.
                                if (allCorrect) {
                                    score += 2000 * timeLeft / maxTime;
                                    lifelineTimer = 30;
                                    FontTable.playSound(3, 5);
                                } else {
                                    score = 0;
                                    lifelineTimer = 40;
                                    FontTable.playSound(3, 6);
                                }
                                // After subtracting 20 the pause before hiding is 10 ticks for a
                                // win and 20 for a loss.
                                lifelineTimer -= 20;
                                subState = 2;
                            }
                        }
                    } else if (subState == 2) {
                        if (--lifelineTimer <= 0) {
                            setAnswerStates((byte) 6);
                            subState = 3;
                            lifelineTimer = 5;
                        }
                    } else if (subState == 3 && --lifelineTimer <= 0) {
                        resultDialog = new MenuScreen(Main.app.canvas);
                        if (score == 0) {
                            resultDialog.layoutText(null, ResourceUtil.strings[102], this, true);
                        } else {
                            resultDialog.layoutText(null, ResourceUtil.format(101, new String[] {
                                "" + score
                            }), this, true);
                        }
                        if (!cheating && score > Progress.bestFastestScore[Progress.current]) {
                            Progress.bestFastestScore[Progress.current] = score;
                        }
                        resultDialog.enabled[0] = true;
                        resultDialog.enabled[1] = false;
                        ResourceUtil.show(resultDialog);
                        // The round's score becomes the banked score. Level 0 with state 9 then
                        // starts the first money question once this screen updates again.
                        finalScore = score;
                        currentLevel = 0;
                        delayTimer = 1;
                        gameState = 9;
                    }
                } else if (gameState == 3) {
                    if (--revealTimer <= 0) {
                        if (subState == 0) {
                            // A wrong answer deletes the saved game at once, so it cannot be
                            // resumed.
                            if (currentQuestion.correctIndex != selectedIndex - 4) {
                                ResourceUtil.deleteRecord(ResourceUtil.strings[122] + "s" + Progress.slotKey());
                                ResourceUtil.packName = "-1";
                                ResourceUtil.writeSaveRecord(0);
                                FontTable.playSound(3, 6);
                                FontTable.playSound(3, 10);
                            } else if (currentLevel >= guaranteedLevels[0]) {
                                FontTable.playSound(3, 5);
                                FontTable.playSound(3, 9);
                            } else {
                                FontTable.playSound(3, 9);
                            }
                            answerButtons[currentQuestion.correctIndex].setState((byte) 4);
                            subState = 1;
                            revealTimer = 12;
                        } else if (subState == 1) {
                            answerButtons[currentQuestion.correctIndex].setState((byte) 5);
                            subState = 2;
                            revealTimer = 5;
                        } else if (subState == 2) {
                            // Score for a correct answer: 1000, plus up to 800 for time left, plus
                            // 1000 per unused lifeline, plus 100 per level. For example, half the
                            // time left, two unused lifelines and level 3 give 1000 + 400 + 2000 +
                            // 300 = 3700.
                            if (currentQuestion.correctIndex == selectedIndex - 4) {
                                if (!cheating) {
                                    Progress.streak[Progress.current]++;
                                }
                                score += 1000 + 800 * timeLeft / maxTime;
                                for (int i = 0; i < 3; i++) {
                                    if (lifelineIcons[i].frame == 0) {
                                        score += 1000;
                                    }
                                }
                                score += currentLevel * 100;
                                currentLevel++;
                                if (!cheating) {
                                    Progress.totalTime[Progress.current] += maxTime - timeLeft;
                                }
                                // Reaching a guaranteed level banks the score in finalScore before
                                // the cheque animation starts.
                                if (isGuaranteedLevel(currentLevel)) {
                                    finalScore = score;
                                }
                                summaryButtons[0].setText(null, prizeLabels[currentLevel], 0);
                                summaryButtons[1].setText(null, "" + score, 0);
                                if (isGuaranteedLevel(currentLevel)) {
                                    dialogTimer = 30;
                                    // The final level gets 40 sparks and a 5-tick pause after the
                                    // pen; the other guaranteed levels get 20 sparks and 30 ticks.
                                    int sparkTotal = 20;
                                    if (currentLevel == finalLevel) {
                                        onFinalLevel = true;
                                        try {
                                            endImage = new TileImage("endscreen.png");
                                            flashTimer = 1;
                                        } catch (Exception ex) {
                                        }
                                        sparkTotal = 40;
                                        dialogTimer = 5;
                                    } else {
                                        onFinalLevel = false;
                                    }
                                    chequeIcon = new Sprite("cheque");
                                    chequeIcon.setPosition(width, (height - chequeIcon.getHeight()) / 2);
                                    // The position of the reached level in guaranteedLevels picks
                                    // the cheque text, string 80 + tier.
                                    int tier = 0;
                                    for (int i = 0; i < guaranteedLevels.length; i++) {
                                        if (currentLevel == guaranteedLevels[i]) {
                                            tier = i;
                                            break;
                                        }
                                    }
                                    chequeText = ResourceUtil.strings[tier + 80];
                                    String sampleAmount = ResourceUtil.strings[81];
                                    sparkIcon = new Sprite("spark");
                                    sparks = new Sprite[sparkTotal];
                                    sparkMirror = new boolean[sparkTotal];
                                    sparkSpeedY = new byte[sparkTotal];
                                    sparkSpeedX = new byte[sparkTotal];
                                    chequeNumbers = new Sprite("cheque_numbers");
                                    penIcon = new Sprite("pen");
                                    // Whether string 81 is all digits and commas decides between
                                    // the digit sprite and font 1 for the amount, and so how
                                    // chequeWidth is measured.
                                    numericCheque = isNumeric(sampleAmount);
                                    penIcon.setPosition(-penIcon.getWidth(), height / 2 - penIcon.getHeight());
                                    if (numericCheque) {
                                        chequeWidth = chequeNumbers.getWidth() * chequeText.length();
                                        chequeHeight = chequeNumbers.getHeight();
                                    } else {
                                        chequeWidth = FontRenderer.stringWidth(1, chequeText);
                                        chequeHeight = FontRenderer.baseline[1];
                                    }
                                    // Centres the amount; the pen starts just off the left edge,
                                    // half a pen height above the middle of the screen.
                                    chequeStartX = (width - chequeWidth) / 2;
                                    chequePhase = 0;
                                    gameState = 13;
                                    setAnswerStates((byte) 6);
                                } else {
                                    gameState = 8;
                                    dialogTimer = 30;
                                }
                                if (isGuaranteedLevel(currentLevel)) {
                                    FontTable.playSound(3, 8);
                                }
                                saveGame();
                            } else {
                                // The prize at stake is that of the next level, or of the current
                                // level on the last one. The level falls back to the highest
                                // guaranteed level reached. For example, if guaranteedLevels[0]
                                // were 5 and [1] were 10, a miss at level 7 would fall back to 5,
                                // and one at level 12 to 10.
                                int lostPrize = prizeValues[currentLevel == finalLevel ? currentLevel : currentLevel + 1];
                                if (currentLevel >= guaranteedLevels[1]) {
                                    currentLevel = guaranteedLevels[1];
                                } else if (currentLevel >= guaranteedLevels[0]) {
                                    currentLevel = guaranteedLevels[0];
                                } else {
                                    currentLevel = 0;
                                }
                                // The score drops back to what was banked at the last guaranteed
                                // level.
                                score = finalScore;
                                summaryButtons[0].setText(null, prizeLabels[currentLevel], 0);
                                summaryButtons[1].setText(null, "" + score, 0);
                                gameState = 10;
                                waitFrames = 40;
                                if (!cheating) {
                                    Progress.moneyLost[Progress.current] += lostPrize - prizeValues[currentLevel];
                                    Progress.gamesPlayed[Progress.current]++;
                                    Progress.totalWinnings[Progress.current] += prizeValues[currentLevel];
                                    levelPrize = prizeValues[currentLevel];
                                    if (score > Progress.bestScore[Progress.current]) {
                                        Progress.bestScore[Progress.current] = score;
                                    }
                                    Progress.totalScore[Progress.current] += score;
                                    int average;
                                    // Average seconds per level: the time spent divided by 1000
                                    // and by the level reached, with 1 used when the player ends
                                    // at level 0. Only a lower average replaces the best.
                                    if ((average = Progress.totalTime[Progress.current] / 1000 / (currentLevel == 0 ? 1 : currentLevel)) < Progress.bestAverageTime[Progress.current]) {
                                        Progress.bestAverageTime[Progress.current] = average;
                                    }
                                    if (Progress.streak[Progress.current] > Progress.bestStreak[Progress.current]) {
                                        Progress.bestStreak[Progress.current] = Progress.streak[Progress.current];
                                    }
                                    Progress.streak[Progress.current] = 0;
                                    Progress.save();
                                }
                            }
                            // gameState is 8, 10 or 13 here, so this lays out the two summary rows
                            // without the extra caption line.
                            layoutMenuItems(gameState == 12);
                            setAnswerStates((byte) 6);
                        }
                    }
                } else if (gameState == 4) {
                    if (ladderHeight > height) {
                        if (subState != 0 && subState != 2) {
                            if (subState == 1) {
                                scrollY -= 2;
                                int limit = height - ladderHeight;
                                if (scrollY <= limit) {
                                    scrollY = limit;
                                    subState = 2;
                                }
                                repaintNeeded = true;
                            } else if (subState == 3) {
                                scrollY += 2;
                                if (scrollY >= 0) {
                                    scrollY = 0;
                                    subState = 4;
                                }
                                repaintNeeded = true;
                            }
                        } else if (--frameCount < 0) {
                            subState++;
                            frameCount = 10;
                        }
                    }
                    if (ResourceUtil.isKeyPressed(16) || ResourceUtil.isKeyPressed(64)) {
                        repaintNeeded = true;
                        showingButtons = false;
                        showingPopup = false;
                        gameState = 9;
                        FontTable.playSound(3, 4);
                        delayTimer = 1;
                    }
                } else if (gameState == 7) {
                    if (subState == 0) {
                        if (--delayTimer <= 0) {
                            showingButtons = true;
                            showingPollBar = true;
                            repaintNeeded = true;
                            subState = 1;
                            FontTable.playSound(3, 7);
                            ResourceUtil.clearKeys();
                        }
                    } else if (subState == 1 && (ResourceUtil.isKeyPressed(16) || ResourceUtil.isKeyPressed(64))) {
                        showingPollBar = false;
                        gameState = 2;
                        selectedIndex = firstAvailableAnswer();
                        lifelineIcons[2].setFrame(2);
                        setAnswerStates((byte) 0);
                        ResourceUtil.clearKeys();
                        if (currentLevel < guaranteedLevels[0] && currentLevel >= 0) {
                            updateMusic();
                        }
                    }
                } else if (gameState == 5) {
                    if (!ResourceUtil.isKeyPressed(4) && !ResourceUtil.isKeyPressed(8)) {
                        if (ResourceUtil.isKeyPressed(16384)) {
                            if (Screen.pointerY > yesIcon.y && Screen.pointerY < yesIcon.y + yesIcon.getHeight()) {
                                if (Screen.pointerX > yesIcon.x && Screen.pointerX < yesIcon.x + yesIcon.getWidth()) {
                                    touchSelected = true;
                                    confirmChoice = 0;
                                    yesIcon.setFrame(1);
                                    noIcon.setFrame(0);
                                } else if (Screen.pointerX > noIcon.x && Screen.pointerX < noIcon.x + noIcon.getWidth()) {
                                    touchSelected = true;
                                    confirmChoice = 1;
                                    yesIcon.setFrame(0);
                                    noIcon.setFrame(1);
                                }
                            }
                            ResourceUtil.clearKeys();
                        } else if (ResourceUtil.isKeyPressed(16) || ResourceUtil.isKeyPressed(64) || touchSelected) {
                            touchSelected = false;
                            if (confirmChoice == 0) {
                                // Yes locks the answer; No returns to answering. In both cases the
                                // question text replaces the prompt.
                                lockAnswer();
                            } else {
                                gameState = 2;
                                ResourceUtil.clearKeys();
                            }
                            questionPanel.setText(null, currentQuestion.question, 0);
                        }
                    } else {
                        if (confirmChoice == 0) {
                            confirmChoice = 1;
                        } else {
                            confirmChoice = 0;
                        }
                        yesIcon.nextFrame();
                        noIcon.nextFrame();
                    }
                } else if (gameState == 8) {
                    if (--dialogTimer <= 0) {
                        showingNext = false;
                        if (currentLevel >= guaranteedLevels[0]) {
                            subState = 0;
                            frameCount = 15;
                            scrollY = 0;
                            gameState = 4;
                            setAnswerStates((byte) 6);
                        } else {
                            delayTimer = 1;
                            setAnswerStates((byte) 6);
                            gameState = 9;
                            updateMusic();
                        }
                    }
                } else if (gameState == 13) {
                    for (int i = 0; i < sparkCount; i++) {
                        sparks[i].setPosition(sparks[i].x - sparkSpeedX[i], sparks[i].y + sparkSpeedY[i]);
                        sparks[i].nextFrame();
                    }
                    // A spark is added every third tick until all but the last slot of sparks is
                    // filled. Sparks start just above the top edge in the right three quarters of
                    // the screen and drift left and down.
                    if (++sparkTimer >= 3 && sparkCount < sparks.length - 1) {
                        sparks[sparkCount] = new Sprite(sparkIcon);
                        sparks[sparkCount].setSequence(numberFrames[ResourceUtil.random(numberFrames.length)]);
                        sparks[sparkCount].setPosition(width / 4 + ResourceUtil.random(width * 3 / 4), -sparkIcon.getHeight() + 1);
                        sparkSpeedX[sparkCount] = (byte) ResourceUtil.random(4);
                        sparkSpeedY[sparkCount] = (byte) (4 + ResourceUtil.random(4));
                        if (currentLevel == finalLevel) {
                            // Only on the final level can a spark be drawn in front of the cheque.
                            sparkMirror[sparkCount] = ResourceUtil.randomValue() % 2 == 0;
                        } else {
                            sparkMirror[sparkCount] = false;
                        }
                        sparkCount++;
                        sparkTimer = 0;
                    }
                    // Cheque slides in, the pen writes the amount, then the cheque slides out
                    if (chequePhase == 0) {
                        // The cheque slides in by half the remaining distance each tick, at least
                        // 1 pixel. From x 240 to a target of 20 it steps 110, 55, 27, 14, 7, 3, 2,
                        // 1 and 1.
                        int targetX = (width - chequeIcon.getWidth()) / 2;
                        if (chequeIcon.x > targetX) {
                            int step;
                            if ((step = (chequeIcon.x - targetX) / 2) < 1) {
                                step = 1;
                            }
                            chequeIcon.setPosition(chequeIcon.x - step, chequeIcon.y);
                        } else {
                            chequePhase = 1;
                        }
                    } else if (chequePhase == 1) {
                        // The pen approaches the amount in halving steps of at least a quarter
                        // digit width. It then crosses the amount a quarter digit per tick with a
                        // random vertical wobble within half the text height, and leaves the
                        // screen a full digit width per tick.
                        if (penIcon.x < chequeStartX) {
                            int step;
                            if ((step = (chequeStartX - penIcon.x) / 2) < chequeNumbers.getWidth() / 4) {
                                step = chequeNumbers.getWidth() / 4;
                            }
                            penIcon.setPosition(penIcon.x + step, penIcon.y);
                        } else if (penIcon.x < chequeStartX + chequeWidth) {
                            penIcon.setPosition(penIcon.x + chequeNumbers.getWidth() / 4,
                                    ResourceUtil.randomValue() % chequeHeight / 2 + height / 2 - penIcon.getHeight());
                        } else if (penIcon.x < width) {
                            penIcon.setPosition(penIcon.x + chequeNumbers.getWidth(), height / 2 - penIcon.getHeight());
                        } else {
                            chequePhase = 2;
                        }
                    } else if (chequePhase == 2) {
                        // Phase 2 holds the written cheque for dialogTimer ticks, then sets a
                        // 20-tick pause for phase 4.
                        if (--dialogTimer <= 0) {
                            chequePhase = 3;
                            dialogTimer = 20;
                        }
                    } else if (chequePhase == 3) {
                        // The step is half the distance past the centred position, so it grows
                        // each tick and the cheque leaves the screen faster and faster.
                        int targetX = (width - chequeIcon.getWidth()) / 2;
                        if (chequeIcon.x + chequeIcon.getWidth() > 0) {
                            int step;
                            if ((step = (targetX - chequeIcon.x) / 2) < 1) {
                                step = 1;
                            }
                            chequeIcon.setPosition(chequeIcon.x - step, chequeIcon.y);
                        } else {
                            chequePhase = 4;
                        }
                    } else if (--dialogTimer <= 0) {
                        if (ResourceUtil.isDemo()) {
                            ResourceUtil.state = 40;
                            return;
                        }
                        endImage = null;
                        chequeIcon = null;
                        chequeNumbers = null;
                        sparks = null;
                        sparkIcon = null;
                        penIcon = null;
                        sparkSpeedX = null;
                        sparkSpeedY = null;
                        sparkCount = 0;
                        // Winning the final level records a won game and goes to the end summary
                        // for 60 ticks.
                        if (currentLevel == finalLevel) {
                            gameState = 10;
                            waitFrames = 60;
                            showingCheque = true;
                            showingMenu = false;
                            showingNext = true;
                            showingQuestion = true;
                            layoutMenuItems(true);
                            activeButtons = summaryButtons;
                            setAnswerStates((byte) 0);
                            if (!cheating) {
                                Progress.gamesPlayed[Progress.current]++;
                                Progress.gamesWon[Progress.current]++;
                                Progress.totalWinnings[Progress.current] += prizeValues[currentLevel];
                                Progress.totalScore[Progress.current] += score;
                                levelPrize = prizeValues[currentLevel];
                                if (score > Progress.bestScore[Progress.current]) {
                                    Progress.bestScore[Progress.current] = score;
                                }
                                int average;
                                // currentLevel equals finalLevel here, so the average time is
                                // divided by 15.
                                if ((average = Progress.totalTime[Progress.current] / 1000 / currentLevel) < Progress.bestAverageTime[Progress.current]) {
                                    Progress.bestAverageTime[Progress.current] = average;
                                }
                                if (Progress.streak[Progress.current] > Progress.bestStreak[Progress.current]) {
                                    Progress.bestStreak[Progress.current] = Progress.streak[Progress.current];
                                }
                                Progress.save();
                            }
                        } else {
                            gameState = 8;
                            dialogTimer = 30;
                            showingNext = true;
                            activeButtons = summaryButtons;
                            setAnswerStates((byte) 0);
                        }
                    }
                    repaintNeeded = true;
                } else if (gameState == 10) {
                    if (--waitFrames <= 0 || ResourceUtil.isKeyPressed(16) || ResourceUtil.isKeyPressed(64)) {
                        showingNext = false;
                        showingQuestion = false;
                        showingCheque = false;
                        currentLevel = 0;
                        gameState = 11;
                        endStep = 0;
                        setAnswerStates((byte) 6);
                    }
                } else if (gameState == 11) {
                    if (endStep == 0) {
                        ResourceUtil.deleteRecord(ResourceUtil.strings[122] + "s" + Progress.slotKey());
                        ResourceUtil.packName = "-1";
                        ResourceUtil.writeSaveRecord(0);
                        endStep = 1;
                        if (gameOverPending) {
                            gameOverMenu = new MenuScreen(Main.app.canvas);
                            gameOverMenu.setTextContent(ResourceUtil.strings[92], ResourceUtil.strings[93], this);
                            gameOverMenu.showOverlay(mainMenu, app);
                            gameOverMenu.enabled[0] = true;
                            gameOverMenu.enabled[1] = false;
                            ResourceUtil.show(gameOverMenu);
                        } else if (!cheating && insertHighScore(score)) {
                            // The notice shows the rank 1-based, so newScore 0 appears as 1.
                            String[] as2 = {
                                "" + (newScore + 1), "" + score
                            };
                            (highScoreNotice = new MenuScreen(Main.app.canvas)).layoutText(ResourceUtil.strings[24], ResourceUtil.format(25, as2), this, true);
                            highScoreNotice.enabled[0] = true;
                            highScoreNotice.enabled[1] = false;
                            ResourceUtil.show(highScoreNotice);
                        } else {
                            ResourceUtil.show(mainMenu);
                            FontTable.playSound(3, 0);
                        }
                    }
                    if (ResourceUtil.isDemo()) {
                        ResourceUtil.state = 40;
                        return;
                    }
                } else if (gameState == 9 && --delayTimer <= 0) {
                    if (ResourceUtil.isDemo() && ResourceUtil.demoFlag > 0) {
                        System.out.println("Money Level: " + currentLevel + ", demoLimit: " + ResourceUtil.demoFlag);
                        int limit = ResourceUtil.demoFlag;
                        if (currentLevel >= limit && currentLevel != 15) {
                            ResourceUtil.showEndState(3);
                        } else {
                            startLevel(currentLevel, -1);
                        }
                    } else {
                        startLevel(currentLevel, -1);
                    }
                    showingMenu = true;
                }
            }
            // Updates each active button and records whether all are hidden (state 7) or all shown
            // (state 1), and whether this tick completed that by moving from 6 to 7 or from 0 to
            // 1.
            boolean allHidden = true;
            boolean allShown = true;
            boolean justHidden = false;
            boolean justShown = false;
            for (int i = 0; i < activeButtons.length; i++) {
                byte before = activeButtons[i].state;
                activeButtons[i].update();
                byte after;
                if ((after = activeButtons[i].state) != 7) {
                    allHidden = false;
                }
                if (before == 6 && after == 7) {
                    justHidden = true;
                }
                if (after != 1) {
                    allShown = false;
                }
                if (before == 0 && after == 1) {
                    justShown = true;
                }
            }
            // The flags stay set for the state logic, but the handlers below run only on the tick
            // the transition completed.
            if (allHidden) {
                buttonsHidden = true;
                allHidden = justHidden;
            }
            if (allShown) {
                buttonsShown = true;
                allShown = justShown;
            }
            // When a hide completes, the next button set is brought in for the state: the summary
            // rows for 8 and 10, all answers for 2, the lone question for 1, or the level list for
            // 4.
            if (allHidden) {
                ResourceUtil.clearKeys();
                if (gameState == 8) {
                    showingNext = true;
                    activeButtons = summaryButtons;
                    setAnswerStates((byte) 0);
                    return;
                }
                if (gameState == 10) {
                    showingMenu = false;
                    showingNext = true;
                    showingQuestion = true;
                    activeButtons = summaryButtons;
                    setAnswerStates((byte) 0);
                    return;
                }
                if (gameState == 2) {
                    showingButtons = true;
                    activeButtons = allButtons;
                    setAnswerStates((byte) 0);
                    return;
                }
                if (gameState == 1) {
                    showingButtons = true;
                    activeButtons = bottomButtons;
                    setAnswerStates((byte) 0);
                    return;
                }
                if (gameState != 7 && gameState == 4) {
                    showingButtons = true;
                    showingPopup = true;
                    repaintNeeded = true;
                    return;
                }
            } else if (allShown) {
                ResourceUtil.clearKeys();
                if (gameState == 2 || gameState == 1) {
                    if (!introPlayed && (currentLevel >= guaranteedLevels[0] || currentLevel == 0)) {
                        introPlayed = true;
                        updateMusic();
                    }
                    showingButtons = true;
                    setAnswerSelected(selectedIndex, true);
                    if (currentLevel == 15 && gameState == 2) {
                        for (int i = 0; i < orderCount; i++) {
                            answerButtons[chosenOrder[i]].setState((byte) 3);
                        }
                    }
                }
            }
            return;
        }
        // Opens the in-game menu. The walk-away item is offered only in states 1 and 2 with
        // buttons settled, and not on level 0 or in round 15.
        menuClosed = false;
        gameMenu = new MenuScreen(Main.app.canvas);
        Vector vector = new Vector();
        vector.addElement(ResourceUtil.strings[130]);
        if ((gameState == 2 || gameState == 1) && (buttonsShown || buttonsHidden) && currentLevel != 0 && currentLevel != 15) {
            vector.addElement(ResourceUtil.strings[7]);
        }
        vector.addElement(ResourceUtil.strings[1]);
        if (upsellType == 1 || upsellType == 2) {
            vector.addElement(ResourceUtil.strings[124]);
        }
        vector.addElement(ResourceUtil.strings[3]);
        vector.addElement(ResourceUtil.strings[4]);
        vector.addElement(ResourceUtil.strings[5]);
        vector.addElement(ResourceUtil.strings[147]);
        String[] as = new String[vector.size()];
        for (int i = 0; i < as.length; i++) {
            as[i] = (String) vector.elementAt(i);
        }
        gameMenu.setItemsWithInfo(as, this, this);
        if (ResourceUtil.demoFlag == 2) {
            gameMenu.selectable[0] = false;
        }
        gameMenu.showOverlay(this, app);
        FontTable.stopSound(1);
        menuOpen = true;
        ResourceUtil.show(gameMenu);
        keyFlashTimer = 4;
    }

    /**
     * Locks the focused answer and starts the reveal. It waits 10 ticks, or 15 above level 8 (10 +
     * 10 / 2), and the timer stops.
     */
    private void lockAnswer() {
        showingButtons = false;
        subState = 0;
        answerButtons[selectedIndex - 4].setState((byte) 3);
        revealTimer = 10;
        if (currentLevel > 8) {
            revealTimer += revealTimer >> 1;
        }
        gameState = 3;
        timerPaused = true;
    }

    /**
     * Starts the same animation state on every active button and clears the settled flags, so the
     * state logic in update pauses until the buttons finish.
     */
    private void setAnswerStates(byte state) {
        buttonsShown = false;
        buttonsHidden = false;
        for (int i = 0; i < activeButtons.length; i++) {
            activeButtons[i].setState(state);
        }
    }

    /**
     * Returns the focus index (4-7) of the first answer still shown, or 4 when none has text.
     */
    private int firstAvailableAnswer() {
        for (int i = 0; i < answerButtons.length; i++) {
            if (answerButtons[i].text != null) {
                return i + 4;
            }
        }
        return 4;
    }

    // Indices 0-2 are the lifelines, 3 the question panel and 4-7 the answers
    private boolean setAnswerSelected(int i, boolean flag) {
        if (i >= 3) {
            int state;
            if (flag) {
                state = 2;
            } else {
                state = 1;
            }
            if (i == 3) {
                if (!timedMode) {
                    return false;
                }
                questionPanel.setState((byte) state);
            } else {
                i -= 4;
                if (answerButtons[i].text == null || answerButtons[i].state == 3) {
                    return false;
                }
                answerButtons[i].setState((byte) state);
            }
            return true;
        }
        if (currentLevel == 15) {
            return false;
        }
        if (lifelineIcons[i].frame == 2) {
            return false;
        }
        if (flag) {
            lifelineIcons[i].setFrame(1);
        } else {
            lifelineIcons[i].setFrame(0);
        }
        return true;
    }

    /**
     * Draws the three lifeline icons in a row centred across the screen, 1 pixel apart, at top +
     * timedOffset.
     */
    public final void paintLifelines(Graphics graphics, int top) {
        int y = top + timedOffset;
        int x = (width - lifelineIcons[0].getWidth() * 3 - 2) / 2;
        for (int i = 0; i < 3; i++) {
            lifelineIcons[i].paint(graphics, x, y);
            x += lifelineIcons[i].getWidth() + 1;
        }
    }

    /**
     * Falls back to a solid fill until the background image is loaded.
     */
    public final void paintBackground(Graphics graphics) {
        if (background == null) {
            graphics.setColor(0x131216);
            graphics.fillRect(0, 0, width, height);
            return;
        }
        background.draw(graphics, 0, 0);
    }

    /**
     * True when level is one of the entries in guaranteedLevels.
     */
    private static boolean isGuaranteedLevel(int level) {
        for (int i = 0; i < guaranteedLevels.length; i++) {
            if (guaranteedLevels[i] == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the levels from finalLevel down to 1 below the lifeline row, starting at scrollY. Rows
     * above the screen are skipped and drawing stops at the bottom edge. The current level gets a
     * filled bar, guaranteed and current levels get white numbers, and levels up to the current
     * one get a dot.
     */
    private void drawLevelList(Graphics graphics) {
        int labelWidth = FontRenderer.stringWidth(0, prizeLabels[finalLevel]);
        int numberWidth = FontRenderer.stringWidth(0, "" + finalLevel);
        int rowWidth = labelWidth + numberWidth + ellipse.getWidth() + 4;
        int left = (width - rowWidth) / 2;
        int top = this.scrollY;
        paintLifelines(graphics, top);
        int rowY = top + (lifelineIcons[0].getHeight() + timedOffset + FontTable.lineHeight);
        int level = finalLevel;
        for (; level > 0 && rowY < height; rowY += FontTable.lineHeight, level--) {
            if (rowY - 1 + FontTable.lineHeight >= 0) {
                if (level == currentLevel) {
                    ResourceUtil.setColor(graphics, 15907854);
                    graphics.fillRect(left - 5, rowY + 1, rowWidth + 10, FontTable.lineHeight + FontTable.lineGap - 1);
                }
                if (!isGuaranteedLevel(level) && level != currentLevel) {
                    ResourceUtil.setColor(graphics, 15907854);
                } else {
                    ResourceUtil.setColor(graphics, 16777215);
                }
                FontRenderer.drawString(0, graphics, "" + level, left + numberWidth, rowY, Graphics.TOP | Graphics.RIGHT);
                if (level == currentLevel) {
                    ResourceUtil.setColor(graphics, 0);
                }
                FontRenderer.drawString(0, graphics, prizeLabels[level], left + rowWidth - labelWidth, rowY, Graphics.TOP | Graphics.LEFT);
                if (level <= currentLevel) {
                    ellipse.paintFrame(graphics, 0, left + numberWidth + 2, FontTable.lineGap + rowY + (FontRenderer.lineHeight[0] - ellipse.getHeight()) / 2);
                }
            }
        }
    }

    /**
     * Draws the screen for the current state: the lifelines, prize label and countdown while
     * answering, the cheque scene in state 13, the captions or poll chart chosen by the flags, the
     * active buttons, the prompt icons and the soft keys.
     */
    public final void paint(Graphics graphics) {
        if (gameState == 0) {
            return;
        }
        int timerX = width - this.timerIcon.getWidth() - 1;
        if (repaintNeeded) {
            paintBackground(graphics);
        }
        if (!showingPopup && gameState != 10 && gameState != 11 && gameState != 12 && gameState != 13) {
            if (currentLevel == 15 && scoreItem != null) {
                scoreItem.paint(graphics);
            }
            if (!showingPollBar && currentLevel != 15) {
                paintLifelines(graphics, 0);
            }
            if (gameState != 8 && gameState != 4 && gameState != 9) {
                if (!showingPollBar && repaintNeeded) {
                    if (currentLevel != 15) {
                        ResourceUtil.drawShadowText(graphics, prizeLabels[currentLevel + 1], width >> 1, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                // The timer icon's frame advances with the elapsed fraction: at the start frame 0,
                // at zero the last frame; with 9 frames and half the time gone it is frame 4.
                int frame = (maxTime - timeLeft) * (this.timerIcon.frames.length - 1) / maxTime;
                this.timerIcon.paintFrame(graphics, frame, timerX, 1);
                int seconds = (timeLeft + 999) / 1000;
                int digitsX = timerX + (this.timerIcon.getWidth() >> 1);
                int digitsY = 1 + (this.timerIcon.getHeight() >> 1);
                String s = "" + seconds;
                // Centres the digits on the timer icon with 1 pixel between them; 40 seconds with
                // 8-pixel digits is 17 pixels wide.
                int x = digitsX - (s.length() * (digitWidth + 1) - 1) / 2;
                int y = digitsY - (digitHeight + 1) / 2;
                for (int i = 0; i < s.length(); i++) {
                    int digit = s.charAt(i) - 48;
                    timerImage.x = (short) x;
                    timerImage.y = (short) y;
                    timerImage.paintFrame(graphics, digit, 0, 0);
                    x += digitWidth + 1;
                }
            }
        }
        // The end image with its level list shows only on the final level and only while the
        // cheque is on screen, after the white flash frames.
        if (gameState == 13) {
            if (endImage != null && chequeIcon.x < width) {
                if (flashTimer > 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, width, height);
                    flashTimer--;
                } else {
                    endImage.draw(graphics, 0, 0);
                    drawLevelList(graphics);
                }
            }
            for (int i = 0; i < sparkCount; i++) {
                if (!sparkMirror[i]) {
                    sparks[i].paint(graphics, 0, 0);
                }
            }
            chequeIcon.paint(graphics, 0, 0);
            // Clipping to the pen's x shows only the part of the amount the pen has already
            // passed.
            graphics.setClip(0, 0, penIcon.x, height);
            // The amount moves with the cheque: the cheque's offset from its centred position is
            // added to chequeStartX, so the text slides in and out with it.
            int chequeLeft = (width - chequeIcon.getWidth()) / 2;
            if (numericCheque) {
                drawDigits(graphics, chequeText, chequeIcon.x - chequeLeft + chequeStartX, (height - chequeNumbers.getHeight()) / 2);
            } else {
                FontRenderer.drawString(1, graphics, chequeText, chequeIcon.x - chequeLeft + chequeStartX,
                        chequeIcon.y + (chequeIcon.getHeight() - FontRenderer.lineHeight[1]) / 2, Graphics.TOP | Graphics.LEFT, 0);
            }
            graphics.setClip(0, 0, width, height);
            for (int i = 0; i < sparkCount; i++) {
                if (sparkMirror[i]) {
                    sparks[i].paint(graphics, 0, 0);
                }
            }
            if (chequePhase == 1) {
                penIcon.paint(graphics, 0, 0);
            }
        }
        if (showingPopup && repaintNeeded) {
            drawLevelList(graphics);
        } else if (showingQuestion && repaintNeeded) {
            if (showingCheque) {
                FontRenderer.drawString(0, graphics, ResourceUtil.strings[45], centerX, summaryButtons[0].y / 2 - FontRenderer.baseline[0], Graphics.TOP | Graphics.HCENTER);
            }
            FontRenderer.drawString(0, graphics, ResourceUtil.strings[44], summaryButtons[0].x + summaryButtons[0].getWidth() / 2,
                    summaryButtons[0].y - FontRenderer.baseline[0], Graphics.TOP | Graphics.HCENTER);
        } else if (showingPollBar && repaintNeeded) {
            // Ask-the-audience bar chart
            int cell = barImage.width - 4;
            // The chart is eight cells wide; answer i's bar is centred on the boundary between
            // cells 2i and 2i + 1, and the letters are separated by dots at the even boundaries.
            int chartWidth = cell << 3;
            int chartHeight = barImage.height;
            int chartX = (width - chartWidth) / 2;
            int chartY = height - Math.max(confirmIcon.getHeight(), FontRenderer.lineHeight[0] + 4) - chartHeight;
            int lineX = chartX + cell - 1;
            int lineY = chartY + cell - 1;
            int rows = barImage.height / cell;
            ResourceUtil.setColor(graphics, 6850746);
            for (int i = 1; i < 8; i++) {
                graphics.fillRect(lineX, chartY, 2, chartHeight);
                lineX += cell;
            }
            for (int i = 1; i < rows; i++) {
                graphics.fillRect(chartX, lineY, chartWidth, 2);
                lineY += cell;
            }
            graphics.drawRect(chartX, chartY, chartWidth - 1, chartHeight - 1);
            for (int i = 0; i < 4; i++) {
                // Bar height is proportional to the percentage: 46 percent of a 100-pixel chart is
                // 46 pixels, revealed from the bottom by the clip.
                int barHeight = chartHeight * audienceYs[i] / 100;
                int barX = chartX + i * 2 * cell + cell - barImage.width / 2;
                graphics.setClip(barX, chartY + chartHeight - barHeight, barImage.width, barHeight);
                barImage.draw(graphics, barX, chartY);
                graphics.setClip(0, 0, width, height);
                ResourceUtil.setColor(graphics, 15907854);
                int labelX = barX + barImage.width / 2;
                int labelY = chartY + chartHeight + 2;
                FontRenderer.drawString(0, graphics, answerTexts[i], labelX, labelY, Graphics.TOP | Graphics.HCENTER);
                if (i != 0) {
                    ellipse.paintFrame(graphics, 1, chartX + 2 * i * cell - ellipse.getWidth() / 2, labelY + (FontRenderer.lineHeight[0] - ellipse.getHeight()) / 2);
                }
                FontRenderer.drawString(0, graphics, audienceYs[i] + "%", labelX, chartY - 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if (showingNext && repaintNeeded) {
            if (!showingQuestion) {
                FontRenderer.drawString(0, graphics, ResourceUtil.strings[43], summaryButtons[0].x + summaryButtons[1].getWidth() / 2,
                        summaryButtons[0].y - FontRenderer.baseline[0], Graphics.TOP | Graphics.HCENTER);
            }
            FontRenderer.drawString(0, graphics, ResourceUtil.strings[36], summaryButtons[1].x + summaryButtons[1].getWidth() / 2,
                    summaryButtons[1].y - FontRenderer.baseline[0], Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setClip(0, 0, width, height);
        for (int i = 0; i < activeButtons.length; i++) {
            if (i != 4 && gameState == 14) {
                if (activeButtons[i].state == 3) {
                    // Blink the answer currently being revealed
                    if ((ResourceUtil.frameCount & 2) > 0 && i == chosenOrder[lifelineIndex]) {
                        activeButtons[i].setState((byte) 1);
                        activeButtons[i].paint(graphics);
                        activeButtons[i].setState((byte) 3);
                    } else {
                        activeButtons[i].paint(graphics);
                    }
                } else {
                    activeButtons[i].paint(graphics);
                }
            } else {
                activeButtons[i].paint(graphics);
            }
        }
        // The Yes/No icons belong to the final-answer prompt, and the tick to the friend's reply.
        if (gameState == 5) {
            yesIcon.paint(graphics, 0, 0);
            noIcon.paint(graphics, 0, 0);
        } else if (gameState == 6 && subState == 2) {
            tickIcon.paintFrame(graphics, 0, 0, 0);
        }
        if (showingButtons && (gameState != 6 || subState != 2)) {
            paintSoftKey(graphics, 64, confirmIcon);
        }
        if (showingMenu) {
            paintSoftKey(graphics, 128, menuIcon);
        }
        repaintNeeded = false;
    }

    /**
     * Draws a soft-key icon on its label panel. Key 64 goes bottom-left and key 128 bottom-right;
     * ResourceUtil.mirrored swaps the sides. Any other key draws nothing.
     */
    public final void paintSoftKey(Graphics graphics, int key, Sprite sprite) {
        if (key == 64) {
            if (!ResourceUtil.mirrored) {
                labelPanel.paintFrame(graphics, 0, 0, height - labelPanel.getHeight());
                sprite.paint(graphics, 0, height - sprite.getHeight());
                return;
            }
        } else {
            if (key != 128) {
                return;
            }
            if (ResourceUtil.mirrored) {
                labelPanel.paintFrame(graphics, 0, 0, height - labelPanel.getHeight());
                sprite.paint(graphics, 0, height - sprite.getHeight());
                return;
            }
        }
        labelPanel.paintFrame(graphics, 1, width - labelPanel.getWidth(), height - labelPanel.getHeight());
        sprite.paint(graphics, width - sprite.getWidth(), height - sprite.getHeight());
    }

    /**
     * Reads one question for level. The questions come from resource files when packName contains
     * string 206, and from the unpacked question pack otherwise. With forcedIndex below 0 the next
     * unasked question is chosen and remembered; otherwise forcedIndex is used. Any read failure
     * returns null.
     */
    private LevelData loadQuestion(int level, int forcedIndex) {
        InputStream inputstream = null;
        byte[] abyte0 = null;
        // The resource file name is string 122 + "_" + the level file; if that is not found the
        // plain level file is opened. Round 15 uses "ff.bin", and money level n uses "q" + n +
        // ".bin".
        if (ResourceUtil.packName.indexOf(ResourceUtil.strings[206]) != -1) {
            String s;
            if (level == 15) {
                s = ResourceUtil.strings[122] + "_" + "ff.bin";
            } else {
                s = ResourceUtil.strings[122] + "_" + "q" + level + ".bin";
            }
            if ((inputstream = ResourceUtil.openResource(s)) == null) {
                String s1;
                if (level == 15) {
                    s1 = "ff.bin";
                } else {
                    s1 = "q" + level + ".bin";
                }
                inputstream = ResourceUtil.openResource(s1);
            }
        } else if (level == 15) {
            // In the packed form, entry 0 holds the fastest-finger questions and entry level + 1 a
            // money level.
            abyte0 = ResourceUtil.unpack(0, ResourceUtil.questionPack);
        } else {
            abyte0 = ResourceUtil.unpack(level + 1, ResourceUtil.questionPack);
        }
        try {
            DataInputStream datainputstream;
            if (ResourceUtil.packName.indexOf(ResourceUtil.strings[206]) != -1) {
                datainputstream = new DataInputStream(inputstream);
            } else {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                datainputstream = new DataInputStream(bytearrayinputstream);
            }
            int count = datainputstream.readInt();
            if (ResourceUtil.isDemo()) {
                // The demo asks only from the first three questions of each level.
                count = 3;
            }
            if (forcedIndex < 0) {
                // The question order is seeded and remembered so questions do not repeat
                int seed = -1;
                byte asked = 0;
                try {
                    ByteArrayInputStream bytearrayinputstream1 = new ByteArrayInputStream(ResourceUtil.loadIndexedRecord("qqq", level));
                    DataInputStream datainputstream1;
                    seed = (datainputstream1 = new DataInputStream(bytearrayinputstream1)).readInt();
                    asked = datainputstream1.readByte();
                    datainputstream1.close();
                    // Once every question of the level has been asked, the stored seed is dropped
                    // and a new order starts.
                    if (asked >= count) {
                        seed = -1;
                    }
                } catch (Exception ex) {
                }
                if (seed == -1) {
                    seed = (int) System.currentTimeMillis();
                    asked = 0;
                }
                boolean[] used = new boolean[count];
                ResourceUtil.seedRandomWith(seed);
                // Replays the draws from the stored seed to pick asked + 1 distinct questions and
                // keeps the last, which relies on ResourceUtil.random repeating its sequence after
                // the same seed. With asked 2, the third question of that order is used, never one
                // of the first two.
                for (int i = 0; i <= asked; i++) {
                    int position = 0;
                    int pick = ResourceUtil.random(count - i);
                    for (int j = 0; j < count; j++) {
                        if (!used[j]) {
                            if (pick == position) {
                                questionIndex = j;
                                used[j] = true;
                                break;
                            }
                            position++;
                        }
                    }
                }
                // Stores the seed and the count plus one, so the next call for this level moves
                // one question further.
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream;
                (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeInt(seed);
                dataoutputstream.writeByte(asked + 1);
                ResourceUtil.saveIndexedRecord("qqq", level, bytearrayoutputstream.toByteArray());
                dataoutputstream.close();
            } else {
                questionIndex = forcedIndex;
            }
            // Skips earlier entries: five strings each, plus two bytes on money levels.
            for (int i = 0; i < questionIndex; i++) {
                datainputstream.readUTF();
                datainputstream.readUTF();
                datainputstream.readUTF();
                datainputstream.readUTF();
                datainputstream.readUTF();
                if (level != 15) {
                    datainputstream.readByte();
                    datainputstream.readByte();
                }
            }
            String s2 = datainputstream.readUTF();
            String s3 = datainputstream.readUTF();
            String s4 = datainputstream.readUTF();
            String s5 = datainputstream.readUTF();
            String s6 = datainputstream.readUTF();
            byte byte1 = 0;
            byte byte3 = 0;
            if (level != 15) {
                byte1 = datainputstream.readByte();
                byte3 = datainputstream.readByte();
            }
            datainputstream.close();
            // The two bytes, read only on money levels, follow the five strings; in round 15 both
            // stay 0.
            return new LevelData(s2, s3, s4, s5, s6, byte1, byte3, level);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Clears the state of the last game and starts a new one. Setting 1 starts in the
     * fastest-finger round instead of level 0.
     */
    private void resetGame() {
        levelPrize = 0;
        onFinalLevel = false;
        cheating = false;
        spareMenu = null;
        spareDialog = null;
        gameOverMenu = null;
        gameOverPending = false;
        spareDialog = null;
        for (int i = 0; i < 3; i++) {
            lifelineIcons[i].setFrame(0);
        }
        finalScore = 0;
        score = 0;
        if (FontTable.settings[1]) {
            currentLevel = 15;
        } else {
            currentLevel = 0;
        }
        // delayTimer 1 in state 9 starts the level on the next tick. buttonsHidden is set so the
        // state logic runs even though no buttons are active yet.
        delayTimer = 1;
        gameState = 9;
        ResourceUtil.show(this);
        FontTable.playSound(3, 3);
        buttonsHidden = true;
        showingMenu = false;
        showingButtons = false;
        menuPending = false;
        showingNext = false;
        showingQuestion = false;
        showingCheque = false;
        showingPollBar = false;
        showingPopup = false;
        activeButtons = new MenuItem[0];
        buildSettingsMenu(false);
    }

    /**
     * Resumes the saved game: it reads the record in saveGame's order, restores the used lifelines
     * (bit clear means frame 2) and the scores, loads the pack, and starts that level with a new
     * question. Any failure shows a dialog over the main menu.
     */
    private void restoreGame() {
        try {
            byte[] abyte0 = ResourceUtil.loadRecord(ResourceUtil.strings[122] + "s" + Progress.slotKey());
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream;
            currentLevel = (datainputstream = new DataInputStream(bytearrayinputstream)).readByte();
            questionIndex = datainputstream.readByte();
            byte unusedLifelines = datainputstream.readByte();
            for (int i = 0; i < 3; i++) {
                lifelineIcons[i].setFrame((unusedLifelines & 1 << i) == 0 ? 2 : 0);
            }
            cheating = false;
            score = datainputstream.readInt();
            finalScore = datainputstream.readInt();
            ResourceUtil.packName = datainputstream.readUTF();
            datainputstream.close();
            // Packs other than the built-in one are read back into questionPack before the level
            // loads.
            if (ResourceUtil.packName.indexOf(ResourceUtil.strings[206]) == -1) {
                ResourceUtil.questionPack = ResourceUtil.readLangRecord(ResourceUtil.packName);
            }
            startLevel(currentLevel, -1);
            ResourceUtil.show(this);
            if (currentLevel < guaranteedLevels[0] && currentLevel > 0) {
                updateMusic();
            }
            showingMenu = true;
            menuPending = false;
            showingButtons = false;
        } catch (Exception ex) {
            MenuScreen menuscreen;
            (menuscreen = new MenuScreen(Main.app.canvas)).setTextContent(ResourceUtil.strings[130], ResourceUtil.strings[46], this);
            menuscreen.showOverlay(mainMenu, app);
            ResourceUtil.show(menuscreen);
        }
        showingPopup = false;
        buildSettingsMenu(false);
    }

    public final void startNewGame() {
        resetGame();
    }

    /**
     * Lists the saved packs with the game engine as listener and prepares the delete confirmation
     * over that list. With no saved packs it only rebuilds the settings menu.
     */
    private void showPackList(MenuScreen menuscreen) {
        if (ResourceUtil.savedNames.size() == 0) {
            buildSettingsMenu(false);
            return;
        }
        String[] as = new String[ResourceUtil.savedNames.size()];
        for (int i = 0; i < as.length; i++) {
            as[i] = (String) ResourceUtil.savedNames.elementAt(i);
        }
        packListMenu = new MenuScreen(Main.app.canvas);
        packListMenu.setItems(ResourceUtil.strings[195], null, as, true, 0, ResourceUtil.gameEngine);
        packListMenu.showOverlay(menuscreen, app);
        ResourceUtil.show(packListMenu);
        String[] as1 = {
            ResourceUtil.strings[161], ResourceUtil.strings[162]
        };
        packDeleteMenu = new MenuScreen(Main.app.canvas);
        packDeleteMenu.setItems(ResourceUtil.strings[203], null, as1, true, 0, ResourceUtil.gameEngine);
        packDeleteMenu.showOverlay(packListMenu, app);
    }

    /**
     * Returns both soft-key icons to their normal frame and cancels any pending press.
     */
    public final void resetSoftKeys() {
        menuOpen = false;
        confirmPending = false;
        menuPending = false;
        keyFlashTimer = 0;
        confirmIcon.setFrame(0);
        menuIcon.setFrame(0);
    }

    /**
     * Handles every menu and dialog choice: menuscreen says which screen answered, action is 0 for
     * select, 1 for back and 2 or 3 for left and right, and item is the chosen string. Items are
     * compared by reference to ResourceUtil.strings entries, so they must be the same String
     * instances the menus were built from.
     */
    public final void onItemAction(MenuScreen menuscreen, int index, String item, byte action) {
        boolean rebuild = false;
        if (menuscreen == null) {
            closingDialog = null;
            ResourceUtil.exitApp();
            return;
        }
        if (menuscreen == null) {
            backDialog = null;
            if (action != 0) {
                ResourceUtil.exitApp();
            }
            return;
        }
        // Closing the fastest-finger result returns to the game, where state 9 starts the money
        // levels.
        if (menuscreen == resultDialog) {
            resultDialog = null;
            FontTable.playSound(3, 3);
            ResourceUtil.show(this);
            return;
        }
        if (menuscreen == null) {
            scoresDialog = null;
            showHighScoreTable((byte) 1, null, false, false, false);
            return;
        }
        // Confirming this dialog exits the application.
        if (menuscreen == aboutDialog) {
            aboutDialog = null;
            if (action == 0) {
                ResourceUtil.exitApp();
                return;
            }
        } else if (menuscreen != startMenu) {
            // Friend choice: select starts the call in state 6, back returns to the question, and
            // left or right cycle the friend 0-2 with wrap-around.
            if (menuscreen == modeMenu) {
                if (action == 0) {
                    questionActive = false;
                    questionPanel.setText(null, ResourceUtil.strings[222 + friendIndex], 0);
                    subState = 0;
                    phoneTimer = 30;
                    gameState = 6;
                    showingButtons = false;
                    FontTable.playSound(3, 7);
                    FontTable.playSound(3, 11);
                    ResourceUtil.show(this);
                    resetSoftKeys();
                    ResourceUtil.clearKeys();
                } else if (action == 1) {
                    resetSoftKeys();
                    ResourceUtil.clearKeys();
                    ResourceUtil.show(this);
                } else if (action == 2) {
                    rebuild = true;
                    if (--prizeMode < 0) {
                        prizeMode = 2;
                    }
                } else if (action == 3) {
                    rebuild = true;
                    if (++prizeMode > 2) {
                        prizeMode = 0;
                    }
                }
                // The menu is rebuilt for the new friend and advanced ten updates before it is
                // shown again.
                if (rebuild) {
                    friendIndex = prizeMode;
                    modeMenu = new MenuScreen(Main.app.canvas);
                    modeMenu.setTextContent(ResourceUtil.strings[218], ResourceUtil.strings[225 + prizeMode], this);
                    modeMenu.showOverlay(menuscreen, app);
                    modeMenu.enabled[0] = true;
                    modeMenu.enabled[1] = true;
                    modeMenu.state = 1;
                    modeMenu.showSidePanel = true;
                    ResourceUtil.show(modeMenu);
                    for (int i = 0; i < 10; i++) {
                        modeMenu.update();
                    }
                    return;
                }
            } else {
                // Confirming with the yes string clears the current profile's progress and shows a
                // text dialog over the More menu.
                if (menuscreen == confirmExitMenu) {
                    if (action == 0) {
                        if (item == ResourceUtil.strings[161]) {
                            Progress.reset(Progress.current);
                            Progress.save();
                            ResourceUtil.showTextDialog(4, moreMenu, ResourceUtil.strings[202]);
                            return;
                        }
                        ResourceUtil.show(moreMenu);
                        return;
                    }
                    ResourceUtil.show(moreMenu);
                    return;
                }
                // Closing the credits returns to the main menu; in the demo it shows the end
                // screen instead.
                if (menuscreen == creditsDialog) {
                    if (action == 0) {
                        creditsDialog = null;
                        if (ResourceUtil.isDemo()) {
                            System.out.println("Demo IN_GAME_SPLASH");
                            ResourceUtil.showEndState(4);
                            return;
                        }
                        ResourceUtil.show(mainMenu);
                        FontTable.playSound(3, 0);
                        return;
                    }
                } else {
                    if (menuscreen == ResourceUtil.resultMenu) {
                        if (action == 0) {
                            if (item == ResourceUtil.strings[162]) {
                                ResourceUtil.show(mainMenu);
                                FontTable.playSound(3, 0);
                                return;
                            }
                            if (ResourceUtil.demoFlag == 1) {
                                upsellMenu.showOverlay(mainMenu, app);
                                ResourceUtil.show(upsellMenu);
                                return;
                            }
                            ResourceUtil.runAction(0);
                            return;
                        }
                        ResourceUtil.show(mainMenu);
                        FontTable.playSound(3, 0);
                        return;
                    }
                    // Select toggles a setting when the item's text is a toggle name followed by
                    // one of the two state labels. The item index doubles as the setting slot,
                    // which holds because buildSettingsMenu puts the toggles at 0 and 1.
                    if (menuscreen == settingsMenu) {
                        if (action == 0) {
                            if (item.equals(ResourceUtil.strings[17] + " " + ResourceUtil.strings[21])
                                    || item.equals(ResourceUtil.strings[17] + " " + ResourceUtil.strings[22])
                                    || item.equals(ResourceUtil.strings[20] + " " + ResourceUtil.strings[21])
                                    || item.equals(ResourceUtil.strings[20] + " " + ResourceUtil.strings[22])) {
                                int slot = index;
                                FontTable.settings[slot] = !FontTable.settings[slot];
                                menuscreen.setItemChecked(index, FontTable.settingNames[index], FontTable.settings[slot]);
                                // Toggling setting 0 plays a sound when it is turned on and stops
                                // sound when it is turned off.
                                if (index == 0) {
                                    if (FontTable.settings[index]) {
                                        if (index == 0) {
                                            FontTable.playSound(3, 5);
                                        }
                                    } else {
                                        FontTable.stopSound(1);
                                    }
                                }
                            }
                            // The saved-packs item opens the pack list, or a notice when there are
                            // none.
                            if (item.equals(ResourceUtil.strings[195])) {
                                if (ResourceUtil.savedNames.size() != 0) {
                                    showPackList(menuscreen);
                                    return;
                                }
                                MenuScreen menuscreen1;
                                (menuscreen1 = new MenuScreen(Main.app.canvas)).setTextContent(ResourceUtil.strings[197], ResourceUtil.strings[198], this);
                                menuscreen1.showOverlay(menuscreen, app);
                                menuscreen1.enabled[0] = false;
                                menuscreen1.enabled[1] = true;
                                ResourceUtil.show(menuscreen1);
                                return;
                            }
                        } else {
                            // Leaving the menu saves the settings as one byte with bit i for
                            // setting i, the layout loadHighScores reads. The menu music restarts
                            // only when the menu was not opened from a game.
                            byte[] abyte0 = new byte[1];
                            for (int i = 0; i < 2; i++) {
                                if (FontTable.settings[i]) {
                                    abyte0[0] |= 1 << i;
                                }
                            }
                            try {
                                ResourceUtil.saveRecord("settings", abyte0);
                            } catch (Exception ex) {
                            }
                            resetSoftKeys();
                            if (FontTable.settings[0] && !fromGame) {
                                FontTable.playSound(3, 0);
                                return;
                            }
                            if (fromGame) {
                                FontTable.stopSound(1);
                                return;
                            }
                        }
                    } else if (menuscreen == packListMenu) {
                        // A pack that holds the saved game's pack name gets a warning first,
                        // because deleting it also discards the saved game.
                        if (action == 0) {
                            this.chosenPack = item;
                            ResourceUtil.loadSaveRecord(0);
                            if (this.chosenPack.indexOf(ResourceUtil.packName) != -1) {
                                packInUseDialog = new MenuScreen(Main.app.canvas);
                                packInUseDialog.setTextContent(ResourceUtil.strings[233], ResourceUtil.strings[234], this);
                                packInUseDialog.showOverlay(menuscreen, Main.app.canvas);
                                packInUseDialog.enabled[0] = true;
                                ResourceUtil.show(packInUseDialog);
                                return;
                            }
                            ResourceUtil.show(packDeleteMenu);
                            return;
                        }
                    } else if (menuscreen == packInUseDialog) {
                        if (action == 0) {
                            // Deletes the pack and the saved game, clears packName and returns to
                            // a rebuilt settings menu.
                            ResourceUtil.deletePack(this.chosenPack);
                            buildSettingsMenu(true);
                            settingsMenu.showOverlay(mainMenu, app);
                            fromGame = false;
                            ResourceUtil.deleteRecord(ResourceUtil.strings[122] + "s" + Progress.slotKey());
                            ResourceUtil.packName = "-1";
                            ResourceUtil.writeSaveRecord(0);
                            ResourceUtil.show(settingsMenu);
                            return;
                        }
                    } else {
                        // Yes deletes the pack; no returns to the list, and back reopens the list
                        // over the settings menu.
                        if (menuscreen == packDeleteMenu) {
                            if (action == 0) {
                                if (item == ResourceUtil.strings[161]) {
                                    ResourceUtil.deletePack(this.chosenPack);
                                    buildSettingsMenu(true);
                                    settingsMenu.showOverlay(mainMenu, app);
                                    fromGame = false;
                                    ResourceUtil.show(settingsMenu);
                                    return;
                                }
                                ResourceUtil.show(packListMenu);
                                return;
                            }
                            showPackList(settingsMenu);
                            return;
                        }
                        // Profile choice: index selects the profile, and menuMode decides what
                        // happens. Several modes first reject a profile that still has the
                        // placeholder name (string 192).
                        if (menuscreen == profileMenu) {
                            boolean unnamed = false;
                            if (action == 0) {
                                Progress.current = index;
                                // Starting a game: an unnamed profile is asked for a name.
                                // Otherwise a saved game leads to the continue menu, and when
                                // loading its record throws, the pack list or a new game follows.
                                if (menuMode == -1) {
                                    ResourceUtil.packName = ResourceUtil.strings[206];
                                    if (Progress.names[Progress.current].equals(ResourceUtil.strings[192])) {
                                        ResourceUtil.activeInputMode = 0;
                                        nameEntryMenu = new MenuScreen(Main.app.canvas);
                                        nameEntryMenu.setItems(ResourceUtil.strings[194], null, new String[] {
                                            " "
                                        }, true, 0, ResourceUtil.gameEngine);
                                        nameEntryMenu.showOverlay(mainMenu, Main.app.canvas);
                                        nameEntryMenu.enabled[0] = false;
                                        nameEntryMenu.enabled[1] = false;
                                        ResourceUtil.show(nameEntryMenu);
                                    } else {
                                        try {
                                            if (menuscreen != gameMenu) {
                                                ResourceUtil.loadRecord(ResourceUtil.strings[122] + "s" + Progress.slotKey());
                                                ResourceUtil.loadRecord(ResourceUtil.strings[122] + "s" + Progress.slotKey());
                                            }
                                            continueMenu = new MenuScreen(Main.app.canvas);
                                            String[] as = {
                                                ResourceUtil.strings[162], ResourceUtil.strings[161]
                                            };
                                            continueMenu.setItems(ResourceUtil.strings[196], null, as, true, 0, ResourceUtil.gameEngine);
                                            continueMenu.showOverlay(menuscreen, app);
                                            continueMenu.enabled[0] = true;
                                            continueMenu.enabled[1] = true;
                                            ResourceUtil.show(continueMenu);
                                        } catch (Exception ex) {
                                            if (ResourceUtil.savedNames.size() > 0) {
                                                ResourceUtil.showPackMenu();
                                            } else {
                                                FontTable.stopSound(1);
                                                resetGame();
                                            }
                                        }
                                    }
                                } else if (menuMode == 0) {
                                    if (Progress.currentName().equals(ResourceUtil.strings[192])) {
                                        unnamed = true;
                                    } else {
                                        Progress.rename(Progress.current, menuscreen);
                                    }
                                } else if (menuMode == 1) {
                                    if (Progress.currentName().equals(ResourceUtil.strings[192])) {
                                        unnamed = true;
                                    } else {
                                        ResourceUtil.state = 11;
                                    }
                                } else if (menuMode != 2) {
                                    if (menuMode == 3) {
                                        if (Progress.currentName().equals(ResourceUtil.strings[192])) {
                                            unnamed = true;
                                        }
                                    } else if (menuMode == 4) {
                                        if (Progress.currentName().equals(ResourceUtil.strings[192])) {
                                            unnamed = true;
                                        } else {
                                            (confirmExitMenu = new MenuScreen(Main.app.canvas)).showOverlay(menuscreen, app);
                                            confirmExitMenu.setItems(ResourceUtil.strings[203], null, new String[] {
                                                ResourceUtil.strings[161], ResourceUtil.strings[162]
                                            }, true, 0, this);
                                            ResourceUtil.show(confirmExitMenu);
                                        }
                                    }
                                }
                                if (unnamed) {
                                    MenuScreen menuscreen1;
                                    (menuscreen1 = new MenuScreen(Main.app.canvas)).setTextContent(ResourceUtil.strings[192], ResourceUtil.strings[204], this);
                                    menuscreen1.showOverlay(menuscreen, app);
                                    menuscreen1.enabled[0] = false;
                                    menuscreen1.enabled[1] = true;
                                    ResourceUtil.show(menuscreen1);
                                }
                            }
                            return;
                        }
                        // Opens the table with the new entry focused. Each rank takes two rows, so
                        // rank n is at row 2n, and the list scrolls so that row is visible.
                        if (menuscreen == highScoreNotice) {
                            if (action == 0) {
                                showHighScoreTable((byte) 0, mainMenu, false, true, false);
                                highScoreMenu.selectedIndex = newScore << 1;
                                highScoreMenu.dirty = true;
                                if (highScoreMenu.selectedIndex >= highScoreMenu.firstVisible + highScoreMenu.visibleCount) {
                                    highScoreMenu.firstVisible = highScoreMenu.selectedIndex - highScoreMenu.visibleCount + 1;
                                    highScoreMenu.dirty = true;
                                    highScoreMenu.items[highScoreMenu.selectedIndex].bullet.setFrame(4);
                                }
                                highlightNew = true;
                                showBack = false;
                                return;
                            }
                        } else if (menuscreen == highScoreMenu) {
                            if (action == 0) {
                                if (FontTable.settings[0]) {
                                    FontTable.playSound(3, 0);
                                }
                                ResourceUtil.show(menuscreen.overlay);
                                return;
                            }
                            if (action == 2) {
                                showPrizes = !showPrizes;
                                showHighScoreTable((byte) 0, menuscreen.overlay, showBack, highlightNew, showPrizes);
                                for (int i = 0; i < 10; i++) {
                                    highScoreMenu.update();
                                }
                                highScoreMenu.selectedIndex = index;
                                return;
                            }
                            if (action == 3) {
                                showPrizes = !showPrizes;
                                showHighScoreTable((byte) 0, menuscreen.overlay, showBack, highlightNew, showPrizes);
                                for (int i = 0; i < 10; i++) {
                                    highScoreMenu.update();
                                }
                                highScoreMenu.selectedIndex = index;
                                return;
                            }
                            if (action == 1) {
                                if (FontTable.settings[0] && menuscreen.overlay == mainMenu) {
                                    FontTable.playSound(3, 0);
                                }
                                ResourceUtil.show(menuscreen.overlay);
                                return;
                            }
                        } else {
                            // Selection 0 turns setting 0 on and any other selection turns it off.
                            // The main menu is then built and the splash starts.
                            if (menuscreen == exitMenu) {
                                if (menuscreen.selectedIndex == 0) {
                                    FontTable.settings[0] = true;
                                } else {
                                    FontTable.settings[0] = false;
                                }
                                settingsMenu.setItemChecked(0, FontTable.settingNames[0], FontTable.settings[0]);
                                ResourceUtil.showLoading();
                                ResourceUtil.state = 3;
                                FontTable.stopSound(0);
                                System.gc();
                                buildStartMenu();
                                app.startSplash();
                                return;
                            }
                            // Help text is string 127 + index formatted with the key name three
                            // times; the key name depends on ResourceUtil.mirrored.
                            if (menuscreen == helpMenu) {
                                if (action == 0) {
                                    String keyName;
                                    if (ResourceUtil.mirrored) {
                                        keyName = ResourceUtil.strings[105];
                                    } else {
                                        keyName = ResourceUtil.strings[104];
                                    }
                                    if (index == 0) {
                                        String text = ResourceUtil.format(127, new String[] {
                                            keyName, keyName, keyName
                                        });
                                        helpTextMenu.setTextContent(item, text, this);
                                    } else {
                                        String text = ResourceUtil.format(index + 127, new String[] {
                                            keyName, keyName, keyName
                                        });
                                        helpTextMenu.setTextContent(item, text, this);
                                    }
                                    helpTextMenu.showOverlay(menuscreen, app);
                                    ResourceUtil.show(helpTextMenu);
                                    return;
                                }
                            } else {
                                if (menuscreen == null) {
                                    resetGame();
                                    return;
                                }
                                // After the game-over dialog a new game starts.
                                if (menuscreen == gameOverMenu) {
                                    resetGame();
                                    ResourceUtil.show(this);
                                    return;
                                }
                                if (menuscreen == null) {
                                    if (action == 0) {
                                        if (confirmShown) {
                                            showRetry(ResourceUtil.strings[27]);
                                            return;
                                        }
                                        showRetry(ResourceUtil.strings[90]);
                                        return;
                                    }
                                    if (confirmShown) {
                                        confirmShown = false;
                                        openHighScores((byte) 0, returnScreen, false);
                                        errorDialog = null;
                                        return;
                                    }
                                } else if (menuscreen == continueMenu) {
                                    if (action == 0) {
                                        if (item == ResourceUtil.strings[161]) {
                                            restoreGame();
                                            return;
                                        }
                                        if (ResourceUtil.savedNames.size() > 0) {
                                            ResourceUtil.showPackMenu();
                                            return;
                                        }
                                        resetGame();
                                        return;
                                    }
                                } else if (menuscreen == null) {
                                    if (action == 0) {
                                        ResourceUtil.show(mainMenu);
                                        FontTable.playSound(3, 0);
                                        return;
                                    }
                                } else if (menuscreen != null && menuscreen != ResourceUtil.spareScreen) {
                                    if (menuscreen == null) {
                                        if (action == 0) {
                                            app.reloadText(menuscreen.selectedIndex);
                                            return;
                                        }
                                    } else if (menuscreen == ResourceUtil.savedListMenu) {
                                        if (action == 0) {
                                            ResourceUtil.packName = item;
                                            if (index == 0) {
                                                FontTable.stopSound(1);
                                                ResourceUtil.questionPack = null;
                                                resetGame();
                                                return;
                                            }
                                            ResourceUtil.questionPack = ResourceUtil.readLangRecord(item);
                                            resetGame();
                                            return;
                                        }
                                    } else if (menuscreen != mainMenu && menuscreen != gameMenu) {
                                        // More menu: the first items open text dialogs in modes 0,
                                        // 1 and 4, and string 201 switches ResourceUtil.state
                                        // instead.
                                        if (menuscreen == moreMenu) {
                                            if (action == 1) {
                                                ResourceUtil.show(mainMenu);
                                                return;
                                            }
                                            if (action == 0) {
                                                int mode = -1;
                                                boolean open = true;
                                                if (item == ResourceUtil.strings[199]) {
                                                    mode = 0;
                                                } else if (item == ResourceUtil.strings[200]) {
                                                    mode = 1;
                                                } else if (item == ResourceUtil.strings[201]) {
                                                    open = false;
                                                    ResourceUtil.state = 11;
                                                } else if (item == ResourceUtil.strings[202]) {
                                                    mode = 4;
                                                }
                                                if (open) {
                                                    ResourceUtil.showTextDialog(mode, menuscreen, item);
                                                }
                                                return;
                                            }
                                        } else if (menuscreen == null) {
                                            if (action == 0) {
                                                ResourceUtil.state = 11;
                                                return;
                                            }
                                            if (action == 1) {
                                                ResourceUtil.show(moreMenu);
                                                return;
                                            }
                                        } else if (menuscreen != ResourceUtil.backupScreen && menuscreen == errorDialog) {
                                            if (action == 0) {
                                                MenuScreen menuscreen1;
                                                (menuscreen1 = new MenuScreen(Main.app.canvas)).setTextContent(ResourceUtil.strings[27], ResourceUtil.strings[30], this);
                                                ResourceUtil.show(menuscreen1);
                                                try {
                                                    new StringBuffer().append("").append(scores[0][newScore]).toString();
                                                } catch (Exception ex) {
                                                    return;
                                                }
                                            } else {
                                                uploadPending = false;
                                                confirmShown = false;
                                                openHighScores((byte) 0, returnScreen, false);
                                                errorDialog = null;
                                            }
                                        }
                                    } else if (action == 1) {
                                        if (menuscreen == gameMenu) {
                                            gameMenu = null;
                                            menuOpen = false;
                                            resetSoftKeys();
                                            ResourceUtil.clearKeys();
                                            updateMusic();
                                            return;
                                        }
                                    } else if (action == 0) {
                                        if (ResourceUtil.isDemo() && item == ResourceUtil.getDemoString(0)) {
                                            if (ResourceUtil.demoFlag == 1) {
                                                upsellMenu.showOverlay(menuscreen, app);
                                                ResourceUtil.show(upsellMenu);
                                            } else {
                                                ResourceUtil.runAction(0);
                                            }
                                        }
                                        if (item == ResourceUtil.strings[131]) {
                                            ResourceUtil.showTextDialog(-1, mainMenu, ResourceUtil.strings[193]);
                                            return;
                                        }
                                        if (item == ResourceUtil.strings[243] || item == ResourceUtil.strings[145]) {
                                            if (ResourceUtil.isDemo()) {
                                                ResourceUtil.showEndState(2);
                                                return;
                                            }
                                            ResourceUtil.state = 100;
                                            ResourceUtil.showTextDialog(-1, mainMenu, ResourceUtil.strings[193]);
                                            return;
                                        }
                                        if (item == ResourceUtil.strings[141]) {
                                            ResourceUtil.state = 11;
                                            return;
                                        }
                                        if (item == ResourceUtil.strings[130]) {
                                            if (menuscreen == gameMenu) {
                                                resetSoftKeys();
                                                ResourceUtil.show(this);
                                                updateMusic();
                                                ResourceUtil.clearKeys();
                                                return;
                                            }
                                        } else {
                                            // High scores opened from the menus always have a back
                                            // key and highlight nothing.
                                            if (item == ResourceUtil.strings[1]) {
                                                highlightNew = false;
                                                showBack = true;
                                                openHighScores((byte) 0, menuscreen, true);
                                                return;
                                            }
                                            if (item == ResourceUtil.strings[2]) {
                                                openHighScores((byte) 1, menuscreen, true);
                                                return;
                                            }
                                            // Settings opened from the game leave out the pack
                                            // list; fromGame records where the menu came from so
                                            // leaving it handles the music.
                                            if (item == ResourceUtil.strings[3]) {
                                                if (menuscreen == gameMenu) {
                                                    buildSettingsMenu(false);
                                                } else {
                                                    buildSettingsMenu(true);
                                                }
                                                settingsMenu.showOverlay(menuscreen, app);
                                                if (menuscreen == mainMenu) {
                                                    fromGame = false;
                                                } else {
                                                    fromGame = true;
                                                }
                                                ResourceUtil.show(settingsMenu);
                                                return;
                                            }
                                            if (item == ResourceUtil.strings[191]) {
                                                moreMenu.showOverlay(menuscreen, app);
                                                moreMenu.selectedIndex = 0;
                                                ResourceUtil.show(moreMenu);
                                                return;
                                            }
                                            if (item == ResourceUtil.strings[4]) {
                                                helpMenu.showOverlay(menuscreen, app);
                                                ResourceUtil.show(helpMenu);
                                                return;
                                            }
                                            // Shows the MIDlet-Version property in the about text,
                                            // or an empty version if it cannot be read.
                                            if (item == ResourceUtil.strings[5]) {
                                                String s5 = "";
                                                try {
                                                    s5 = ((MIDlet) ResourceUtil.midlet).getAppProperty("MIDlet-Version").trim();
                                                } catch (Exception ex) {
                                                }
                                                MenuScreen menuscreen2;
                                                (menuscreen2 = new MenuScreen(Main.app.canvas)).setTextContent(item, ResourceUtil.format(126, new String[] {
                                                    s5
                                                }), this);
                                                menuscreen2.showOverlay(menuscreen, app);
                                                ResourceUtil.show(menuscreen2);
                                                return;
                                            }
                                            // Upsell type 2 with a URL opens it; otherwise a text
                                            // dialog is shown.
                                            if (item == ResourceUtil.strings[124]) {
                                                if (upsellType == 2 && upsellUrl != null && !upsellUrl.equals("")) {
                                                    openUrl(upsellUrl);
                                                    return;
                                                }
                                                MenuScreen menuscreen3;
                                                (menuscreen3 = new MenuScreen(Main.app.canvas)).setTextContent(item, ResourceUtil.strings[125], this);
                                                menuscreen3.showOverlay(menuscreen, app);
                                                ResourceUtil.show(menuscreen3);
                                                return;
                                            }
                                            if (item == ResourceUtil.strings[121]) {
                                                openUrl(null);
                                                return;
                                            }
                                            if (item == ResourceUtil.strings[6]) {
                                                aboutDialog = new MenuScreen(Main.app.canvas);
                                                aboutDialog.setTextContent(ResourceUtil.strings[6], ResourceUtil.strings[103], this);
                                                aboutDialog.showOverlay(menuscreen, app);
                                                aboutDialog.enabled[0] = true;
                                                aboutDialog.enabled[1] = true;
                                                ResourceUtil.show(aboutDialog);
                                                return;
                                            }
                                            if (item == ResourceUtil.strings[147]) {
                                                creditsDialog = new MenuScreen(Main.app.canvas);
                                                creditsDialog.setTextContent(ResourceUtil.strings[147], ResourceUtil.strings[123], this);
                                                creditsDialog.showOverlay(menuscreen, app);
                                                creditsDialog.enabled[0] = true;
                                                creditsDialog.enabled[1] = true;
                                                ResourceUtil.show(creditsDialog);
                                                return;
                                            }
                                            // Walking away ends the game with the current level's
                                            // prize: the summary shows for 40 ticks and the
                                            // statistics are updated unless cheating.
                                            if (item == ResourceUtil.strings[7]) {
                                                gameMenu = null;
                                                summaryButtons[0].setText(null, prizeLabels[currentLevel], 0);
                                                summaryButtons[1].setText(null, "" + score, 0);
                                                layoutMenuItems(false);
                                                activeButtons = summaryButtons;
                                                setAnswerStates((byte) 0);
                                                gameState = 10;
                                                waitFrames = 40;
                                                showingMenu = false;
                                                showingNext = true;
                                                showingQuestion = true;
                                                ResourceUtil.show(this);
                                                FontTable.playSound(3, 8);
                                                if (!cheating) {
                                                    if (score > Progress.bestScore[Progress.current]) {
                                                        Progress.bestScore[Progress.current] = score;
                                                    }
                                                    Progress.gamesPlayed[Progress.current]++;
                                                    Progress.totalWinnings[Progress.current] += prizeValues[currentLevel];
                                                    Progress.totalScore[Progress.current] += score;
                                                    levelPrize = prizeValues[currentLevel];
                                                    int average;
                                                    // The walk-away item is offered only when
                                                    // currentLevel is not 0, so this division by the
                                                    // level is safe.
                                                    if ((average = Progress.totalTime[Progress.current] / 1000 / currentLevel) < Progress.bestAverageTime[Progress.current]) {
                                                        Progress.bestAverageTime[Progress.current] = average;
                                                    }
                                                    if (Progress.streak[Progress.current] > Progress.bestStreak[Progress.current]) {
                                                        Progress.bestStreak[Progress.current] = Progress.streak[Progress.current];
                                                    }
                                                    Progress.streak[Progress.current] = 0;
                                                    Progress.save();
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                } else if (action == 0) {
                                    if (menuscreen == ResourceUtil.spareScreen) {
                                        ResourceUtil.show(mainMenu);
                                        FontTable.playSound(3, 0);
                                        return;
                                    }
                                    if (((String) null).equals(ResourceUtil.getText(189))) {
                                        showPackList(ResourceUtil.backupScreen);
                                        return;
                                    }
                                    ResourceUtil.show(mainMenu);
                                    FontTable.playSound(3, 0);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the text-entry commands. cmdOk confirms a high-score name: an empty name shows a
     * notice, otherwise the name is stored at rank newScore and the table is written before it is
     * shown. The other branch stores a profile name and starts a game.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == cmdOk) {
            try {
                highScoreName = ((TextField) null).getString();
                if (highScoreName.length() <= 0) {
                    MenuScreen menuscreen;
                    (menuscreen = new MenuScreen(Main.app.canvas)).setTextContent(ResourceUtil.strings[24], ResourceUtil.strings[26], this);
                    menuscreen.showOverlay(this, null);
                    ResourceUtil.show(menuscreen);
                    ResourceUtil.display.setCurrent(app);
                    return;
                }
                scoreNameField = null;
                nameForm = null;
                scoreNames[0][newScore] = highScoreName;
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                for (byte i = 0; i < 10; i++) {
                    dataoutputstream.writeInt(scores[0][i]);
                    dataoutputstream.writeUTF(scoreNames[0][i]);
                }
                dataoutputstream.writeUTF(highScoreName);
                byte[] abyte0 = bytearrayoutputstream.toByteArray();
                dataoutputstream.close();
                ResourceUtil.saveRecord("hiscore", abyte0);
            } catch (Exception ex) {
            }
            showHighScoreTable((byte) 0, mainMenu, false, false, false);
            ResourceUtil.display.setCurrent(app);
            return;
        }
        if (command == null) {
            try {
                enteredName = ((TextField) null).getString();
                // An empty entry, or one equal to the placeholder name, returns to the canvas
                // without changing the profile.
                if (enteredName.length() <= 0 || enteredName.equals(ResourceUtil.strings[192])) {
                    nameField = null;
                    ResourceUtil.display.setCurrent(app);
                    return;
                }
                nameField = null;
                Progress.names[Progress.current] = enteredName;
                Progress.save();
                if (ResourceUtil.savedNames.size() > 0) {
                    ResourceUtil.showPackMenu();
                } else {
                    FontTable.stopSound(1);
                    resetGame();
                }
                ResourceUtil.display.setCurrent(app);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Inserts value before the first lower score, moving lower rows down and dropping the last;
     * ties go below existing entries. For scores 900, 500 and 300, value 500 lands at rank 2. The
     * table is then written in the layout loadHighScores reads. Returns false when no row is
     * lower.
     */
    private boolean insertHighScore(int value) {
        for (byte rank = 0; rank < 10; rank++) {
            if (value > scores[0][rank]) {
                for (byte i = 9; i > rank; i--) {
                    scores[0][i] = scores[0][i - 1];
                    scoreNames[0][i] = scoreNames[0][i - 1];
                    prizes[0][i] = prizes[0][i - 1];
                }
                newScore = rank;
                scores[0][rank] = value;
                prizes[0][rank] = levelPrize;
                try {
                    scoreNames[0][newScore] = Progress.currentName();
                    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                    for (byte i = 0; i < 10; i++) {
                        dataoutputstream.writeInt(prizes[0][i]);
                        dataoutputstream.writeInt(scores[0][i]);
                        dataoutputstream.writeUTF(scoreNames[0][i]);
                    }
                    dataoutputstream.writeUTF(highScoreName);
                    byte[] abyte0 = bytearrayoutputstream.toByteArray();
                    dataoutputstream.close();
                    ResourceUtil.saveRecord("hiscore", abyte0);
                } catch (Exception ex) {
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Table 1 shows a retrieval dialog and remembers the return screen; table 0 shows the local
     * table directly.
     */
    private void openHighScores(byte table, Screen screen, boolean flag) {
        this.tableType = table;
        if (this.tableType == 1) {
            retrieveDialog = new MenuScreen(Main.app.canvas);
            retrieveDialog.setTextContent(ResourceUtil.strings[2], ResourceUtil.strings[31], this);
            retrieveDialog.showOverlay(screen, app);
            ResourceUtil.show(retrieveDialog);
            try {
                new StringBuffer().append("").append(scores[0][newScore]).toString();
            } catch (Exception ex) {
            }
            this.returnScreen = screen;
            return;
        }
        showHighScoreTable((byte) 0, screen, flag, false, false);
    }

    /**
     * Builds a 20-row list, two rows per rank: a name row with the rank number, then a score row,
     * or a prize row with the currency prefix. backKey chooses which of the two soft-key actions
     * is enabled.
     */
    private void showHighScoreTable(byte table, Screen screen, boolean backKey, boolean selectable, boolean withPrizes) {
        String title;
        if (table == 0) {
            title = ResourceUtil.strings[1];
        } else {
            title = ResourceUtil.strings[2];
        }
        String[] ranks = new String[scoreNames[table].length + scores[table].length];
        String[] entries = new String[scoreNames[table].length + scores[table].length];
        for (int i = 0; i < 10; i++) {
            int row = i << 1;
            ranks[row] = "" + (i + 1);
            entries[row] = scoreNames[table][i];
            if (withPrizes) {
                entries[row + 1] = ResourceUtil.strings[47] + prizes[table][i];
            } else {
                entries[row + 1] = "" + scores[table][i];
            }
        }
        highScoreMenu = new MenuScreen(Main.app.canvas);
        highScoreMenu.setItems(title, ranks, entries, selectable, 0, this);
        highScoreMenu.showOverlay(screen, app);
        if (!backKey) {
            highScoreMenu.enabled[0] = true;
            highScoreMenu.enabled[1] = false;
        } else {
            highScoreMenu.enabled[0] = false;
            highScoreMenu.enabled[1] = true;
        }
        highScoreMenu.scrollStep = 2;
        highScoreMenu.dirty = true;
        ResourceUtil.show(highScoreMenu);
    }

    /**
     * Shows a dialog titled s with the body of string 91.
     */
    private void showRetry(String s) {
        MenuScreen menuscreen;
        (menuscreen = new MenuScreen(Main.app.canvas)).setTextContent(s, ResourceUtil.strings[91], this);
        ResourceUtil.show(menuscreen);
    }

    /**
     * Stops sound, asks the platform to open s, then ends the MIDlet whether or not the request
     * succeeded.
     */
    private static void openUrl(String s) {
        FontTable.stopSound(1);
        System.out.println("Device.BROWSER_LAUNCH_TYPE 1");
        try {
            try {
                FontTable.sendEvent(0, s);
            } catch (Exception ex) {
            }
        } catch (Throwable throwable) {
            ((MIDlet) Main.app).notifyDestroyed();
        }
        ((MIDlet) Main.app).notifyDestroyed();
    }
}
