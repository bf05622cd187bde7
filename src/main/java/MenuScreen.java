import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Menu that lays out text items, moves a cursor over them and reports select, soft key and arrow
 * actions to a listener screen.
 */
public final class MenuScreen extends Screen
{
	/*
	 * Constants.
	 */

	//States.
	private static final byte STATE_ACTIVE = 0;
	private static final byte STATE_NORMAL = 1;
	private static final byte STATE_DOWN = 2;
	private static final byte STATE_CLICK = 3;
	
	//Item actions.
	public static final byte ACTION_SELECT = 0;
	/**
	 * Only ACTION_RIGHTSOFT closes the overlay once the exit animation finishes.
	 */
	public static final byte ACTION_RIGHTSOFT = 1;
	/**
	 * UP and DOWN are sent at once with a label of one space, not the item text.
	 */
	public static final byte ACTION_UP = 2;
	public static final byte ACTION_DOWN = 3;

	//How long to wait on button press.
	private static final int HOLD_FRAMES_SELECT = 6;
	/**
	 * Frames counted down in STATE_DOWN before the exit animation starts; the select key uses a
	 * literal 4 rather than this constant, and only a tap uses HOLD_FRAMES_SELECT.
	 */
	private static final int HOLD_FRAMES_RIGHTSOFT = 4;	
	
	//Soft key frames.
	private static final int BUTTON_NORMAL = 0;
	private static final int BUTTON_DOWN = 1;	
	
	//Item padding.
	private static final int MENU_ITEM_PADDING = 8;	
	
	/**
	 * Visual elements.
	 */

	public static GameScreen background;
	public static Sprite scrollArrow, leftSoftKey, rightSoftKey;
	
	/**
	 * Items.
	 */
	
	//How much to scroll item list.
	public int scrollStep = 1;
	
	//State data.
	public byte state;
	public int selectedIndex, firstVisible, visibleCount, contentTop;
	public boolean dirty, scrolled;
	private int contentBottom, itemTotal, itemGap, holdFrames;
	/**
	 * singleItemMode is 1 for wrapped text from layoutText and 0 for a list from setItems.
	 */
	private byte actionType, singleItemMode;
	/**
	 * repaintNeeded asks paint to redraw the soft keys even when the screen is not dirty.
	 */
	private boolean hasCursor, repaintNeeded;
	
	//Item data.
	public MenuItem[] items;
	private MenuItem[] labelItems;	
	public MenuItem titleItem;
	/**
	 * Index 0 enables the left soft key and select, index 1 the right soft key.
	 */
	public boolean[] enabled = { false, false };	
	/**
	 * Must be sized by the caller before setItemChecked; it is never created here.
	 */
	public boolean[] checked;		
	public boolean[] selectable;
	private String[] labels;
	
	//Reference to parent screen (this screen can only perform actions).
	private Screen listener;
	
	//Reference to screen with graphics to display alongside text items.
	private GameScreen infoPanel;	
	
	//Reference to overlay screen which should be removed when this item is selected.
	public Screen overlay;
	
	//Menu item navigation.
	public MenuScreen parentMenu = null;
	/**
	 * Set and read nowhere in this class.
	 */
	private MenuScreen childMenu = null;	
	
	//Pause state.
	private boolean paused = false;
	private boolean closing = false;

	//Lock navigation.
	public boolean navLocked = false;

	//Display top info bar.
	public boolean showHeader = false;	

	//Fixed menu size.
	private int fixedHeight = -1;	

	//Display side panel.
	public boolean showSidePanel = false;

	public MenuScreen(ResourceUtil resources)
    {
        super(resources);
    }

	/**
	 * Reset menu.
	 */
	
	public final void reset()
	{
		// Items go back to state 0 so the entry animation replays; update stays in STATE_ACTIVE
		// until every item reports state 1.
		if(titleItem != null)
		{
			titleItem.setState((byte) 0);
		}
		
		if(labelItems != null)
		{
			for(int i = 0; i < labelItems.length; i++)
			{
				labelItems[ i ].setState((byte) 0);
			}
		}
		
		if(items != null)
		{
			for(int i = 0; i < items.length; i++)
			{
				items[ i ].setState((byte) 0);
			}
		}
		
		//Initial state.
		state = STATE_ACTIVE;
		
		//Need to draw.
		dirty = true;
	}
	
