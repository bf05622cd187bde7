/*
 * Runs a MIDP game on one 240 by 320 canvas whose loop thread ticks a numeric state machine about
 * every 50 ms, then repaints synchronously and exits by saving and destroying the MIDlet. The same
 * state value picks both the per-tick logic in run and the drawing in paint: 0 loads assets and
 * the text table, 5 and 2 show brand splashes and the title, 4 waits for a key, 10 drives text
 * menus, 30 shows demo end screens and 100 hands over to the current Screen, with multi-tap name
 * entry layered on top. Key events arrive on another thread and only set bit masks, which the loop
 * consumes through isKeyPressed and consumeAnyKey. Static helpers serve the rest of the game: the
 * save record and other record stores, the indexed string table with %U formatting, word wrap, two
 * random generators, and asset bytes from .res files, .pak packs and the ref.bin name index.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Is the Canvas itself, through FontTable, as flushRender's cast shows, and also the Runnable for
 * the game loop; commandAction has an empty body.
 */
public final class ResourceUtil extends FontTable implements Runnable, CommandListener {

	public static Display display;

	public static Main midlet;

	/**
	 * Set by the constructor and used by every static helper that needs the canvas, such as
	 * flushRender and the menu builders, so none of them may run before construction.
	 */
	private static ResourceUtil instance;

	private static Random random = new Random();

	/**
	 * Incremented once per unpaused tick; paint blinks the title prompt on bit 4 and the input
	 * cursor on bit 8, so they toggle every 4 and every 8 ticks.
	 */
	public static int frameCount;

	/**
	 * While true, each tick polls platformOp(2) and the flag clears once that call returns
	 * nonzero.
	 */
	private boolean busy;

	/**
	 * When another thread sets this, the loop clears it on its next tick and, unless a game menu
	 * is open or the state is 11, drops pending keys and may park in state 4.
	 */
	public static boolean needsRefresh;
	private static boolean dirty;
	public static boolean running;
	/**
	 * If non-null when the loop ends, it is passed to sendEvent(0, ...) before the MIDlet is
	 * destroyed.
	 */
	private static String exitUrl;
	public static boolean paused;

	/**
	 * Sound id replayed with playSound(3, ...) when state 4 is left; -1 means none.
	 */
	public static int pendingSound = -1;
	private static boolean sfxEnabled = true;
	public static boolean musicEnabled = true;

	private int lastBrandTime;

	private static TileImage[] hudSprites;
	public static TileImage[] titleFrames;
	public static TileImage[] logoFrames;

	/**
	 * Shared by run and paint; -1 until run sets 0 on its first line.
	 */
	public static int state = -1;
	/**
	 * The state that state 4 returns to once a key is pressed.
	 */
	private static int savedState;

	private static long lastFrameTime;

	public static Screen currentScreen;

	/**
	 * Counts recent ticks that took 40 ms or more; paint draws nothing while it is positive, and
	 * each fast tick lowers it by one.
	 */
	private static int slowFrames = 0;

	/**
	 * Number of the next brandN.png to load; startSplash resets it to 0.
	 */
	private static int brandIndex;

	private static TileImage splashImage;
	/**
	 * True until a later brand image replaces a shown one; paint fills white while it is true and
	 * black after.
	 */
	private boolean splashFading = true;
	private TileImage titleLogo;
	private TileImage splashStrip;
	private MenuItem messageBox;
	private String[] statusLines;

	static GameScreen gameEngine;

	public static boolean mirrored;

	private static int menuRowHeight;

	private static Menu currentMenu;
	private static Menu mainMenu;
	private static Menu optionsMenu;
	private static Menu exitMenu;
	private static Menu musicMenu;
	private static Menu helpMenu;

	/**
	 * Rows shown at once: at most 5 for type-2 menus and at most 3 for the others, never more than
	 * the item count.
	 */
	private static int visibleRows;

	/**
	 * The half-open window of item indices on screen, from firstVisibleRow up to but not including
	 * lastVisibleRow, kept by updateMenuScroll.
	 */
	private static int firstVisibleRow;
	private static int lastVisibleRow;

	private static int[] highScores;
	private static String[] highScoreLabels;

	private static String playerName = "";

	/**
	 * Stored first in the save record; loadAssets adds one after reading it, so the next save
	 * writes one more than was read.
	 */
	private static int saveCount;
	private static Random seedRandom = new Random(System.currentTimeMillis());
	public static String[] strings;
	/**
	 * heldKeys has a bit for each key currently down, set on press and cleared on release;
	 * pressedKeys keeps presses until the loop consumes them, and consuming clears all its bits at
	 * once.
	 */
	static int heldKeys;
	public static int pressedKeys;
	/**
	 * Raw key code of the latest press, read by multi-tap entry and then zeroed.
	 */
	private static int lastKey;
	private static boolean spareFlag = false;
	/**
	 * Pack names kept in the save record; each name also has a record store named strings[122]
	 * plus the name, which deletePack removes.
	 */
	public static Vector savedNames = new Vector();
	static MenuScreen spareScreen;
	static MenuScreen backupScreen;
	static MenuScreen savedListMenu;
	public static String packName = "";

	/**
	 * lastPlayTime, progress and difficulty are written to and read from the save record by
	 * writeSaveRecord and loadSaveRecord; -1 stays until a record is read.
	 */
	private static long lastPlayTime = -1L;

	private static int progress = -1;

	private static byte difficulty = -1;

	public static byte[] questionPack;

	private static int resultCode;

	private static TileImage demoImage;

	private static String[] messageLines;
	public static MenuScreen resultMenu;
	public static MenuItem resultBox;
	public static int demoFlag;
	public static int pendingIndex = -1;
	private static String[] wrappedLines;

	/**
	 * Position i holds key 2 + i. The same i picks the character row strings[174 + i] in
	 * multi-tap entry.
	 */
	private static final int[] keyCodes = new int[] { Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
			Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9 };

	private static String inputText;
	/**
	 * A 12-char buffer from resetInputBuffer; entry stops at 11 characters, and trimming a String
	 * made from it drops the zero chars left in unused slots.
	 */
	private static char[] inputBuffer;
	/**
	 * inputLength counts the entered characters, 0 to 11, and cursorPos is the slot the next
	 * multi-tap character is written to.
	 */
	private static int inputLength;
	private static int cursorPos;
	private static int charIndex;
	/**
	 * Milliseconds left to cycle the current key's characters; each input tick subtracts 50, and
	 * expiry moves the cursor past the character.
	 */
	private static int charTimer;
	private static int lastKeyIndex;
	public static int activeInputMode = -1;
	private static boolean inputEmpty = false;
	private static boolean inputDirty = false;

	/**
	 * Cache of one open pack: pakId is its number (-1 for none), pakHashes holds each entry's name
	 * hash and pakEntries each entry's bytes, all read in one go by openPak.
	 */
	private static DataInputStream pakStream;
	private static int[] pakHashes;
	private static byte[][] pakEntries;
	private static int pakId = -1;
	/**
	 * Pairs of name hash and asset id from ref.bin, loaded on the first lookup; refLoaded stays
	 * false when loading fails, so the next lookup tries again.
	 */
	private static int[] refTable;
	private static boolean refLoaded = false;

	static {
		new String();
		new Vector();
		new Vector();
		String[] clientStates = { "CLIENT_STATE_START", "CLIENT_STATE_SEND_GET_DATA",
				"CLIENT_STATE_GET_BILLING_ANSWERS", "CLIENT_STATE_RECEIVED_QPACK",
				"CLIENT_STATE_START_PROFILE_UPLOAD", "CLIENT_STATE_START_PROFILES_DOWNLOAD",
				"CLIENT_STATE_GET_PROFILE_DATA", "CLIENT_STATE_START_PPP", "UNKNOWN", "UNKNOWN", "UNKNOWN",
				"UNKNOWN", "UNKNOWN", "UNKNOWN" };
		String[] transports = { "none", "http", "socket", "datagram" };
		String[] headerKeys = { "game", "channel", "locale", "device", "version", "system" };
	}

	/**
	 * Makes this canvas current and starts the loop thread before returning, so run may already be
	 * executing when the caller gets the object back.
	 */
	public ResourceUtil(Main midlet) {
		super(midlet);
		this.midlet = midlet;
		instance = this;
		this.dirty = false;
		this.exitUrl = null;
		this.display = Display.getDisplay(midlet);
		this.display.setCurrent(this);
		Thread thread = new Thread(this);
		thread.start();
	}