	/**
	 * Empty; this menu ignores pause changes.
	 */
	public final void setActive(boolean pause)
	{
	}
	
	/**
	 * Set item checked/unchecked.
	 */
	
	public final void setItemChecked(int itemIndex, String label, boolean check)
	{
		// Throws if checked is null or itemIndex is past its length.
		checked[ itemIndex ] = check;
		
		//Set checked.
		if(checked[ itemIndex ])
		{
			// The text is rebuilt from label each time, so the caller passes the bare label and
			// never one already carrying a check suffix.
			items[ itemIndex ].setText(null, label + " " + ResourceUtil.strings[ 21 ], 0);
			return;
		}

		//Set unchecked.
		items[ itemIndex ].setText(null, label + " " + ResourceUtil.strings[ 22 ], 0);
	}
	
	/**
	 * Set overlay screen to remove when the right soft key is selected.
	 */
	
	public final void showOverlay(Screen overlayScreen, Displayable overlayScreenCanvas)
	{
		overlay = overlayScreen;
		
		// A null overlay leaves the right soft key as it was, so clearing the overlay does not
		// disable the key.
		if(overlay != null)
		{
			enabled[ 1 ] = true;
		}
	}
	
	/**
	 * Set up text item.
	 */
	
	public final void setTextContent(String title, String message, Screen parentScreen)
	{
		//Layout text.
		layoutText(title, message, parentScreen, false);
	}
	
	/**
	 * Builds one wrapped text item whose lines scroll one at a time; firstVisible becomes its
	 * scroll line.
	 */
	public final void layoutText(String title, String message, Screen parentScreen, boolean linkMultiPageText)
	{
		//Parent screen to link to self.
		listener = parentScreen;

		hasCursor = false;
		contentTop = 0;
		
		//Title.
		if(title != null)
		{
			titleItem = new MenuItem(null, title, 0, 8, 0, (byte) 0, 0, this);
			contentTop = MenuItem.font.getHeight() + 16;
			titleItem.setState((byte) 0);
		}
		
		//Offset content area to fit scroll arrows.
		contentTop += scrollArrow.getHeight();
		// The bottom leaves room for the soft key row and the down arrow.
		contentBottom = height - rightSoftKey.getHeight() - scrollArrow.getHeight();
		
		//Wordwrap message.
		visibleCount = 1;
		items = new MenuItem[ visibleCount ];
		// Width 0 here and the height argument is the content area less padding on both sides.
		items[ 0 ] = new MenuItem(null, message, 0, contentTop+MENU_ITEM_PADDING, 0, (byte) 1, (contentBottom-contentTop)-(MENU_ITEM_PADDING*2), this);
		
		//How many lines are visible at once.
		visibleCount = items[ 0 ].lineCount;
		
		//Total number of lines to display.
		itemTotal = items[ 0 ].lines.length;

		//Centre?
		if(linkMultiPageText && (visibleCount >= itemTotal))
		{
			//Current centre.
			int centreY = items[ 0 ].y + (items[ 0 ].height / 2);
			
			//Include padding.
			items[ 0 ].height = (FontRenderer.baseline[ 0 ] + 4 ) * itemTotal + (MENU_ITEM_PADDING << 1);
			
			//Rewrap text to increase height.
			items[ 0 ].setText(null, message, 0);
			
			//Center.
			items[ 0 ].setPosition(items[ 0 ].x, centreY - (items[ 0 ].height / 2));
		}
		
		scrollStep = 1;
		
		//Initial state.
		state = STATE_ACTIVE;
		
		//Reset selected item.
		selectedIndex = 0;
		firstVisible = 0;
		// Makes update copy firstVisible into the item's scrollIndex and makes paint draw only
		// item 0.
		singleItemMode = 1;
	}
	
	/**
	 * Set up interactive text menu item.
	 */
	
	public final void setItems(String title, String[] itemSpecialStrings, String[] itemStrings, boolean selectableItems, int topOffset, Screen parentScreen)
	{
		//Parent screen to link to self.
		listener = parentScreen;

		hasCursor = selectableItems;
		contentTop = 0;
		// fixedHeight of -1 means use the screen height below topOffset.
		int remainingHeight = fixedHeight == -1 ? (height-topOffset) : fixedHeight;
		
		//Title.
		if(title != null)
		{
			titleItem = new MenuItem(null, title, 0, 8, 0, (byte) 0, 0, this);
			contentTop = MenuItem.font.getHeight() + 16;
			titleItem.setState((byte) 0);
			remainingHeight -= contentTop;
		}
		
		//Offset content area to fit scroll arrows.
		contentTop += topOffset;
		int contentHeight = remainingHeight - scrollArrow.getHeight();
		contentHeight -= leftSoftKey.getHeight();
		contentTop += scrollArrow.getHeight();
		
		//How many text lines will fit vertically.
		visibleCount = (contentHeight-MENU_ITEM_PADDING) / (MenuItem.font.getHeight() + MENU_ITEM_PADDING);
		itemGap = MENU_ITEM_PADDING;
		
		//Number of visible items cannot exceed the item count.
		if(visibleCount > itemStrings.length)
		{
			visibleCount = itemStrings.length;
		}
		
		//Extra space remaining.
		int extraSpace = contentHeight - (visibleCount * (MenuItem.font.getHeight() + itemGap));	
		// Leftover height is split so the visible rows are vertically centred.
		contentTop += extraSpace / 2;
		// contentBottom is where the down arrow is drawn and the touch zone for scrolling down.
		contentBottom = contentTop + (visibleCount * (MenuItem.font.getHeight() + itemGap)) + itemGap;
		
		//Create items.
		items = new MenuItem[ itemStrings.length ];
		selectable = new boolean[ itemStrings.length ];
		
		//Text item.
		for(int i = 0; i < itemStrings.length; i++)
		{
			//Check for special string controlling show mode.
			String specialModeStr = null;
			
			// When given, itemSpecialStrings must be at least as long as itemStrings.
			if(itemSpecialStrings != null)
			{
				specialModeStr = itemSpecialStrings[ i ];
			}
			
			//Create.
			items[ i ] = new MenuItem(specialModeStr, itemStrings[ i ], 0, 0, 0, (byte) 0, 0, this);
			items[ i ].setState((byte) 0);
			selectable[ i ] = true;
		}
	
		itemTotal = items.length;
		
		//Enable left soft key when items are selectable.
		if(hasCursor)
		{
			// Never cleared here, so a menu reused without a cursor keeps select enabled from
			// before.
			enabled[ 0 ] = true;
		}
		
		//Initial state.
		state = STATE_ACTIVE;
		
		//Reset selected item.
		selectedIndex = 0;
		firstVisible = 0;
		singleItemMode = 0;
        // Preselection does not scroll, so index 1 must fall inside the first page.
        if (itemStrings != null && ResourceUtil.strings != null && itemStrings[0].equals(ResourceUtil.strings[161])) {
            //Preselect the second item for this list.
            selectedIndex = 1;
        }
	}

	/**
	 * Set up item list with heading and game info.
	 */
	