	/**
	 * Repeats until running turns false: it handles a refresh request, runs the current state's
	 * logic unless paused, repaints and then sleeps so that a tick lasts about 50 ms. Exceptions
	 * from the state logic are dropped inside the inner try, so the frame still repaints and the
	 * loop goes on.
	 */
	public final void run() {


		running = true;
		state = 0;
		while (running) {
			try {
				long frameStart = System.currentTimeMillis();

				if (this.needsRefresh) {
					this.needsRefresh = false;
					if ((gameEngine.gameMenu == null) && (this.state != 11)) {
						clearKeys();

						this.dirty = false;
						if (gameEngine != null) {
							gameEngine.invalidate();
						}

						// Unless the loop is already waiting in state 4 or the exit menu is
						// showing, platformOp(1) is called and the loop parks in state 4,
						// remembering the state it came from.
						if ((this.state != 4) && (currentScreen != GameScreen.exitMenu)) {
							FontTable.platformOp(1);
							// State 4 paints strings[37], so it is only entered once the text
							// table exists.
							if (strings != null) {
								this.savedState = this.state;
								this.state = 4;
							}
						}
					}

				}

				if (!this.paused) {

					try {
						// The poll happens before the state switch, so a state can rely on busy
						// reflecting this tick's platform answer.
						if (this.busy) {
							this.busy = (FontTable.platformOp(2) == 0);
						}

						switch (this.state) {
							case 0:


								loadAssets();

								break;


							case 2:

								continueIntro();

								break;

							// Any key leaves the wait: the saved state comes back, the pending
							// sound plays again and the game screen is invalidated and marked for
							// repaint so it redraws in full.
							case 4:
								if (consumeAnyKey()) {
									this.state = this.savedState;
									if (this.pendingSound != -1) {
										FontTable.playSound(3, this.pendingSound);
									}

									clearKeys();
									if (gameEngine != null) {
										gameEngine.invalidate();
										gameEngine.repaintNeeded = true;
									}

								}
								break;

							case 5:
								showSplashScreen(false);

								break;


							// Menu navigation. Key 1 moves up and key 2 moves down, wrapping
							// around in ordinary menus, while type-2 menus clamp at either end.
							// moved requests a scroll update only when the selection actually
							// changed.
							case 10: {

								int moved = 0;
								if (isKeyPressed(1)) {
									currentMenu.selectedIndex--;
									if (currentMenu.selectedIndex < 0) {
										if (this.currentMenu.type == 2) {
											currentMenu.selectedIndex = 0;
										} else {
											currentMenu.selectedIndex = (currentMenu.items.length - 1);
											moved = 1;
										}
									} else {
										moved = 1;
									}
								} else if (isKeyPressed(2)) {

									int limit = this.currentMenu.items.length;

									if (this.currentMenu.type == 2) {
										limit -= 4;
										currentMenu.selectedIndex++;
										if (currentMenu.selectedIndex >= limit) {
											currentMenu.selectedIndex = Math.max(limit - 1, 0);
										} else {
											moved = 1;
										}
									} else {
										currentMenu.selectedIndex++;
										if (currentMenu.selectedIndex >= limit) {
											currentMenu.selectedIndex = 0;
										}
										moved = 1;
									}

								} else if (isKeyPressed(16) || isKeyPressed(64)) {
									if (currentMenu.child != null) {
										currentMenu.child.selectedIndex = 0;
										pushMenu(currentMenu.child);
									} else {
										Menu menu = this.currentMenu;
										int itemIndex = this.currentMenu.selectedIndex;
										String item = menu.items[itemIndex];
										if (menu == mainMenu) {
											// Items are matched by reference, not equals. Menu
											// rows must be the very String objects from strings,
											// so rebuilding or copying a label breaks its action.
											if (item == strings[148]) {
												startGame();
											} else if (item != strings[149]) {
												if (item == strings[150]) {
													resetInputBuffer(null);
													this.state = 20;
												} else if (item != strings[151]) {
													if (item == strings[152]) {
														pushMenu(optionsMenu);
													} else if (item == strings[153]) {
														// The about box is format(126) with strings[183] and
														// the MIDlet-Version property, or "?" when it is
														// absent, put in for its %U markers, wrapped to 240
														// pixels in font 1 and shown as a type-2 menu whose
														// Back goes to the main menu.
														String version;
														if ((version = getAppProperty("MIDlet-Version")) == null) {
															version = "?";
														}
														String title = strings[169];
														String body = format(126,
																new String[] { strings[183], version });
														Menu about;
														(about = new Menu(title, wrapText(body, 240, 1), 2)).parent = menu;
														about.child = null;
														pushMenu(about);
													} else if (item == strings[154]) {
														pushMenu(exitMenu);
													}
												}
											}
											// In demo mode the extra first row, getDemoString(0),
											// opens the demo URL, which also ends the loop.
											if (isDemo() && item == getDemoString(0)) {
												runAction(0);
											}
										} else if (menu == helpMenu) {
											if (item == strings[152]) {
												pushMenu(optionsMenu);
											} else if (item == strings[147]) {
												pushMenu(mainMenu);
												this.state = 40;
											}
											if (isDemo() && item == getDemoString(0)) {
												runAction(0);
											}
										} else if (menu == optionsMenu) {
											// Each toggle replaces the selected row's text with
											// the opposite label, so the next press on that row
											// matches the other string and flips the setting back.
											// The music rows also call platformOp(1) or
											// platformOp(2), and turning effects on vibrates for
											// 250 ms.
											if (item == strings[157]) {
												musicEnabled = false;
												menu.setSelectedText(strings[158]);
												FontTable.platformOp(1);
											} else if (item == strings[158]) {
												musicEnabled = true;
												menu.setSelectedText(strings[157]);
												FontTable.platformOp(2);
											} else if (item == strings[159]) {
												sfxEnabled = false;
												menu.setSelectedText(strings[160]);
											} else if (item == strings[160]) {
												sfxEnabled = true;
												menu.setSelectedText(strings[159]);
												FontTable.vibrate(250);
											}
										} else if (menu == exitMenu) {
											if (item == strings[161]) {
												running = false;
											} else if (item == strings[162]) {
												pushMenu(mainMenu);
											}
										} else if (menu == musicMenu) {
											if (item == strings[161]) {
												musicEnabled = true;
												buildOptionsMenu();
												startSplash();
											} else if (item == strings[162]) {
												musicEnabled = false;
												buildOptionsMenu();
												startSplash();
											}
										}
										if (isDemo() && menu == getDemoString(1)) {
											runAction(1);
										}
									}

								} else if (isKeyPressed(128)) {
									if (currentMenu.parent != null) {
										currentMenu.selectedIndex = 0;
										pushMenu(currentMenu.parent);
									} else if (this.currentMenu == helpMenu) {
										this.state = 100;
									}

								}
								if (moved != 0) {
									updateMenuScroll();
								}
								break;
							}


							// Demo end screen. For result code 2, key 64 clears the demo assets
							// and shows a profile dialog over the main menu, and key 128 ends the
							// game. For codes 3 and 4, key 64 shows the upsell overlay when
							// demoFlag is 1 and otherwise opens the demo URL, and key 128 clears
							// the demo assets and returns to the main menu.
							case 30:

								if (isKeyPressed(64)) {
									if (this.resultCode == 2) {
										clearDemoAssets(true);
										this.state = 100;
										showTextDialog(-1, GameScreen.mainMenu, strings[193]);
									} else if ((this.resultCode == 3) || (this.resultCode == 4)) {

										if (this.demoFlag == 1) {
											GameScreen.upsellMenu.showOverlay(GameScreen.mainMenu, instance);
											show(GameScreen.upsellMenu);
											this.state = 100;
										} else {
											openDemoUrl();
										}
									}

								} else if (isKeyPressed(128)) {
									if (this.resultCode == 2) {
										running = false;
									} else if ((this.resultCode == 3) || (this.resultCode == 4)) {
										clearDemoAssets(true);
										show(GameScreen.mainMenu);
										this.state = 100;
									}

								}
								break;

							// In demo mode this shows end screen 4 when the help menu is current
							// and 3 otherwise; outside demo mode the menus simply resume.
							case 40: {
								int mode = currentMenu == helpMenu ? 4 : 3;
								if (isDemo()) {
									showEndState(mode);
									break;
								}
								this.state = 10;
								break;
							}

							// The current Screen updates first; when a name entry mode is set (not
							// -1), multi-tap text entry then runs over it on the same tick.
							case 100:
								if (currentScreen != null) {
									currentScreen.update();

									if (activeInputMode != -1) {
										// inputText is rebuilt only after an edit, so the
										// emptiness test below always compares the latest text.
										if (inputDirty) {
											inputText = new String(inputBuffer).trim();
										}

										// A buffer that is empty or equals strings[192] counts
										// as empty, and key 64 then does not confirm.
										if ((inputDirty)
												&& ((inputLength == 0) || inputText.equals(strings[192]))) {
											inputEmpty = true;
										} else {
											inputEmpty = false;
										}

										String enteredText;
										// Key 64 with non-empty text confirms: the buffer is
										// dropped and the text is handled below. Every other tick
										// edits the buffer instead.
										if ((isKeyPressed(64)) && !inputEmpty) {
											inputBuffer = null;
											enteredText = inputText;
										} else {
											// Timer example: a press sets 1000, so after 20 ticks
											// it reaches 0 and the next tick drives it below 0.
											// The cursor then moves from slot 0 to 1 once, because
											// it only advances while cursorPos is less than
											// inputLength, and the timer is held at 0.
											charTimer -= 50;
											if (charTimer < 0) {
												if (cursorPos < inputLength && cursorPos < 11) {
													cursorPos++;
												}
												charTimer = 0;
											}

											// lastKey is searched in keyCodes from the end. A key
											// outside 2 to 9 matches nothing, but the text is
											// still marked edited and lastKey is cleared.
											if (lastKey != 0) {
												// multi-tap: repeated presses of the same key cycle its characters
												for (int i = keyCodes.length; i-- != 0;) {
													if (lastKey != keyCodes[i]) {
														continue;
													}
													int keyIndex = i;

													// Pressing the same key again before the timer runs
													// out cycles through that key's characters in
													// strings[174 + index], wrapping to the first. A
													// different key, or a late press, starts a new
													// position.
													if ((charTimer > 0) && (keyIndex == lastKeyIndex)) {
														charIndex++;
														if (charIndex >= strings[keyIndex
																+ 174].length()) {
															charIndex = 0;
														}
													} else {
														charIndex = 0;
														if (cursorPos < inputLength && cursorPos < 11) {
															cursorPos++;
														}
														if (inputLength < 11) {
															inputLength++;
														}
													}
													// The character overwrites the cursor slot, so a
													// cycling press replaces the character it follows:
													// two quick presses of key 2 leave
													// strings[174].charAt(1) in that slot.
													char ch = strings[keyIndex
															+ 174].charAt(charIndex);
													inputBuffer[cursorPos] = ch;
													lastKeyIndex = keyIndex;
													charTimer = 1000;
													break;
												}
												inputDirty = true;
												lastKey = 0;
											}

											// Key 128 deletes, but only after the cycle timer has
											// run out. At the last slot, 11, the first press
											// blanks the slot, and a press on an already blank
											// slot steps back. Elsewhere the cursor steps back and
											// blanks the slot it lands on: with "ab" and the
											// cursor at 2, one press leaves "a" with the cursor at
											// 1. With nothing entered and the cursor at 0, entry
											// is abandoned for the profile menu.
											if (isKeyPressed(128)) {
												if ((cursorPos > 0) || (inputLength > 0)) {
													if (cursorPos >= 0) {
														if (charTimer == 0) {
															if (cursorPos == (inputBuffer.length - 1)) {
																if (inputBuffer[cursorPos] != 0) {
																	inputBuffer[cursorPos] = 0;
																} else {
																	inputBuffer[cursorPos] = 0;
																	cursorPos--;
																	inputLength--;
																}
															} else {
																if (cursorPos > 0) {
																	cursorPos--;
																}
																inputBuffer[cursorPos] = 0;
																if (inputLength > 0) {
																	inputLength--;
																}
															}
														}
														inputDirty = true;
													}

												} else {
													resetInput();
													show(GameScreen.profileMenu);
												}
											}
											enteredText = null;
										}

										// Confirmed text becomes playerName. Mode 0 stores it as
										// the current profile's name and saves, then lists the
										// saved packs when there are any, and otherwise starts a
										// new game. Mode 1 stores and saves it, then shows a
										// dialog over the profile menu's overlay. resetInput then
										// ends entry.
										if (enteredText != null) {
											playerName = enteredText;
											switch (this.activeInputMode) {
												case 0:

													Progress.names[Progress.current] = playerName;
													Progress.save();
													if (this.savedNames.size() > 0) {
														showPackMenu();
													} else {
														FontTable.platformOp(1);
														gameEngine.startNewGame();
													}

													break;
												case 1:
													Progress.names[Progress.current] = playerName;
													Progress.save();
													showTextDialog(0, (MenuScreen) GameScreen.profileMenu.overlay, strings[199]);
													break;
												default:

													break;
											}
											resetInput();
										}

									}

								}
								break;

							default:
								break;
						}
						this.frameCount++;

					} catch (Exception e) {
					}
					// Sits outside the inner try, so the screen repaints even when the state logic
					// threw.
					lastFrameTime = System.currentTimeMillis();
					flushRender();
				}

				// A tick under 40 ms sleeps up to 50 ms in total and pays back one slow frame: 12
				// ms of work sleeps 38. A tick of 40 ms or more counts as slow and only yields on
				// the first slow tick in a row, and paint stays blank until fast ticks bring the
				// count back to zero.
				long time = System.currentTimeMillis() - frameStart;
				if (time < 40L) {
					if (this.slowFrames > 0) {
						this.slowFrames--;
					}
					Thread.sleep(50L - time);
				} else {
					if (this.slowFrames == 0) {
						Thread.yield();
					}
					this.slowFrames++;
				}
			} catch (Exception e) {
			}
		}

		// Runs once the loop ends: Progress saves, platformOp(1) is called, any exit URL is sent
		// with failures ignored, and then the MIDlet is destroyed and notified.
		Progress.save();
		FontTable.platformOp(1);
		if (this.exitUrl != null) {
			try {
				FontTable.sendEvent(0, this.exitUrl);
			} catch (Exception ignored) {
			}
		}

		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Draws the current state on the 240 by 320 screen and then FontTable's own paint on top;
	 * while frames run slow it returns before drawing anything, and any exception from a state's
	 * drawing is dropped.
	 */
	public final void paint(Graphics g) {
		if (this.slowFrames > 0) {
			return;
		}
		try {
			switch (state) {

				// Title screen: one of two fill colours, chosen by comparing strings[122] with a
				// fixed code, then the background if it is loaded, the strip along the bottom, the
				// logo 24 pixels down, the message box, demo text at the top and a blinking prompt
				// two lines above the bottom.
				case 2: {

					if (gameEngine.background != null) {
						if (strings[122].equals("dertl")) {
							fillScreen(g, 524876);
						} else {
							fillScreen(g, 26938);
						}
	
						gameEngine.background.drawClipped(g, 0, 0);
					} else {
						if (strings[122].equals("dertl")) {
							fillScreen(g, 524876);
						} else {
							fillScreen(g, 26938);
						}
					}
					splashStrip.drawClipped(g, 0, 320 - splashStrip.height);
					// Subtraction binds tighter than shift, so this is (240 - width) / 2: a
					// 200-wide logo lands at x 20.
					titleLogo.drawClipped(g, 240 - titleLogo.width >> 1, 24);
					messageBox.paint(g);
					int lineHeight = FontRenderer.lineHeight[0];
					if (isDemo()) {
						String demoText = strings[145];
						FontRenderer.drawString(0, g, demoText, 120, 2, Graphics.TOP | Graphics.HCENTER);
					}

					if ((frameCount & 0x4) != 0) {
						String prompt = strings[37];
						int promptY = 320 - (lineHeight << 1);
						FontRenderer.drawString(0, g, prompt, 120, promptY, Graphics.TOP | Graphics.HCENTER);

					}
				}

					break;


				// Loading text for showLoading's state 3 and for state 40; it shows "..." while
				// the text table is not loaded yet.
				case 3:
				case 40: {
					fillScreen(g, 0);
					FontRenderer.load(0);
					String text = (strings == null) ? "..." : strings[35];
					// Centres one line vertically: (320 - lineHeight) >> 1, so a 16-pixel line
					// starts at y 152.
					int textY = 320 - FontRenderer.lineHeight[0] >> 1;
					FontRenderer.drawString(0, g, text, 120, textY, Graphics.TOP | Graphics.HCENTER);

				}
					break;


				// Draws with font 1 in white unless FontTable.emulated is set, in which case font
				// 0 is used.
				case 4: {

					fillScreen(g, 0);

					String text = strings[37];
					int textY = 320 - FontRenderer.lineHeight[0] >> 1;
					if (!FontTable.emulated) {
						g.setColor(0x00FFFFFF);
						FontRenderer.drawString(1, g, text, 120, textY, Graphics.TOP | Graphics.HCENTER);
					} else {
						FontRenderer.drawString(0, g, text, 120, textY, Graphics.TOP | Graphics.HCENTER);
					}


					break;
				}

				// Brand splash: the image is centred on a white or black fill, and the buttons are
				// drawn with flag 8.
				case 5: {

					if (this.splashFading) {


						fillScreen(g, 0x00FFFFFF);
					} else {


						fillScreen(g, 0);
					}

					if (splashImage != null) {

						int imageX = 240 - splashImage.width >> 1;
						int imageY = 320 - splashImage.height >> 1;
						splashImage.drawClipped(g, imageX, imageY);

					}
					drawButtons(g, 8);
					break;
				}

				case 11: {

					fillScreen(g, 0);

					String text = strings[146];
					int textY = 320 - FontRenderer.lineHeight[0] >> 1;
					FontRenderer.drawString(0, g, text, 120, textY, Graphics.TOP | Graphics.HCENTER);


					break;
				}


				case 30:

					drawDemoScreen(g);
					break;

				// Over the current screen, name entry draws the trimmed buffer centred at
				// FontTable.baseline. Non-empty text shows the button flags 2 and 16, and empty
				// text shows only 1. The blinking underline sits below slot cursorPos, offset by
				// the width of the text before it. The name entry menu is marked dirty each frame
				// so it repaints under the text.
				case 100:
					if (currentScreen != null) {
						currentScreen.paint(g);

						if (activeInputMode != -1) {
							gameEngine.nameEntryMenu.dirty = true;
							int baseline = FontTable.baseline;
							String text = (new String(inputBuffer)).trim();
							if (!inputEmpty) {
								drawButtons(g, 2);
								drawButtons(g, 16);
							} else {
								drawButtons(g, 1);
							}
							int textX = 120 - (FontRenderer.stringWidth(0, text) >> 1);
							int cursorX = FontRenderer.prefixWidth(0, text, 0, cursorPos);
							g.setColor(0x00FFFFFF);
							FontRenderer.drawString(0, g, text, textX, baseline, Graphics.TOP | Graphics.LEFT);
							if ((frameCount & 8) > 0) {
								g.setColor(0x00FFFFFF);
								g.fillRect(cursorX + textX, baseline + FontRenderer.lineHeight[0],
										FontRenderer.spaceWidths[0], 2);
							}

						}

					}

					break;

				default:
					break;
			}


		} catch (Exception ignored) {
		}

		super.paint(g);
	}

	/**
	 * The whole of state 0, done in one tick: sprite sheets, four fonts, the soft-key side from
	 * ms-skPos, the save record, the game screen and then the text table. The game screen must
	 * exist before loadStringTable, which calls loadHighScores and show on it.
	 */
	private void loadAssets() {
		showLoading();
		hudSprites = new TileImage(readPackedAsset(0x10037)).split(9);
		titleFrames = new TileImage(readPackedAsset(0x1002F)).split(2);
		byte[] logoData;
		if ((logoData = readPackedAsset(0x10013)) != null) {
			logoFrames = new TileImage(logoData).split(3);
		}

		FontRenderer.load(0);
		FontRenderer.load(1);
		FontRenderer.load(2);
		FontRenderer.load(3);

		String skPos;
		if ((skPos = getAppProperty("ms-skPos")) != null) {
			// Only the value "1" mirrors; when the property is absent, mirrored keeps its value.
			mirrored = skPos.equals("1");
		}

		loadSaveRecord(0);

		saveCount++;

		try {
			// If building the game screen fails, the state stays 0 here, but restartGame below
			// sets 100 anyway.
			gameEngine = new GameScreen(instance);
			gameEngine.loadBackground();

			gameEngine.loadImages();
			this.state = 100;
		} catch (Exception ignored) {
		}
	
		loadStringTable("lang.dat");
		restartGame();

	}

	/**
	 * Paints the loading screen and runs the garbage collector before constructing a Palette on
	 * this canvas; the Palette is not stored here. The loop then enters state 100.
	 */
	private void startGame() {
		showLoading();
		System.gc();
		new Palette(this);
		this.state = 100;
	}

	/**
	 * Loads brand0.png at once through showSplashScreen(true) and moves to state 5.
	 */
	public final void startSplash() {
		this.brandIndex = 0;
		clearKeys();
		this.state = 5;
		showSplashScreen(true);
	}

	/**
	 * Called once with true, then each tick with false. Key 64 skips ahead; otherwise the next
	 * brand image loads every 2 seconds, and a missing image ends the sequence. Ending it loads
	 * the strip, a logo named after strings[122] with logo.png used when that file is absent, and
	 * the message box, then enters the title state 2.
	 */
	private void showSplashScreen(boolean forceNext) {
		boolean skipToAnim = false;

		if (!forceNext && isKeyPressed(64)) {
			skipToAnim = true;
		} else if ((int) System.currentTimeMillis() - this.lastBrandTime > 2000 || forceNext) {
			try {
				if (splashImage != null) {
					this.splashFading = false;
				}
				splashImage = null;

				byte[] data;
				if ((data = readResourceBytes("brand" + this.brandIndex + ".png", false)) != null) {
					splashImage = new TileImage(data);
				}
				if (splashImage == null) {
					skipToAnim = true;
				}
				this.brandIndex++;
				this.lastBrandTime = (int) System.currentTimeMillis();
			} catch (Exception ignored) {
				skipToAnim = true;
			}
		}

		if (skipToAnim) {
			splashImage = null;
			FontTable.playSound(3, 0);
			clearKeys();


			String stripName = "splash_glu_strip.png";
			splashStrip = new TileImage(readResourceBytes(stripName, false));
			String logoName = "logo_" + strings[122] + ".png";
			byte[] logoData;
			if ((logoData = readResourceBytes(logoName, false)) == null) {
				logoName = "logo.png";
				logoData = readResourceBytes(logoName, false);
			}
			titleLogo = new TileImage(logoData);
			messageBox = new MenuItem(null, strings[184], 0, 220, 0,
					(byte) 0, 0, gameEngine);
			messageBox.setLayout((byte) 2);




			this.state = 2;
		}
	}

	private static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);

	}

	/**
	 * Enters state 100 and shows GameScreen's exit menu.
	 */
	private static void restartGame() {
		state = 100;
		GameScreen.showExitMenu();
	}

	/**
	 * Any key on the title leaves it: the logo is released, the background is loaded if still
	 * missing, the main menu screen is shown and startGame runs.
	 */
	private void continueIntro() {
		if (consumeAnyKey()) {
			titleLogo = null;
			if (gameEngine.background == null) {
				try {
					gameEngine.loadBackground();
				} catch (Exception ignored) {
				}

			}
			clearKeys();
			show(GameScreen.mainMenu);
			startGame();
		}
	}

	/**
	 * Everything after readTextResource needs strings to be set. Prize tables come from strings
	 * 235 to 238 and 64 onward; then high scores load, the game screen shows, menus are built, and
	 * showEndState(1) reads the demo settings.
	 */
	private void loadStringTable(String fileName) {
		showLoading();
		readTextResource("/" + fileName);
		resetInput();
		Progress.init();
		Progress.reset();
		try {
			// strings[235] gives the entry count, and entries 64 onward fill entryCount + 1
			// values. A parse error silently stops the rest of this block.
			GameScreen.prizeValues = new int[(GameScreen.finalLevel = Integer.parseInt(strings[235])) + 1];
			GameScreen.prizeLabels = new String[GameScreen.finalLevel + 1];
			GameScreen.guaranteedLevels[0] = Integer.parseInt(strings[236]);
			GameScreen.guaranteedLevels[1] = Integer.parseInt(strings[237]);
			GameScreen.guaranteedLevels[2] = Integer.parseInt(strings[238]);
			gameEngine.loadHighScores();
			show(gameEngine);
			// With strings[235] equal to 15, the arrays get 16 slots, and strings[64] to
			// strings[79] fill prizeValues.
			for (int i = 0; i < GameScreen.prizeValues.length; i++) {
				GameScreen.prizeValues[i] = Integer.parseInt(strings[i + 64]);
			}
		} catch (Exception ignored) {
		}
		try {
			FontTable.sendEvent(1, strings[182]);
		} catch (Exception ignored) {
		}
		initHighScores();
		buildMenus();
		showEndState(1);
	}

	// flags: 1, 4 and 16 pick the icon on one soft key, 2 and 8 the icon on the other
	private static void drawButtons(Graphics g, int flags) {
		int rightX = 240 - hudSprites[0].width - 1;
		int bottomY = 320 - hudSprites[0].height;
		// Flags 1 or 16 draw the panel frame on the right, or on the left when mirrored; without
		// them, flag 2 or 8 draws it on the other side.
		if ((flags & 1) == 0 && (flags & 0x10) == 0) {
			if ((flags & 8) != 0 || (flags & 2) != 0) {
				if (mirrored) {
					gameEngine.labelPanel.paintFrame(g, 1, 240 - gameEngine.labelPanel.getWidth(),
							320 - gameEngine.labelPanel.getHeight());
				} else {
					gameEngine.labelPanel.paintFrame(g, 0, 0, 320 - gameEngine.labelPanel.getHeight());
				}
			}
		} else if (gameEngine != null) {
			if (!mirrored) {
				gameEngine.labelPanel.paintFrame(g, 1, 240 - gameEngine.labelPanel.getWidth(),
						320 - gameEngine.labelPanel.getHeight());
			} else {
				gameEngine.labelPanel.paintFrame(g, 0, 0, 320 - gameEngine.labelPanel.getHeight());
			}
		}
		// Flag 1 wins over 4 and flag 2 over 8 for the same corner, but the icon for 16 is drawn
		// after the one for 1 in that same corner.
		if ((flags & 1) != 0) {
			hudSprites[1].drawClipped(g, mirrored ? 1 : rightX, bottomY);
		} else if ((flags & 4) != 0) {
			hudSprites[2].drawClipped(g, mirrored ? 1 : rightX, bottomY);
		}
		if ((flags & 2) != 0) {
			hudSprites[0].drawClipped(g, mirrored ? rightX : 1, bottomY);
		} else if ((flags & 8) != 0) {
			hudSprites[6].drawClipped(g, mirrored ? rightX : 1, bottomY);
		}
		if ((flags & 0x10) != 0) {
			hudSprites[7].drawClipped(g, mirrored ? 1 : rightX, bottomY);
		}
	}

	// paints the loading screen once, then restores the current state
	public static void showLoading() {
		int previousState = state;
		state = 3;
		// This only works because flushRender waits for paint, so paint sees state 3 before it is
		// restored.
		flushRender();
		state = previousState;
	}

	/**
	 * The main menu rows are strings 148 to 154 in order, with the demo row first in demo mode;
	 * the help, exit and music menus are built here too, and the options menu last.
	 */
	private static void buildMenus() {
		String[] yesNo = {
				strings[161],
				strings[162]
		};
		String[] noYes = {
				strings[162],
				strings[161]
		};
		Vector diffVec = new Vector();
		if (isDemo()) {
			// Entry 148 is overwritten before the menu is built, so the row and strings[148]
			// stay the same object and the reference match in the menu handler still finds it.
			strings[148] = strings[243];
		}

		// In demo mode the main menu has eight rows: strings[248] first, then 148 (now holding
		// strings[243]) through 154.
		for (int i = 148; i <= 154; i++) {
			diffVec.addElement(strings[i]);
		}
		if (isDemo()) {
			String demoItem = (String) getDemoString(0);
			if (demoItem != null) {
				diffVec.insertElementAt(demoItem, 0);
			}
		}
		String[] diffArr = new String[diffVec.size()];
		for (int i = 0; i < diffArr.length; i++) {
			diffArr[i] = (String) diffVec.elementAt(i);
		}

		mainMenu = new Menu(strings[147], diffArr, 0);
		String[] helpItems = {
				strings[152],
				strings[147]
		};
		helpMenu = new Menu(strings[155],
				helpItems, 0);
		exitMenu = new Menu(strings[153],
				noYes, 1);
		musicMenu = new Menu(strings[156],
				yesNo, 0);
		String[] gameItems = {
				strings[163],
				strings[164],
				strings[165]
		};
		new Menu(strings[150],
				gameItems, 1);

		buildOptionsMenu();
	}

	/**
	 * Each row shows the label for the current setting: with music on the first row is
	 * strings[157], and choosing it turns music off and changes the row to strings[158].
	 */
	private static void buildOptionsMenu() {
		String[] optionItems = {
				strings[musicEnabled ? 157 : 158],
				strings[sfxEnabled ? 159 : 160]
		};
		optionsMenu = new Menu(strings[152], optionItems, 1);

	}


	/**
	 * Makes menu current and enters state 10; null is ignored. A menu of type other than 0 takes
	 * the previous menu as its parent only if it has none, so Back returns there, while a type-0
	 * menu keeps its own parent.
	 */
	private static void pushMenu(Menu menu) {
		if (menu == null) {
			return;
		}
		if (menu.type != 0) {
			if (menu.parent == null) {
				menu.parent = currentMenu;
			}
		}
		currentMenu = menu;
		menuRowHeight = FontRenderer.lineHeight[1];
		// Example: a 2-item menu of type 0 or 1 shows 2 rows, and a 9-line type-2 menu shows 5.
		if (menu.type == 2) {
			visibleRows = Math.min(currentMenu.items.length, 5);
		} else {
			visibleRows = Math.min(currentMenu.items.length, 3);
		}
		updateMenuScroll();

		state = 10;
	}

	/**
	 * Type 2 puts the selection at the top of a 5-row window; the other types centre the selection
	 * and clamp the window to the list.
	 */
	private static void updateMenuScroll() {
		if (currentMenu.type == 2) {
			firstVisibleRow = currentMenu.selectedIndex;
			lastVisibleRow = Math.min(firstVisibleRow + 5, currentMenu.items.length);
		} else {
			// With 7 items, 3 rows and selection 6: first is 5 and last would be 8; last is
			// clamped to 7, which pulls first back to 4, so rows 4 to 6 show.
			firstVisibleRow = Math.max(0, currentMenu.selectedIndex - (visibleRows >> 1));
			lastVisibleRow = firstVisibleRow + visibleRows;
			if (lastVisibleRow >= currentMenu.items.length) {
				lastVisibleRow = currentMenu.items.length;
				firstVisibleRow = Math.max(0, lastVisibleRow - visibleRows);
			}
		}
	}

	public final void reloadText(int unused) {
		System.out.println((Object) null);
		loadStringTable(null);
		this.statusLines = null;
		restartGame();
	}

	public final void commandAction(Command cmd, Displayable disp) {

	}


	/**
	 * Ten placeholder rows: scores 100, 90, down to 10, each labelled strings[170], a space and
	 * its rank from 1 to 10.
	 */
	private static void initHighScores() {
		highScores = new int[10];
		highScoreLabels = new String[10];
		for (int i = 0; i < 10; i++) {
			highScores[i] = (10 - i) * 10;
			highScoreLabels[i] = strings[170] + " " + (i + 1);
		}
	}

	/**
	 * Reads record 1 with the fields in exactly writeSaveRecord's order: count, effects flag,
	 * player name, name count and names, difficulty, last play time, progress and pack name. An
	 * empty store changes nothing, savedNames is replaced only when the count is positive, and a
	 * short record stops partway with the earlier fields already set.
	 */
	public static void loadSaveRecord(int slot) {
		String storeName = ("TEMPLATE" + 0);
		RecordStore rs = null;

		try {
			if ((rs = RecordStore
					.openRecordStore(storeName, true)).getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis;

				saveCount = (dis = new DataInputStream(bais)).readInt();
				sfxEnabled = dis.readBoolean();
				playerName = dis.readUTF();
				int count;
				if ((count = dis.readInt()) > 0) {
					savedNames = new Vector();
					for (int i = 0; i < count; i++) {
						savedNames.addElement(dis.readUTF());
					}
				}
				difficulty = dis.readByte();
				lastPlayTime = dis.readLong();
				progress = dis.readInt();
				packName = dis.readUTF();
				dis.close();
				bais.close();
			}

			// The store is also closed in the catch, so a failed read doesn't leave it open.
			rs.closeRecordStore();
		} catch (Exception ignored) {
			try {
				rs.closeRecordStore();
			} catch (Exception closeFailed) {
			}
		}
	}

	/**
	 * Deletes the store, then recreates it holding the fields in loadSaveRecord's order as record
	 * 1. Returns false if anything after the delete throws.
	 */
	public static boolean writeSaveRecord(int flag) {
		String storeName;
		String recordName = storeName = ("TEMPLATE" + 0);
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception ignored) {
		}

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos;
			(dos = new DataOutputStream(bos)).writeInt(saveCount);
			dos.writeBoolean(sfxEnabled);
			dos.writeUTF(playerName);
			dos.writeInt(savedNames.size());
			if (savedNames.size() != 0) {
				for (int i = 0; i < savedNames.size(); i++) {
					dos.writeUTF((String) savedNames.elementAt(i));
				}
			}

			dos.writeByte(difficulty);
			dos.writeLong(lastPlayTime);
			dos.writeInt(progress);
			dos.writeUTF(packName);
			byte[] record = bos.toByteArray();
			dos.close();
			bos.close();
			// After the delete the store is normally empty, so addRecord creates record 1;
			// setRecord covers a store that survived the delete.
			if (rs.getNumRecords() <= 0) {

				rs.addRecord(record, 0, record.length);
			} else {
				rs.setRecord(1, record, 0, record.length);
			}
			rs.closeRecordStore();
		} catch (Exception ignored) {
			try {
				rs.closeRecordStore();
			} catch (Exception closeFailed) {
			}
			return false;
		}
		return true;
	}



	public static void seedRandomWith(long seed) {
		// Setting a seed makes later random and randomValue sequences repeatable.
		seedRandom.setSeed(seed);
	}


	/**
	 * Takes the absolute value before the remainder, so nextInt -7 with bound 5 gives 2.
	 */
	public static int random(int bound) {
		return Math.abs(seedRandom.nextInt()) % bound;
	}


	public static int randomValue() {
		return seedRandom.nextInt();
	}


	public static void setColor(Graphics g, int color) {
		g.setColor(color);
	}

	/**
	 * Any error, a missing store included, is ignored.
	 */
	public static void deleteRecord(String string) {
		try {
			RecordStore.deleteRecordStore(string);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Replaces the named store with one that holds b as record 1; the delete's errors are ignored,
	 * but errors from opening or writing reach the caller.
	 */
	public static void saveRecord(String string, byte[] b) throws RecordStoreException {
		try {
			RecordStore.deleteRecordStore(string);
		} catch (Exception ignored) {
		}

		RecordStore rs;
		if ((rs = RecordStore.openRecordStore(string, true)).getNumRecords() == 0) {
			rs.addRecord(b, 0, b.length);
		} else {
			rs.setRecord(1, b, 0, b.length);
		}

		rs.closeRecordStore();
	}

	/**
	 * Opens without creating, so a missing store throws RecordStoreException instead of returning
	 * null.
	 */
	public static byte[] loadRecord(String string) throws RecordStoreException {
		RecordStore rs;
		byte[] val = (rs = RecordStore
				.openRecordStore(string, false)).getRecord(1);
		rs.closeRecordStore();
		return val;
	}

	/**
	 * Indices are 0-based here, and index n reads record id n + 1.
	 */
	public static byte[] loadIndexedRecord(String string, int record) throws RecordStoreException {
		RecordStore rs;
		byte[] val = (rs = RecordStore
				.openRecordStore(string, false)).getRecord(record + 1);
		rs.closeRecordStore();
		return val;
	}

	/**
	 * Pads with empty records so that b gets id record + 1 when ids are handed out in order from
	 * 1: saving index 3 to an empty store adds three empty records and then b as id 4.
	 */
	public static void saveIndexedRecord(String string, int record, byte[] b) throws RecordStoreException {
		RecordStore rs;
		int count;
		if ((count = (rs = RecordStore.openRecordStore(string, true)).getNumRecords()) <= record) {
			while (count < record) {
				rs.addRecord((byte[]) null, 0, 0);
				count++;
			}
			rs.addRecord(b, 0, b.length);
		} else {
			rs.setRecord(record + 1, b, 0, b.length);
		}
		rs.closeRecordStore();
	}


	/**
	 * The format is an int count followed by that many UTF strings. Errors are dropped: strings is
	 * left as it was if the count can't be read, or holds nulls after the last string read.
	 */
	private static void readTextResource(String path) {
		try {
			DataInputStream dis = null;
			InputStream is = instance.getClass().getResourceAsStream(path);

			strings = new String[(dis = new DataInputStream(is)).readInt()];

			for (int i = 0; i < strings.length; i++) {
				strings[i] = dis.readUTF();
			}
			dis.close();


		} catch (Exception ignored) {
		}
	}

	/**
	 * An index past the table returns a placeholder instead of throwing; a negative index still
	 * throws.
	 */
	public static String getText(int index) {
		if (index < strings.length) {
			return strings[index];
		}
		return "No text: " + index;
	}

	/**
	 * Each argument replaces the next %U in order: "%U of %U" with "3" and "5" gives "3 of 5".
	 * Arguments left over after the markers run out are dropped, and markers left over stay in the
	 * text.
	 */
	public static String format(int index, String[] args) {
		String text = new String(getText(index));
		if (args.length == 1) {
			text = replaceFirst(text, "%U", args[0]);
		} else {
			for (int i = 0; i < args.length; i++) {
				text = replaceFirst(text, "%U", args[i]);
			}

		}
		return text;
	}

	/**
	 * Only the first occurrence changes, and text without target comes back unchanged.
	 */
	private static String replaceFirst(String text, String target, String replacement) {
		String result = null;
		int pos;
		if ((pos = text.indexOf(target)) != -1) {
			result = text.substring(0, pos) + replacement + text.substring(pos + target.length());
		} else {
			result = text;
		}
		return result;
	}



	/**
	 * Adds one word break at a time to the line until the next would be wider than maxWidth in the
	 * given font. A newline forces a break and is consumed, and a single word that is too wide is
	 * cut to the longest prefix that fits. Each line is trimmed.
	 */
	public static String[] wrapText(String text, int maxWidth, int font) {
		Vector lines = new Vector();
		int lineStart = 0;
		int length = text.length();
		String line = null;
		while (true) {
			int end = lineStart;
			int newline = text.indexOf('\n', end);
			while (true) {
				int prevEnd = end;
				String prevLine = line;
				end = findWordBreak(text, end);
				if (newline > -1 && newline < end) {
					end = newline;
				}

				line = text.substring(lineStart, end).trim();
				// On overflow the line goes back to the previous break, so it ends before the word
				// that didn't fit and the next line starts with that word.
				if (FontRenderer.stringWidth(font, line) > maxWidth) {
					if (prevEnd == lineStart) {
						// a single word is too wide: cut it to the longest prefix that fits
						int cut = line.length() - 1;
						while (cut > 0) {
							String part;
							if (FontRenderer.stringWidth(font, part = line
									.substring(0, cut)) <= maxWidth) {
								end = prevEnd + cut;
								line = part;
								break;
							}
							cut--;

						}
					} else {
						end = prevEnd;
						line = prevLine;
					}
				} else if (end == newline) {
					end++;
				} else if (end < length) {
					continue;
				}

				lines.addElement(line);
				lineStart = end;
				// While text remains a new line begins at end; otherwise the gathered lines are
				// returned.
				if (end < length) {
					break;
				}

				String[] result = new String[lines.size()];
				lines.copyInto(result);
				return result;
			}
		}
	}

	/**
	 * Returns the index just past the next space at or after start, or the text length when there
	 * is none, but stops before any wide character, and a wide character at start is a break of
	 * its own. In "ab cd" from 0 the space is at 2, so 3 is returned.
	 */
	private static int findWordBreak(String text, int start) {
		char ch;
		if (isWideChar(ch = text.charAt(start))) {
			return start + 1;
		}
		int spacePos = 0;
		// indexOf can only return 0 when start is 0 and the text opens with a space; that space is
		// stepped over so it can't be a break by itself.
		while ((spacePos = text.indexOf(32, start)) == 0) {
			start++;
		}
		int end;
		if ((end = spacePos) == -1) {
			end = text.length();
		} else {
			end++;
		}

		for (int i = start + 1; i < end; i++) {
			if (isWideChar(text.charAt(i))) {
				end = i;
				break;
			}
		}

		return end;
	}

	// CJK and full-width characters may break a line anywhere
	private static boolean isWideChar(int c) {
		// The ranges are U+2E80 to U+ABFF, U+F900 to U+FAFF and U+FF00 to U+FFDF; Hangul syllables
		// from U+AC00 fall outside them.
		if ((c >= 11904 && c < 44032) || (c >= 63744 && c < 64256) || (c >= 65280 && c < 65504)) {
			return true;
		}

		return false;
	}

	/**
	 * Trims the property value; an absent key gives null.
	 */
	public static String getAppProperty(String key) {
		String value;
		return (value = midlet.getAppProperty(key)) != null ? value.trim() : null;
	}

	/**
	 * Takes the remainder first and then the absolute value: nextInt -7 with bound 5 gives -2 and
	 * then 2. It uses the unseeded generator, so seedRandomWith has no effect here.
	 */
	public static int randomIndex(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

	public static boolean isKeyPressed(int mask) {
		// A match clears every pending key, so at most one key action is taken per frame and a
		// later isKeyPressed in the same frame sees nothing. A failed test clears nothing, which is
		// what lets "isKeyPressed(16) || isKeyPressed(64)" work.
		if ((pressedKeys & mask) != 0) {
			pressedKeys = 0;
			return true;
		}

		return false;
	}

	/**
	 * Takes any pending press at all and clears every pending bit.
	 */
	public static boolean consumeAnyKey() {
		if (pressedKeys != 0) {
			pressedKeys = 0;
			return true;
		}

		return false;
	}


	/**
	 * Drops pending presses and the multi-tap key but leaves heldKeys as it is.
	 */
	public static void clearKeys() {
		lastKey = 0;
		pressedKeys = 0;
	}

	/**
	 * Runs on the event thread and only records masks for the loop thread to read on its next
	 * tick. With backKeyEnabled, the back and clear keys only drop pending input. In state 100 the
	 * press also goes straight to the game screen.
	 */
	public final synchronized void keyPressed(int keyCode) {
		try {
			if (FontTable.backKeyEnabled) {
				if ((keyCode == FontTable.keyBack) || (keyCode == FontTable.keyClear)) {
					clearKeys();
					return;
				}
			}

			int mask = this.keyMask(keyCode);
			this.heldKeys |= mask;
			this.pressedKeys |= mask;
			this.lastKey = keyCode;

			if (this.state == 100 && gameEngine != null) {
				gameEngine.keyPressed(keyCode, mask);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Clears only the held bit; a press still pending in pressedKeys stays until the loop takes
	 * it.
	 */
	public final synchronized void keyReleased(int keyCode) {
		try {
			int mask = this.keyMask(keyCode);
			heldKeys &= ~mask;
		} catch (Exception ignored) {
		}
	}


	/**
	 * serviceRepaints waits until paint has run, so a caller can set a state, paint it and restore
	 * the old one, as showLoading does.
	 */
	private static void flushRender() {
		((Canvas) instance).repaint();
		((Canvas) instance).serviceRepaints();

	}

	// replaces the PLTE chunk of a PNG image with the given chunk bytes
	public static byte[] replaceChunk(byte[] original, byte[] replacement) {
		// Finds the first PLTE tag, with index 37 used when none is found, and reads the 4-byte
		// big-endian length just before it. The old chunk, which is length plus 12 bytes (length
		// field, tag, data and CRC), is then swapped for replacement, which must be a complete
		// chunk itself. A 48-byte palette removes 60 bytes.
		int idx = 37;
		for (int i = 0; i < original.length - 4; i++) {
			if (original[i] == 0x50 && original[i + 1] == 0x4C && original[i + 2] == 0x54 && original[i + 3] == 0x45) {
				idx = i;
				break;
			}
		}
		int idx4 = idx - 4;
		int oldLength = ((original[idx4] & 0xFF) << 24 | (original[idx4 + 1] & 0xFF) << 16
				| (original[idx4 + 2] & 0xFF) << 8 | (original[idx4 + 3] & 0xFF)) + 12;
		byte[] result = new byte[original.length - oldLength + replacement.length];
		System.arraycopy(original, 0, result, 0, idx4);
		System.arraycopy(replacement, 0, result, idx4, replacement.length);
		System.arraycopy(original, idx4 + oldLength, result, idx4 + replacement.length,
				original.length - (idx4 + oldLength));
		return result;
	}

	/**
	 * Integer percent of the 320-pixel height: 3 gives 9 and 5 gives 16.
	 */
	private static int percentOfHeight(int percent) {
		return percent * 320 / 100;
	}

	/**
	 * The loop finishes its current tick, then saves and destroys the MIDlet.
	 */
	public static void exitApp() {
		running = false;
	}

	/**
	 * Switching deactivates the old screen, resets the new one and clears keys so the press that
	 * caused the switch doesn't act on the new screen; showing the current screen again does
	 * nothing.
	 */
	public static void show(Screen screen) {
		if (currentScreen != screen) {
			if (currentScreen != null) {
				currentScreen.setActive(false);
			}
			screen.reset();
			currentScreen = screen;
			clearKeys();
		}
	}

	/**
	 * Draws black one pixel down and to the right, then white on top, both anchored bottom centre.
	 */
	public static void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
		g.setColor(0x0);
		g.drawString(text, x + 1, y + 1, Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0x00FFFFFF);
		g.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * data is a run of entries, each preceded by an int length. Up to 16 are scanned and entry
	 * index is returned; any other index, or a read error, gives null.
	 */
	public static byte[] unpack(int index, byte[] data) {
		byte[] entry = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			for (int i = 0; i < 0x10; i++) {
				int len = dis.readInt();
				if (index == i) {
					entry = new byte[len];
					dis.read(entry, 0, entry.length);
					break;
				}
				dis.skip(len);
				entry = null;
			}
			bis.close();
		} catch (Exception ignored) {
		}

		return entry;
	}

	/**
	 * Returns null when the store is missing or can't be read.
	 */
	public static byte[] readLangRecord(String suffix) {
		try {
			// Record store names are prefixed with strings[122].
			return loadRecord(strings[122] + suffix);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Removes the name, deletes its store and rewrites the save record so the list on disk stays
	 * in step.
	 */
	public static void deletePack(String name) {
		try {
			savedNames.removeElement(name);
			deleteRecord(strings[122] + name);
			writeSaveRecord(0);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Row 0 is strings[206], and each row i after it is savedNames element i - 1; the list is
	 * shown over the profile menu.
	 */
	public static void showPackMenu() {
		String[] names;
		(names = new String[savedNames.size() + 1])[0] = strings[206];
		for (int i = 1; i < names.length; i++) {
			names[i] = (String) savedNames.elementAt(i - 1);
		}
		(savedListMenu = new MenuScreen(instance)).setItems(strings[142], null, names, true, 0, gameEngine);
		savedListMenu.showOverlay(GameScreen.profileMenu, instance);
		show(savedListMenu);
	}

	/**
	 * Sets the game screen's menu mode, then builds a fresh profile menu from Progress.names after
	 * Progress.reset and shows it over returnTo.
	 */
	public static void showTextDialog(int menuMode, MenuScreen returnTo, String itemString) {
		gameEngine.menuMode = menuMode;
		GameScreen.profileMenu = new MenuScreen(instance);
		Progress.reset();
		GameScreen.profileMenu.setItems(itemString, null, Progress.names, true, 0, gameEngine);
		GameScreen.profileMenu.showOverlay(returnTo, instance);
		show(GameScreen.profileMenu);
	}

	/**
	 * Multiplies by 3/2 with integer division: 7 gives 10.
	 */
	public static int scaleToLargeFont(int value) {
		return value * 150 / 100;
	}

	/**
	 * Builds a four-option result menu over the main menu, with labels A to D made from char 65 +
	 * i.
	 */
	private static void buildResultMenu() {
		String[] options = {
				strings[161],
				strings[231],
				strings[232],
				strings[162]
		};
		resultMenu = new MenuScreen(instance);
		String[] letters = new String[4];
		for (int i = 0; i < 4; i++) {
			StringBuffer buffer;
			(buffer = new StringBuffer()).append((char) (i + 65));
			letters[i] = buffer.toString();
		}

		resultMenu.setItems(strings[119], letters, options, true, 0, gameEngine);
		for (int i = 0; i < options.length; i++) {
			resultMenu.items[i].style = 1;
		}

		resultMenu.showOverlay(GameScreen.mainMenu, instance);
		resultMenu.enabled[0] = true;
		resultMenu.enabled[1] = true;
		resultMenu.selectedIndex = 0;

		(resultBox = new MenuItem(null, null, 0, resultMenu.titleItem.getHeight() + resultMenu.titleItem.topMargin + 2, 0, (byte) 1, 55,
				gameEngine)).setLayout((byte) 0);
		
		resultBox.setText(null, strings[230], 0);
		resultMenu.showHeader = true;

		// The list starts 2 pixels below the result box, so the box never covers it.
		int scrollY = resultBox.topMargin + resultBox.getHeight() + 2;

		resultMenu.contentTop = scrollY;


		show(resultMenu);
		state = 100;
		// The next slot's store is deleted and packName set to "-1" before the save record is
		// written, so the saved state points at no slot.
		deleteRecord(strings[122] + "s" + Progress.slotKey());
		packName = "-1";
		writeSaveRecord(0);

	}

	/**
	 * Mode 1 only reads ms-demoMode into demoFlag and, in demo mode, puts "Demo " in front of
	 * strings 183 and 126. Every other mode sets up the state-30 screen with the demo image and a
	 * wrapped message, and modes 3 and 4 also open the result menu.
	 */
	public static void showEndState(int mode) {
		resultCode = mode;
		if (mode == 1) {
			String demoMode;
			if ((demoMode = getAppProperty("ms-demoMode")) != null) {
				demoFlag = Integer.valueOf(demoMode).intValue();
			}

			if (demoFlag > 0) {
				System.out.println("INIT:");

				String title = "Demo " + getText(183);
				strings[183] = title;
				strings[126] = "Demo " + getText(126);
			}
			return;
		}

		if (demoImage == null) {
			byte[] imageData;
			if ((imageData = readResourceBytes("demo.png", false)) != null) {

				demoImage = new TileImage(imageData);
			}
		}

		state = 30;
		String message = null;
		// The message is two strings with a blank line between them, wrapped to 225 pixels; any
		// other code wraps null.
		if (resultCode == 2) {
			message = strings[145] + "\n\n";
			String full = message + strings[247];
			message = full;
		} else if (resultCode == 3 || resultCode == 4) {

			message = strings[248] + "\n\n";
			String full = message + strings[249];
			message = full;
			buildResultMenu();
		}

		messageLines = wrapText(message, 225, 0);
	}

	private static void clearDemoAssets(boolean b) {
		demoImage = null;
		messageLines = null;
	}

	public static boolean isDemo() {
		if (demoFlag != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only index 0 has a value; other indices give null.
	 */
	public static Object getDemoString(int i) {
		switch (i) {
			case 0:
				return strings[248];
			default:
				return null;
		}
	}

	public static void runAction(int action) {
		switch (action) {
			case 0:
				openDemoUrl();
				break;
			default:
				break;
		}
	}

	/**
	 * Lays out from the top: the demo image at 3% of the height, a 5% gap, the wrapped
	 * strings[183] and then the message lines, one line height apart. With a 60-pixel image the
	 * text starts at 9 + 60 + 16 = 85.
	 */
	private static void drawDemoScreen(Graphics g) {
		if (gameEngine.background == null) {
			g.setColor(0x131216);
			g.fillRect(0, 0, 240, 320);
		} else {


			gameEngine.background.drawClipped(g, 0, 0);
		}
		int imageTop = percentOfHeight(3);
		int textTop = (demoImage != null ? demoImage.height : 0) + percentOfHeight(5) + imageTop;

		int lineHeight = FontRenderer.lineHeight[0];
		g.setColor(0x00FFFFFF);
		// The text is wrapped once and cached, so later changes to strings[183] are not
		// rewrapped.
		if (wrappedLines == null) {
			wrappedLines = wrapText(strings[183], 230, 0);
		}
		int y = textTop - lineHeight;
		for (int i = 0; i < wrappedLines.length; i++) {
			y += lineHeight;
			FontRenderer.drawString(0, g, wrappedLines[i], 120, y, Graphics.TOP | Graphics.HCENTER);
		}
		if (messageLines != null) {
			for (int i = 0; i < messageLines.length; i++) {
				y += lineHeight;
				FontRenderer.drawString(0, g, messageLines[i], 120, y, Graphics.TOP | Graphics.HCENTER);
			}
		}

		if (demoImage != null) {
			int imageX = 240 - demoImage.width >> 1;
			demoImage.draw(g, imageX, imageTop);
		}

		// Result code 2 uses footer labels 251 and 253; the other codes use 250 and 252.
		if (resultCode == 2) {

			drawFooterKeys(g, 251, 253);
		} else {
			drawFooterKeys(g, 250, 252);
		}
	}

	private static void drawFooterKeys(Graphics g, int leftIndex, int rightIndex) {

		// Mirrored swaps which text goes on each side.
		FontRenderer.drawString(0, g, strings[!mirrored ? leftIndex : rightIndex], 1,
				320 - FontRenderer.lineHeight[0] - 1, Graphics.TOP | Graphics.LEFT);
		FontRenderer.drawString(0, g, strings[!mirrored ? rightIndex : leftIndex], 239,
				320 - FontRenderer.lineHeight[0] - 1, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Sends the ms-demoUrl property with sendEvent(0, ...) and stops the loop even when sending
	 * fails.
	 */
	private static void openDemoUrl() {
		String url = getAppProperty("ms-demoUrl");
		try {
			FontTable.sendEvent(0, url);
		} catch (Exception ignored) {
		}

		running = false;
	}

	/**
	 * Sets the mode to -1, which ends entry, and clears the buffer.
	 */
	private static void resetInput() {
		activeInputMode = -1;
		resetInputBuffer(null);
	}

	/**
	 * inputDirty and inputEmpty start true, so the confirm key does nothing until a character is
	 * entered.
	 */
	private static void resetInputBuffer(String str) {
		inputBuffer = new char[12];
		inputText = null;
		inputDirty = true;
		inputEmpty = true;
		inputLength = 0;
		cursorPos = 0;
		lastKeyIndex = 0;
		charTimer = 0;
		charIndex = 0;
		clearKeys();

	}

	// high 16 bits select the .pak file (0 = standalone .res file), low 16 bits the entry
	public static byte[] readPackedAsset(int resId) {

		// Pack 0 reads entryIndex.res, skipping its first 4 bytes. Other packs are opened whole
		// and cached, so moving between two packs reloads each one every time. With the format
		// above, 0x10005 is entry 5 of 1.pak. Failures, such as an entry past the end of the pack,
		// give null.
		if (resId == -1) {
			return null;
		}

		int entryIndex = resId & '\uffff';
		int pakIndex = resId >> 16 & '\uffff';
		byte[] data = null;
		try {
			if (pakIndex == 0) {
				data = readResourceBytes(entryIndex + ".res", true);
			} else {

				if (pakId != pakIndex) {
					openPak(pakIndex);
				}

				data = pakEntries[entryIndex];

			}
		} catch (Exception e) {
			data = null;
		}

		return data;
	}

	/**
	 * Looks up the name's String.hashCode in ref.bin first, then in the open pack's hashes; gives
	 * null when neither has it.
	 */
	public static byte[] findAssetByName(String name) {
		int assetId = lookupRefId(name.hashCode());
		if (assetId != -1) {
			return readPackedAsset(assetId);
		}

		if (pakId != -1) {
			for (int i = 0; i < pakHashes.length; i++) {
				if (pakHashes[i] == name.hashCode()) {
					return readPackedAsset(pakId << 16 | i);
				}
			}
		}

		return null;
	}

	/**
	 * Opens /name and skips 4 bytes. If that throws, for example because an absent resource gives
	 * null and skip fails on it, the packed asset found by name is wrapped in a stream instead,
	 * and null comes back when that fails too.
	 */
	public static InputStream openResource(String name) {
		InputStream is;
		try {
			(is = midlet.getClass().getResourceAsStream("/" + name)).skip(4L);
		} catch (Exception e) {
			try {
				is = new ByteArrayInputStream(findAssetByName(name));
			} catch (Exception e2) {
				is = null;
			}

		}

		return is;
	}

	/**
	 * ref.bin holds an int count, then that many pairs of ints (hash, id); the lookup is linear
	 * and gives -1 when the hash isn't found.
	 */
	private static int lookupRefId(int hashCode) {

		if (!refLoaded) {
			try {
				InputStream is = midlet.getClass().getResourceAsStream("/ref.bin");
				DataInputStream dis;
				int count;
				refTable = new int[(count = (dis = new DataInputStream(is)).readInt())
						* 2];
				for (int i = 0; i < count; i++) {
					refTable[i * 2] = dis.readInt();
					refTable[i * 2 + 1] = dis.readInt();
				}
				dis.close();
				refLoaded = true;
			} catch (Exception e) {
				return -1;
			}
		}

		for (int i = 0; i < refTable.length; i += 2) {
			if (hashCode == refTable[i]) {
				return refTable[i + 1];
			}
		}

		return -1;

	}

	/**
	 * Reads the whole resource one byte at a time, first skipping 4 bytes when b is true; gives
	 * null when the resource is absent or a read fails.
	 */
	static byte[] readResourceBytes(String resName, boolean b) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = midlet.getClass().getResourceAsStream("/" + resName);
			if (b) {
				is.skip(4L);
			}
			int value = 0;
			while ((value = is.read()) != -1) {
				bos.write(value);
			}
			is.close();
			return bos.toByteArray();
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Releases any cached pack and runs the garbage collector before loading the next, so that two
	 * packs are never held at once.
	 */
	private static void openPak(int pakid) {
		if (pakId != -1) {
			pakId = -1;
			pakHashes = null;
			pakEntries = null;

			try {
				if (pakStream != null) {
					pakStream.close();
					pakStream = null;
				}
			} catch (Exception ignored) {
			}

			System.gc();
		}

		// The header is a short entry count, then each entry's hash, offset and size as ints; the
		// entries' bytes then follow in table order.
		pakId = pakid;
		pakStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + pakid + ".pak"));

		try {

			int[] offsets = new int[pakStream.readShort()];
			int[] sizes = new int[offsets.length];
			pakHashes = new int[offsets.length];

			int i;
			for (i = 0; i < offsets.length; i++) {
				pakHashes[i] = pakStream.readInt();
				offsets[i] = pakStream.readInt();
				sizes[i] = pakStream.readInt();
			}

			// Every entry is read up front, so lookups after this point never touch the stream.
			pakEntries = new byte[offsets.length][];
			for (i = 0; i < pakEntries.length; i++) {
				pakEntries[i] = new byte[sizes[i]];
				pakStream.readFully(pakEntries[i]);
			}
			pakStream.close();
		} catch (Exception ignored) {
		}

	}
}