	public final void setItemsWithInfo(String[] itemStrings, GameScreen gameInfoScreen, Screen listener)
	{
		infoPanel = gameInfoScreen;
		
		//Calc text height.
		int textHeight = MenuItem.font.getHeight() + FontRenderer.lineHeight[ 0 ] + 4;
		// Room for two label rows, each with its heading line above.
		textHeight <<= 1;
		int headerHeight = gameInfoScreen.timerIcon.getHeight() + 2;
		int listHeight = headerHeight + textHeight;
		int listY = headerHeight;
		listY += FontRenderer.lineHeight[ 0 ] + 2;
		
		//If list is smaller than parent screen.
		if(centerY > listHeight)
		{
			listHeight = centerY;
			
			//Extra space.
			listY += (listHeight - gameInfoScreen.timerIcon.getHeight() - 2 - textHeight) / 2;
		}
        
		//Create items.
		labelItems = new MenuItem[ 2 ];
		labels = new String[ 2 ];
		
		//Level text.
		labels[ 0 ] = ResourceUtil.strings[ 43 ];
		
		//Set level.
		if(GameScreen.currentLevel == 15)
		{
			labelItems[ 0 ] = new MenuItem(null, GameScreen.prizeLabels[ 0 ], 0, listY, 0, (byte) 0, 0, this);
		}
		else
		{
			labelItems[ 0 ] = new MenuItem(null, GameScreen.prizeLabels[ GameScreen.currentLevel ], 0, listY, 0, (byte) 0, 0, this);
		}
		
		//Score text/value.
		labels[ 1 ] = ResourceUtil.strings[ 36 ];
		listY += MenuItem.font.getHeight() + FontRenderer.lineHeight[ 0 ] + 2;
		labelItems[ 1 ] = new MenuItem(null, "" + gameInfoScreen.score, 0, listY, 0, (byte) 0, 0, this);
		
		for(int i = 0; i < labelItems.length; i++)
		{
			labelItems[ i ].setState((byte) 0);
		}
		
		//Set the rest of the menu items.
		setItems(null, null, itemStrings, true, listHeight, listener);
	}

	/**
	 * Unfocus items.
	 */
	
	private void unfocusItems()
	{
		//Unfocus.
		if(titleItem != null)
		{
			titleItem.update();
		}
		
		if(labelItems != null)
		{
			for(int i = 0; i < labelItems.length; i++)
			{
				labelItems[ i ].update();
			}
		}
		
		// Unlike titleItem and labelItems, items is assumed to be set.
		for(int i = 0; i < items.length; i++)
		{
			items[ i ].update();
		}
	}
	
	/**
	 * Update state.
	 */

	public final void update()
	{
		// Runs before the state switch so the header animates in every state.
		if (showHeader) ResourceUtil.resultBox.update();

		//No item selected.
		if(state == STATE_ACTIVE)
		{
			//Friendly walk state.
			boolean walkState = true;
			
			//Unselect items.
			unfocusItems();
			
			//Check item states.
			for(int i = 0; i < items.length; i++)
			{
				// State 1 is taken as an item having finished its entry animation; the cursor
				// appears only when all have.
				if(items[ i ].state != 1)
				{
					walkState = false;
				}
			}
			
			//Walking over?
			if(walkState)
			{		
				//Select current menu item.
				if(hasCursor)
				{
					items[ selectedIndex ].setState((byte) 2);
				}
				
				//Cursor active.
				state = STATE_NORMAL;
			}
				
			//Refresh screen.
			dirty = true;
		}
		//Anim.
		else if(state == STATE_CLICK)
		{
			//Friendly walk state.
			boolean walkState = true;

			//Check item states.
			for(int i = 0; i < items.length; i++)
			{
				// State 7 is taken as an item having finished its exit animation; the action is
				// sent only after that.
				if(items[ i ].state != 7)
				{
					walkState = false;
				}
			}
			
			//Walking over?
			if(walkState)
			{
				//Close overlay?
				if(actionType == ACTION_RIGHTSOFT && overlay != null)
				{
					ResourceUtil.show(overlay);
					overlay = null;
				}				
					
				//Send message to parent screen.
				if(listener != null)
				{
					// While all items stay in state 7 this branch runs again on each update, so
					// the listener is expected to change the state or remove the menu.
					listener.onItemAction(this, selectedIndex, items[ selectedIndex ].lines[ 0 ], actionType);
				}
			}
				
			//Unselect items.
			unfocusItems();
				
			//Refresh screen.
			dirty = true;
		}
		else if(state == STATE_DOWN)
		{
			//How to react?
			if(actionType == ACTION_RIGHTSOFT || singleItemMode == 1 || (singleItemMode == 0 && selectable[ selectedIndex ]))
			{
				//Wait a while before removing items.
				if(--holdFrames <= 0)
				{
					//Stop items.
					if(titleItem != null)
					{
						titleItem.setState((byte) 6);
					}
					
					if(labelItems != null)
					{
						for(int i = 0; i < labelItems.length; i++)
						{
							labelItems[ i ].setState((byte) 6);
						}
					}
					
					for(int i = 0; i < items.length; i++)
					{
						items[ i ].setState((byte) 6);
					}
					
					//Animate.
					state = STATE_CLICK;
					
					//Button up.
					leftSoftKey.setFrame(BUTTON_NORMAL);
					rightSoftKey.setFrame(BUTTON_NORMAL);
					repaintNeeded = true;
					
					//Update screen.
					dirty = true;
				}
			}
			else //Send action immediately.
			{
				//Send message to parent screen.
				if(listener != null)
				{
					listener.onItemAction(this, selectedIndex, items[ selectedIndex ].lines[ 0 ], actionType);
				}
				
				//Button up.
				leftSoftKey.setFrame(BUTTON_NORMAL);
				rightSoftKey.setFrame(BUTTON_NORMAL);
				repaintNeeded = true;
				
				//Cursor active.
				state = STATE_NORMAL;
			}
		}
		else
		{
			// Touchscreen handling.

			if (ResourceUtil.isKeyPressed(16384) && items != null) {

				// Scrolling up.
				if (state == STATE_NORMAL) {
					// Arrow touch zones stretch two arrow sizes before and four after the arrow,
					// and act by posting key codes to the canvas.
					if (firstVisible > 0 &&
							pointerX > (width / 2) - 2 * scrollArrow.getWidth() &&
							pointerX < (width / 2) + 4 * scrollArrow.getWidth() &&
							pointerY > contentTop - 2 * scrollArrow.getHeight() &&
							pointerY < contentTop + 4 * scrollArrow.getHeight()) {
						app.keyPressed(50);
						return;
					}

					// Scrolling down.
					if (firstVisible + visibleCount < itemTotal &&
							pointerX > (width / 2) - 2 * scrollArrow.getWidth() &&
							pointerX < (width / 2) + 4 * scrollArrow.getWidth() &&
							pointerY > contentBottom - 2 * scrollArrow.getHeight() &&
							pointerY < contentBottom + 4 * scrollArrow.getHeight()) {
						app.keyPressed(56);
						return;
					}
				}

				// Tap on menu item.
				int itemCount = Math.min(itemTotal, visibleCount);
				for (int i = 0; i < itemCount; i++) {
					// Several overlapping items can match; the last one checked wins.
					if (hasCursor &&
							pointerX > items[i + firstVisible].x &&
							pointerX < items[i + firstVisible].x + items[i + firstVisible].width &&
							pointerY > items[i + firstVisible].y &&
							pointerY < items[i + firstVisible].y + items[i + firstVisible].height &&
							this.enabled[0]) {
						ResourceUtil.playClick();
						leftSoftKey.setFrame(BUTTON_DOWN);
						repaintNeeded = true;
						if (hasCursor) {
							items[selectedIndex].setState((byte) 1);
							selectedIndex = i + firstVisible;
							items[selectedIndex].setState((byte) 3);
						}

						state = STATE_DOWN;
						holdFrames = HOLD_FRAMES_SELECT;
						actionType = ACTION_SELECT;
					}
				}

				// In-game menu.
				if (((showSidePanel && state == STATE_NORMAL) ||
						(navLocked && state == STATE_NORMAL)) &&
						pointerY > 0 && pointerY < 50) {

					// Back arrow.
					if (pointerX > 0 && pointerX < 120) {
						if (listener != null) {
							listener.onItemAction(this, selectedIndex, " ", ACTION_UP);
						}
						return;
					}

					// Forward arrow.
					if (pointerX > 120 && pointerX < 240) {
						if (listener != null) {
							listener.onItemAction(this, selectedIndex, " ", ACTION_DOWN);
						}
						return;
					}
				}
			}

			// Key currently being pressed and held, reject further input.
			if(ResourceUtil.activeInputMode != -1)
			{
				return;
			}
			
			//Cursor up.
			if(ResourceUtil.isKeyPressed(1))
			{
				//If cursor enabled.
				if(hasCursor && !navLocked)
				{
					//Unselect current item.
					items[ selectedIndex ].setState((byte) 1);
					
					selectedIndex--;
					
					//Need to wrap over top. 
					if(selectedIndex < 0)
					{
						selectedIndex = items.length - 1;
						
						//Need to scroll as well.
						if(items.length > visibleCount)
						{
							// Wrapping to the last item shows the final page, clamped to 0.
							firstVisible = items.length - visibleCount;
							
							//Check for negative offset.
							if(firstVisible < 0)
							{
								firstVisible = 0;
							}

							scrolled = true;
						}
					}
					//Scroll to previous item.
					else if(selectedIndex < firstVisible)
					{
						firstVisible = selectedIndex;
						scrolled = true;
					}
					
					//Select current menu item.
					items[ selectedIndex ].setState((byte) 2);
				}
				//Scroll list.
				else if(firstVisible > 0)
				{
					firstVisible -= scrollStep;
					
					//Check for negative offset.
					if(firstVisible < 0)
					{
						firstVisible = 0;
					}
					
					scrolled = true;
				}
			}
			else if(ResourceUtil.isKeyPressed(2))
			{
				//If cursor enabled.
				if(hasCursor && !navLocked)
				{
					//Unselect current item.
					items[ selectedIndex ].setState((byte) 1);
					
					selectedIndex++;
					
					//Need to wrap over bottom. 
					if(selectedIndex >= items.length)
					{
						selectedIndex = 0;
						
						//Need to scroll as well.
						if(items.length > visibleCount)
						{
							firstVisible = 0;

							scrolled = true;
						}
					}
					//Scroll to next item.
					else if(selectedIndex >= (firstVisible + visibleCount))
					{
						// Keeps the selection on the last visible row, e.g. index 8 with 8 rows
						// gives firstVisible 1.
						firstVisible = selectedIndex - visibleCount + 1;
						scrolled = true;
					}
					
					//Select current menu item.
					items[ selectedIndex ].setState((byte) 2);
				}
				//Scroll list.
				else if((firstVisible + visibleCount) < itemTotal)
				{
					firstVisible += scrollStep;
					
					//Check for scroll past bottom.
					if((firstVisible + visibleCount) > itemTotal)
					{
						// Clamps a step larger than the remaining lines to the last full page.
						firstVisible = itemTotal - visibleCount;					
					}
					
					scrolled = true;
				}
			}
			else if(ResourceUtil.isKeyPressed(16) || ResourceUtil.isKeyPressed(64))
			{
				//Button enabled?
				if(this.enabled[ 0 ])
				{
					ResourceUtil.playClick();
					leftSoftKey.setFrame(BUTTON_DOWN);
					repaintNeeded = true;
					
					//Select current menu item.
					if(hasCursor)
					{
						items[ selectedIndex ].setState((byte) 3);
					}
					
					state = STATE_DOWN;
					holdFrames = 4;
					actionType = ACTION_SELECT;
				}
			}
			else if(ResourceUtil.isKeyPressed(128))
			{
				//Button enabled?
				if(this.enabled[ 1 ])
				{
					ResourceUtil.playClick();
					rightSoftKey.setFrame(BUTTON_DOWN);
					repaintNeeded = true;
					
					state = STATE_DOWN;
					holdFrames = HOLD_FRAMES_RIGHTSOFT;
					actionType = ACTION_RIGHTSOFT;
				}
			}

			else if(ResourceUtil.isKeyPressed(4)) {
				if (listener != null) {
					listener.onItemAction(this, selectedIndex, " ", ACTION_UP);
				}
				return;
			} else	if(ResourceUtil.isKeyPressed(8)) {
				if (listener != null) {
					listener.onItemAction(this, selectedIndex, " ", ACTION_DOWN);
				}
				return;
			}

			//Scroll single item.
			if(singleItemMode == 1 && items[ 0 ].scrollIndex != firstVisible)
			{
				scrolled = true;
				items[ 0 ].scrollIndex = firstVisible;				
			}
		}
	}

	/**
	 * Draw screen state.
	 */
	
	public final void paint(Graphics g)
	{
        //Always repaint the whole screen.
        dirty = true;
		//If need to repaint entire screen.
		if(dirty)
		{
			//Background.
			background.paintBackground(g);
			
			if (showHeader) ResourceUtil.resultBox.paint(g);

			//Draw title.
			if(titleItem != null)
			{
				titleItem.paint(g);
			}
			
			//Stats.
			if(infoPanel != null)
			{
				infoPanel.paintLifelines(g, 0);
			}
			
			//Level/score.
			if(labelItems != null)
			{
				for(int i = 0; i < labelItems.length; i++)
				{
					//Show text when not animating.
					if(state == STATE_NORMAL || state == STATE_DOWN)
					{
						// Headings show only while items are still, so they stay hidden during the
						// entry and exit animations.
						FontRenderer.drawString(0, g, labels[ i ], centerX, labelItems[ i ].y - FontRenderer.baseline[ 0 ] - 2, Graphics.TOP | Graphics.HCENTER);
					}
					
					labelItems[ i ].paint(g);
				}
			}
		}
		else if(scrolled) //Clip old scroller elements.
		{
			// Clip spans both arrow rows so old arrows are cleared with the list.
			g.setClip(0, contentTop-scrollArrow.getHeight(), width, (contentBottom-contentTop) + (scrollArrow.getHeight()<<1) );
			background.paintBackground(g);
			g.setClip(0, 0, width, height);					
		}
		
		//Paint text item.
		int paintY = contentTop + itemGap;
		
		//Draw menu items.
		if(singleItemMode == 0)
		{
			for(int i = 0, j; i < visibleCount; i++)
			{
				//Paint index.
				if((j = (i + firstVisible)) >= items.length)
				{
					break;
				}
				
				// Positions are assigned here each frame; touch tests read them back.
				items[ j ].setPosition(0, paintY);
				items[ j ].paint(g);
				
				//Shift cursor down.
				paintY += items[ j ].getHeight() + itemGap;
			}
		}
		else
		{
			//Force refresh on side panel.
			if(showSidePanel) items[0].dirty = true;
			items[ 0 ].paint(g);
		}
		
		//Draw up arrow.
		if((dirty || scrolled) && state == STATE_NORMAL)
		{
			if(firstVisible > 0)
			{
				scrollArrow.paintFrame(g, 0, (width - scrollArrow.getWidth()) / 2, contentTop-scrollArrow.getHeight());
			}
			//Draw down arrow.
			if((firstVisible + visibleCount) < itemTotal)
			{
				scrollArrow.paintFrame(g, 1, (width - scrollArrow.getWidth()) / 2, contentBottom);
			}
		}
			
		// Soft keys are hidden during entry and exit animations.
		if((dirty || repaintNeeded || scrolled) && state != STATE_ACTIVE && state != STATE_CLICK)
		{
			if(enabled[ 0 ])
			{
				background.paintSoftKey(g, 64, leftSoftKey);
			}
				
			if(enabled[ 1 ])
			{
				background.paintSoftKey(g, 128, rightSoftKey);
			}
		}

		// In-game menu header
		if ((showSidePanel && state == STATE_NORMAL) ||
				(navLocked && state == STATE_NORMAL)) {
			int top = ResourceUtil.scaleToLargeFont(8);
			int margin = ResourceUtil.scaleToLargeFont(20);

			// With flag 8 the icons move 2 scaled px further out.
			int extraMargin = ((ResourceUtil.heldKeys & 8) > 0) ? ResourceUtil.scaleToLargeFont(2) : 0;
			ResourceUtil.titleFrames[0].drawClipped(g, margin - extraMargin, top);
			// 240 is the fixed canvas width from Screen, so the icon is mirrored to the right
			// edge.
			ResourceUtil.titleFrames[1].drawClipped(g, 240-(margin+ResourceUtil.titleFrames[1].width) + extraMargin, top);

			if (showSidePanel && ResourceUtil.logoFrames != null) {
				ResourceUtil.logoFrames[ResourceUtil.gameEngine.prizeMode].drawClipped(g, 120 - (ResourceUtil.logoFrames[0].width >> 1), 70);
			}
		}

		//Reset.
		dirty = false;
		scrolled = false;
		repaintNeeded = false;
	}
}
