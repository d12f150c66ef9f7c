/*
 * Runs the game's front-end menus on a 128 by 128 screen as a state machine held in static fields.
 * The field state picks which screen onKeyPressed handles and paint draws, and cursor is the
 * selection within that screen. Key presses change state or cursor and set needsRepaint. paint
 * draws only while that flag is set and then clears it, and keys are ignored until the first paint
 * has finished. enterState saves the old state's cursor and restores the new one's, while
 * openSubmenu switches to state 8, a picker that writes the chosen entry back through
 * Rng.writeSetting. Help text is wrapped into offset pairs once per language, and strings are cut
 * only for the lines on screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseMenu {
    /**
     * Current screen, 0 to 8. It indexes savedCursors and selects the branch in onKeyPressed,
     * paint and fillWrappedRanges.
     */
    private static int state;
    /**
     * Setting number, 0 to 11, that state 8 edits. It picks the list in loadMenuItems, the state
     * that back or confirm returns to, and the slot passed to Rng.writeSetting.
     */
    private static int menuType;
    private static String title;
    private static Image lineImage;
    private static Image buttonImage;
    private static Image arrowImage;
    private static Image upBoardImage;
    public static final Image downBoardImage;
    /**
     * Its meaning depends on state: the selected row in list screens, the index into menuItems in
     * state 8, and the first visible help line in state 1. In state 0 it keeps full-list numbering
     * even when the first entry is hidden.
     */
    public static int cursor;
    private static int reserved;
    private static int index;
    /**
     * Holds the last cursor of each state, so returning to a screen reselects the row that was
     * left. Ten slots cover states 0 to 8.
     */
    private static final int[] savedCursors;
    /**
     * 0 shows the wrapped help text and 1 shows GameStrings.currentHelpControls. Key 21 or 49 in
     * state 1 toggles it.
     */
    public static int variant;
    public static String[] lines;
    /**
     * Each unit shifts every row of states 0 and 8 by 12 pixels (24 / 2). Each paint of those
     * states moves it one step back toward zero, and while it is nonzero the on-screen test is
     * bypassed.
     */
    private static int scrollOffset;
    /**
     * When true, the main menu hides entry 0 of currentMenuItems and the cursor can't rest on 0.
     * It starts true and is cleared when main menu item 0 or 1 starts a game.
     */
    public static boolean firstItemSkipped;
    private static String[] items;
    private static String[] menuItems;
    private static GameMidlet midlet;
    /**
     * Set after the first completed paint. onKeyPressed returns early until then.
     */
    public static boolean rendered;
    public static int paintCount;
    public static boolean needsRepaint;
    /**
     * One [start, end) offset pair into GameStrings.helpText per wrapped help line. prepareLines
     * rebuilds it when it is null or when the language has changed.
     */
    public static int[][] lineBounds;
    /**
     * Lazily filled line strings. fillWrapped cuts only the requested index range from lineBounds.
     */
    public static String[] wrappedLines;
    public static final int[] wrappedRanges = new int[10];
    /**
     * Language that lineBounds was built for. prepareLines compares it with GameStrings.language
     * to decide whether to rewrap.
     */
    public static int cachedTextId;
    public static int extraCounter;
    public static int lastMode;
    public static int lastFlag;

    public MenuScreen() {
    }

    /**
     * The stored midlet is used only by main menu item 7, which calls destroyApp.
     */
    public MenuScreen(GameMidlet midlet) {
        MenuScreen.midlet = midlet;
    }

    /**
     * lineImage serves as the marker for all four images, so a second call returns at once. Only
     * releaseImages, by nulling it, makes the next call load them again. System.gc runs first so
     * the loads start after a collection.
     */
    public static void loadImages() {
        if (lineImage != null) {
            return;
        }
        System.gc();
        lineImage = GameStrings.loadImage("/im/menu_line.png");
        buttonImage = GameStrings.loadImage("/im/menu_button.png");
        arrowImage = GameStrings.loadImage("/im/strelka.png");
        upBoardImage = GameStrings.loadImage("/im/upboard.png");
    }

    /**
     * downBoardImage is final and stays loaded. Only the four images that loadImages reloads are
     * dropped here.
     */
    public static void releaseImages() {
        lineImage = null;
        buttonImage = null;
        arrowImage = null;
        upBoardImage = null;
        System.gc();
    }

    /**
     * The cursor is stored under the old state before state changes, then the new state's saved
     * cursor is restored. For example, leaving the main menu on row 3 for state 3 stores
     * savedCursors[0] = 3, and a later enterState(0) puts the cursor back on row 3. State 0
     * rebuilds items and state 1 rebuilds the help lines.
     */
    public final void enterState(final int state) {
        savedCursors[MenuScreen.state] = cursor;
        MenuScreen.state = state;
        cursor = savedCursors[state];
        if (state == 0) {
            // With the first entry hidden, row 0 isn't selectable, so a saved 0 is moved to the
            // first visible row.
            if (firstItemSkipped && cursor == 0) {
                cursor = 1;
            }
            if (firstItemSkipped) {
                // The copy drops entry 0. With 8 entries, items gets 7 and items[0] =
                // currentMenuItems[1].
                items = new String[GameStrings.currentMenuItems.length - 1];
                for (int i = 0; i < GameStrings.currentMenuItems.length - 1; ++i) {
                    items[i] = GameStrings.currentMenuItems[i + 1];
                }
            }
            else {
                items = new String[GameStrings.currentMenuItems.length];
                for (int j = 0; j < GameStrings.currentMenuItems.length; ++j) {
                    items[j] = GameStrings.currentMenuItems[j];
                }
            }
        }
        else if (state == 1) {
            prepareLines();
        }
        fillWrappedRanges();
    }

    /**
     * The picker opens on the value the setting already holds, read through Rng.readSetting. The
     * caller's cursor is saved first, so backing out restores it. state is set directly, so
     * savedCursors[8] isn't used to restore here.
     */
    private void openSubmenu(final int setting) {
        savedCursors[MenuScreen.state] = cursor;
        MenuScreen.state = 8;
        menuType = setting;
        cursor = Rng.readSetting(setting);
        loadMenuItems();
        fillWrappedRanges();
    }

    /**
     * Settings 0 to 2 use option values and names, settings 3 to 5 use match options 2 to 4 with
     * team labels 2 to 4, settings 6 to 9 use team name lists 0 to 3 with tactics labels, and
     * settings 10 and 11 use team name lists 0 and 1 with one entry removed. Any other menuType
     * leaves menuItems and title unchanged.
     */
    private static void loadMenuItems() {
        int skip = 0;
        switch (menuType) {
            case 0: {
                menuItems = GameStrings.currentOptionValues[0];
                title = GameStrings.currentOptionNames[0];
                break;
            }
            case 1: {
                menuItems = GameStrings.currentOptionValues[1];
                title = GameStrings.currentOptionNames[1];
                break;
            }
            case 2: {
                menuItems = GameStrings.currentOptionValues[2];
                title = GameStrings.currentOptionNames[2];
                break;
            }
            case 3: {
                menuItems = GameStrings.currentMatchOptions[2];
                title = GameStrings.currentTeamLabels[2];
                break;
            }
            case 4: {
                menuItems = GameStrings.currentMatchOptions[3];
                title = GameStrings.currentTeamLabels[3];
                break;
            }
            case 5: {
                menuItems = GameStrings.currentMatchOptions[4];
                title = GameStrings.currentTeamLabels[4];
                break;
            }
            case 6: {
                menuItems = GameStrings.currentTeamNames[0];
                title = GameStrings.currentTacticsLabels[0];
                break;
            }
            case 7: {
                menuItems = GameStrings.currentTeamNames[1];
                title = GameStrings.currentTacticsLabels[1];
                break;
            }
            case 8: {
                menuItems = GameStrings.currentTeamNames[2];
                title = GameStrings.currentTacticsLabels[2];
                break;
            }
            case 9: {
                menuItems = GameStrings.currentTeamNames[3];
                title = GameStrings.currentTacticsLabels[3];
                break;
            }
            case 10: {
                // Leave out the entry already chosen for setting 6
                skip = 0;
                // Trace with names [A, B, C, D, E] and setting 6 = 2: i = 0 gives A, i = 1 gives
                // B, i = 2 hits the chosen index so skip becomes 1 and gives D, and i = 3 gives E.
                // The result is [A, B, D, E]. skip stays 1 for all later indices.
                menuItems = new String[GameStrings.currentTeamNames[0].length - 1];
                for (int i = 0; i < menuItems.length; ++i) {
                    if (i != Rng.readSetting(6)) {
                        menuItems[i] = GameStrings.currentTeamNames[0][i + skip];
                    }
                    else {
                        skip = 1;
                        menuItems[i] = GameStrings.currentTeamNames[0][i + skip];
                    }
                }
                title = GameStrings.currentTeamFormLabels[0];
                // cursor arrives in full-list numbering from openSubmenu, and entries past the
                // removed one moved down by one. With setting 6 = 2 and a stored 3, cursor becomes
                // 2, which shows D, full index 3. The confirm branch for type 10 adds the one
                // back.
                if (MenuScreen.cursor >= Rng.readSetting(6)) {
                    --MenuScreen.cursor;
                }
                // A stored value of 0 while setting 6 is also 0 would give -1, so the cursor is
                // clamped to the first row.
                if (MenuScreen.cursor < 0) {
                    MenuScreen.cursor = 0;
                    break;
                }
                break;
            }
            case 11: {
                // Leave out the entry already chosen for setting 7
                skip = 0;
                menuItems = new String[GameStrings.currentTeamNames[1].length - 1];
                for (int j = 0; j < menuItems.length; ++j) {
                    if (j != Rng.readSetting(7)) {
                        menuItems[j] = GameStrings.currentTeamNames[1][j + skip];
                    }
                    else {
                        skip = 1;
                        menuItems[j] = GameStrings.currentTeamNames[1][j + skip];
                    }
                }
                title = GameStrings.currentTeamFormLabels[1];
                if (MenuScreen.cursor >= Rng.readSetting(7)) {
                    --MenuScreen.cursor;
                }
                if (MenuScreen.cursor < 0) {
                    MenuScreen.cursor = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Rebuilds the current screen's content the way enterState does, but keeps state and cursor.
     * It also reloads images that clearCache released. In state 8 the picker list is rebuilt from
     * menuType.
     */
    public final void onEnter() {
        needsRepaint = true;
        loadImages();
        if (state == 0) {
            if (firstItemSkipped && cursor == 0) {
                cursor = 1;
            }
            if (firstItemSkipped) {
                items = new String[GameStrings.currentMenuItems.length - 1];
                for (int i = 0; i < GameStrings.currentMenuItems.length - 1; ++i) {
                    items[i] = GameStrings.currentMenuItems[i + 1];
                }
            }
            else {
                items = new String[GameStrings.currentMenuItems.length];
                for (int j = 0; j < GameStrings.currentMenuItems.length; ++j) {
                    items[j] = GameStrings.currentMenuItems[j];
                }
            }
        }
        else if (state == 1) {
            prepareLines();
        }
        else if (state == 8) {
            loadMenuItems();
        }
        fillWrappedRanges();
    }

    /**
     * With lineBounds null, the next prepareLines rewraps the help text, and the next onEnter
     * reloads the images.
     */
    public final void clearCache() {
        MenuScreen.lineBounds = null;
        wrappedLines = null;
        releaseImages();
    }

    /**
     * Each screen handles the back codes 22 and 51 first, then its select codes, then up and down
     * movement. The select codes don't appear in the movement switch, so a select press changes
     * only state or settings. Up and down stop at the list ends everywhere except the main menu,
     * which wraps.
     */
    public final void onKeyPressed(final int n) {
        if (!rendered) {
            return;
        }
        needsRepaint = true;
        switch (state) {
            case 0: {
                // 53 is the '5' key code (Canvas.KEY_NUM5). Item 0 continues through
                // Rng.continueGame. Items 1 and 2 call Rng.startNewGame and then set up a chosen
                // or a random round on BoardScreen before startGame. Only items 0 and 1 clear
                // firstItemSkipped.
                if (n == -5 || n == 53) {
                    switch (MenuScreen.cursor) {
                        case 0: {
                            firstItemSkipped = false;
                            Rng.continueGame();
                            startGame(GameMidlet.gameLogic);
                            return;
                        }
                        case 1: {
                            firstItemSkipped = false;
                            Rng.startNewGame();
                            BoardScreen.loadImages();
                            BoardScreen.setupChosenRound();
                            startGame(GameMidlet.gameLogic);
                            return;
                        }
                        case 2: {
                            Rng.startNewGame();
                            BoardScreen.setupRandomRound();
                            startGame(GameMidlet.gameLogic);
                            return;
                        }
                        case 3: {
                            enterState(3);
                            break;
                        }
                        case 4: {
                            enterState(4);
                            break;
                        }
                        case 5: {
                            enterState(1);
                            break;
                        }
                        case 6: {
                            enterState(2);
                            break;
                        }
                        case 7: {
                            MenuScreen.midlet.destroyApp(true);
                            break;
                        }
                    }
                }
                // The last row is fixed at index 7. Down from 7 wraps to the first visible row, 1
                // when the first entry is hidden and 0 otherwise.
                switch (n) {
                    case -4:
                    case -2:
                    case 54:
                    case 56: {
                        if (MenuScreen.cursor == 7) {
                            MenuScreen.cursor = firstItemSkipped ? 1 : 0;
                            break;
                        }
                        MenuScreen.cursor += ((MenuScreen.cursor == 7) ? 0 : 1);
                        break;
                    }
                    case -3:
                    case -1:
                    case 50:
                    case 52: {
                        // Up from the first visible row wraps to 7. With the first entry hidden, 1
                        // goes to 7. Otherwise 1 goes to 0, and 0 goes to 7.
                        if (MenuScreen.cursor == 1) {
                            MenuScreen.cursor = firstItemSkipped ? 7 : 0;
                            break;
                        }
                        if (MenuScreen.cursor == 0) {
                            MenuScreen.cursor = 7;
                            break;
                        }
                        MenuScreen.cursor -= ((MenuScreen.cursor == (firstItemSkipped ? 1 : 0)) ? 0 : 1);
                        break;
                    }
                }
                break;
            }
            case 1: {
                if (n == 22 || n == 51) {
                    enterState(0);
                    return;
                }
                // Switching between the wrapped text and the controls list reloads lines and
                // scrolls back to the top, since the two lists differ in length.
                if (n == 21 || n == 49) {
                    variant = ((variant == 0) ? 1 : 0);
                    prepareLines();
                    cursor = 0;
                    return;
                }
                switch (n) {
                    case -2:
                    case 56: {
                        cursor += ((cursor == MenuScreen.lines.length - 5) ? 0 : 1);
                        break;
                    }
                    case -1:
                    case 50: {
                        cursor -= ((cursor == 0) ? 0 : 1);
                        break;
                    }
                }
                break;
            }
            case 2: {
                if (n == 22 || n == 51) {
                    enterState(0);
                    return;
                }
                break;
            }
            case 3: {
                if (n == 22 || n == 51) {
                    enterState(0);
                    return;
                }
                // Here 21 and 49 also select. Rows 0 and 1 open states 5 and 7, and rows 2 to 4
                // open the pickers for settings 3 to 5.
                if (n == -5 || n == 53 || n == 21 || n == 49) {
                    switch (MenuScreen.cursor) {
                        case 0: {
                            enterState(5);
                            break;
                        }
                        case 1: {
                            enterState(7);
                            break;
                        }
                        case 2: {
                            openSubmenu(3);
                            break;
                        }
                        case 3: {
                            openSubmenu(4);
                            break;
                        }
                        case 4: {
                            openSubmenu(5);
                            break;
                        }
                    }
                }
                switch (n) {
                    case -2:
                    case 56: {
                        // The row count follows currentTeamLabels, which drawProfile also uses to
                        // lay out the buttons.
                        MenuScreen.cursor += ((MenuScreen.cursor == GameStrings.currentTeamLabels.length - 1) ? 0 : 1);
                        break;
                    }
                    case -1:
                    case 50: {
                        MenuScreen.cursor -= ((MenuScreen.cursor == 0) ? 0 : 1);
                        break;
                    }
                }
                break;
            }
            case 4: {
                if (n == 22 || n == 51) {
                    enterState(0);
                    return;
                }
                // Rows 0 to 2 open the pickers for settings 0 to 2, so the cursor is held to 0..2.
                if (n == -5 || n == 53 || n == 21 || n == 49) {
                    switch (MenuScreen.cursor) {
                        case 0: {
                            openSubmenu(0);
                            break;
                        }
                        case 1: {
                            openSubmenu(1);
                            break;
                        }
                        case 2: {
                            openSubmenu(2);
                            break;
                        }
                    }
                }
                switch (n) {
                    case -2:
                    case 56: {
                        MenuScreen.cursor += ((MenuScreen.cursor == 2) ? 0 : 1);
                        break;
                    }
                    case -1:
                    case 50: {
                        MenuScreen.cursor -= ((MenuScreen.cursor == 0) ? 0 : 1);
                        break;
                    }
                }
                break;
            }
            case 5: {
                // State 5 was entered from state 3, so back returns there and restores state 3's
                // saved cursor.
                if (n == 22 || n == 51) {
                    enterState(3);
                    return;
                }
                // Rows 0 to 3 map to the pickers for settings 6 to 9.
                if (n == -5 || n == 53 || n == 21 || n == 49) {
                    switch (MenuScreen.cursor) {
                        case 0: {
                            openSubmenu(6);
                            break;
                        }
                        case 1: {
                            openSubmenu(7);
                            break;
                        }
                        case 2: {
                            openSubmenu(8);
                            break;
                        }
                        case 3: {
                            openSubmenu(9);
                            break;
                        }
                    }
                }
                switch (n) {
                    case -2:
                    case 56: {
                        MenuScreen.cursor += ((MenuScreen.cursor == 3) ? 0 : 1);
                        break;
                    }
                    case -1:
                    case 50: {
                        MenuScreen.cursor -= ((MenuScreen.cursor == 0) ? 0 : 1);
                        break;
                    }
                }
                break;
            }
            // State 6 accepts no keys, and paint draws only the background and the top board for
            // it.
            case 6: {
                return;
            }
            case 7: {
                if (n == 22 || n == 51) {
                    enterState(3);
                    return;
                }
                // Row 0 opens the picker for setting 10 and row 1 opens the picker for setting 11.
                // Both lists leave out the entry chosen in setting 6 or 7.
                if (n == -5 || n == 53 || n == 21 || n == 49) {
                    switch (MenuScreen.cursor) {
                        case 0: {
                            openSubmenu(10);
                            break;
                        }
                        case 1: {
                            openSubmenu(11);
                            break;
                        }
                    }
                }
                switch (n) {
                    case -2:
                    case 56: {
                        MenuScreen.cursor += ((MenuScreen.cursor == 1) ? 0 : 1);
                        break;
                    }
                    case -1:
                    case 50: {
                        MenuScreen.cursor -= ((MenuScreen.cursor == 0) ? 0 : 1);
                        break;
                    }
                }
                break;
            }
            case 8: {
                // Back returns to the screen that opened this picker for menuType without writing
                // the setting.
                if (n == 22 || n == 51) {
                    switch (menuType) {
                        case 0:
                        case 1:
                        case 2: {
                            enterState(4);
                            return;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            enterState(3);
                            return;
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9: {
                            enterState(5);
                            return;
                        }
                        case 10:
                        case 11: {
                            enterState(7);
                            return;
                        }
                    }
                    return;
                }
                if (n == 21 || n == 49 || n == -5 || n == 53) {
                    switch (menuType) {
                        case 0:
                        case 1:
                        case 2: {
                            Rng.writeSetting(menuType, MenuScreen.cursor);
                            // After any of settings 0 to 2 is written, setting 2 is passed to
                            // GameStrings.setLanguage. The string lists are then re-selected
                            // before state 4 is redrawn with them.
                            GameStrings.setLanguage(Rng.readSetting(2));
                            enterState(4);
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            Rng.writeSetting(menuType, MenuScreen.cursor);
                            enterState(3);
                            break;
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9: {
                            Rng.writeSetting(menuType, MenuScreen.cursor);
                            enterState(5);
                            break;
                        }
                        case 10: {
                            // This converts the shortened list's row back to full-list numbering.
                            // With setting 6 = 2, row 2 is stored as 3, and rows 0 and 1 are
                            // stored unchanged.
                            if (MenuScreen.cursor >= Rng.readSetting(6)) {
                                ++MenuScreen.cursor;
                            }
                            Rng.writeSetting(menuType, MenuScreen.cursor);
                            enterState(7);
                            break;
                        }
                        case 11: {
                            if (MenuScreen.cursor >= Rng.readSetting(7)) {
                                ++MenuScreen.cursor;
                            }
                            Rng.writeSetting(menuType, MenuScreen.cursor);
                            enterState(7);
                            break;
                        }
                    }
                }
                switch (n) {
                    case -2:
                    case 56: {
                        // Down stops at the last entry of the list that loadMenuItems built for
                        // this picker.
                        MenuScreen.cursor += ((MenuScreen.cursor == menuItems.length - 1) ? 0 : 1);
                        break;
                    }
                    case -1:
                    case 50: {
                        MenuScreen.cursor -= ((MenuScreen.cursor == 0) ? 0 : 1);
                        break;
                    }
                    // 35 and 42 are the '#' and '*' key codes. They flip the cursor between 0 and
                    // 1 in the pickers for settings 2 and 1 without confirming.
                    case 35: {
                        if (menuType == 2) {
                            MenuScreen.cursor = ((MenuScreen.cursor == 0) ? 1 : 0);
                            break;
                        }
                        break;
                    }
                    case 42: {
                        if (menuType == 1) {
                            MenuScreen.cursor = ((MenuScreen.cursor == 0) ? 1 : 0);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * When needsRepaint is false it draws nothing, so only frames after a key press or onEnter are
     * drawn. Each drawn frame clears the whole 128 by 128 area to colour 170 and draws the top
     * board at y = -2 before the screen content.
     */
    public final void paint(final Graphics graphics) {
        if (!needsRepaint) {
            return;
        }
        needsRepaint = false;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(170);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(MenuScreen.upBoardImage, 0, -2, Graphics.TOP | Graphics.LEFT);
        switch (state) {
            case 0: {
                drawMainMenu(graphics);
                break;
            }
            case 1: {
                drawHelp(graphics);
                break;
            }
            case 2: {
                drawAbout(graphics);
                break;
            }
            case 3: {
                drawProfile(graphics);
                break;
            }
            case 4: {
                drawSettings(graphics);
                break;
            }
            case 5: {
                drawYourTeam(graphics);
                break;
            }
            case 6: {
                drawNothing(graphics);
                break;
            }
            case 7: {
                drawCpuTeam(graphics);
                break;
            }
            case 8: {
                drawItemsMenu(graphics);
                break;
            }
        }
        // The first frame is flushed through serviceRepaints before rendered is set. That set flag
        // is what unlocks onKeyPressed.
        if (!rendered) {
            GameView.gameCanvas.serviceRepaints();
            ++paintCount;
            rendered = true;
        }
    }

    private void drawMainMenu(final Graphics graphics) {
        drawTitle(GameStrings.currentMenuTitles[0], graphics);
        drawPanel(graphics);
        // The local cursor indexes items. When entry 0 is hidden, items has dropped it, so
        // full-list row r becomes r - 1.
        int cursor = 0;
        if (firstItemSkipped) {
            cursor = MenuScreen.cursor - 1;
        }
        else {
            cursor = MenuScreen.cursor;
        }
        final int scrollStep = 24;
        final int x = 20;
        // Items wrap around and fade out with distance from the selected one
        for (int i = -4; i < MenuScreen.items.length + 4; ++i) {
            // The selected row, i == cursor, gets y = 15 + 48 + 3 = 66 and is drawn at 63, the top
            // of the 14-pixel strip that drawPanel fills at y = 63. Each row away moves 12 pixels.
            final int y = 15 + 12 * (i - cursor + 4) - MenuScreen.scrollOffset * scrollStep / 2 + 3;
            if ((y >= 3 && y <= 116) || MenuScreen.scrollOffset != 0) {
                // The shade falls with distance from the selection, and rows below 92 are skipped.
                // With 8 items the divisor is 5, giving shades 204, 153 and 102 at distances 1 to
                // 3 and 51 at distance 4, which is hidden. With 7 items the divisor is 4, and
                // distance 3 gives 64, which is hidden.
                int shade = 255 - Math.abs(255 * (MenuScreen.scrollOffset + (cursor - i)) / (MenuScreen.items.length - 3));
                if (shade < 0) {
                    shade = 0;
                }
                if (92 <= shade) {
                    graphics.setColor(shade, shade, 255);
                    // Rows -4 to -1 and length to length + 3 wrap to the other end of the list, so
                    // the list reads as a loop. This needs at least four items.
                    if (i < 0) {
                        graphics.drawString(MenuScreen.items[MenuScreen.items.length + i], x, y - 3, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (i >= MenuScreen.items.length) {
                        graphics.drawString(MenuScreen.items[i - MenuScreen.items.length], x, y - 3, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        graphics.drawString(MenuScreen.items[i], x, y - 3, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // Moving scrollOffset one step toward zero per drawn frame runs any offset down to zero.
        if (MenuScreen.scrollOffset < 0) {
            ++MenuScreen.scrollOffset;
        }
        if (MenuScreen.scrollOffset > 0) {
            --MenuScreen.scrollOffset;
        }
    }

    /**
     * The clip height of 73 gives 73 / 12 - 1 = 5 lines. Near the end, shown is cut to the lines
     * that remain, and fillWrapped builds strings only for that visible range.
     */
    private static void drawHelp(final Graphics graphics) {
        final int lineHeight = 12;
        drawTitle(GameStrings.currentMenuTitles[4], graphics);
        drawPlainPanel(graphics);
        graphics.setColor(16777215);
        graphics.setClip(0, 35, 128, 73);
        graphics.setFont(BaseMenu.font);
        int shown = graphics.getClipHeight() / lineHeight - 1;
        if (shown + MenuScreen.cursor >= MenuScreen.lines.length) {
            shown = MenuScreen.lines.length - MenuScreen.cursor;
        }
        fillWrapped(MenuScreen.cursor, shown + MenuScreen.cursor);
        for (int i = MenuScreen.cursor; i < shown + MenuScreen.cursor; ++i) {
            // Line k of the page is drawn at y = 39 + 12k.
            graphics.drawString(MenuScreen.lines[i], 10, 19 + (i - MenuScreen.cursor) * lineHeight + 20, Graphics.TOP | Graphics.LEFT);
        }
        if (MenuScreen.cursor > 0) {
            // The clip keeps the top half of the arrow image near y = 30 while lines remain above.
            graphics.setClip(0, 30, 128, MenuScreen.arrowImage.getHeight() / 2);
            graphics.drawImage(MenuScreen.arrowImage, 8, 30, Graphics.TOP | Graphics.LEFT);
        }
        if (shown < MenuScreen.lines.length - MenuScreen.cursor) {
            // This clip shows only the lower half of the same arrow image, just under the last
            // visible line, while lines remain below.
            graphics.setClip(0, 47 + shown * lineHeight - MenuScreen.arrowImage.getHeight() / 2, 128, MenuScreen.arrowImage.getHeight() / 2);
            graphics.drawImage(MenuScreen.arrowImage, 8, 47 + shown * lineHeight - MenuScreen.arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        drawUnused(GameStrings.currentMenuTitles[16 + MenuScreen.variant], 0, graphics);
        drawUnused(GameStrings.currentMenuTitles[6], 1, graphics);
    }

    private static void drawAbout(final Graphics graphics) {
        drawTitle(GameStrings.currentMenuTitles[5], graphics);
        drawPlainPanel(graphics);
        graphics.setColor(16777215);
        graphics.setFont(BaseMenu.font);
        // Credits lines are drawn 12 pixels apart starting at y = 30.
        for (int i = 0; i < GameStrings.credits.length; ++i) {
            graphics.drawString(GameStrings.credits[i], 8, 30 + i * 12, Graphics.TOP | Graphics.LEFT);
        }
        drawUnused(GameStrings.currentMenuTitles[6], 1, graphics);
    }

    private static void drawProfile(final Graphics graphics) {
        drawTitle(GameStrings.currentMenuTitles[1], graphics);
        // Rows are 21 pixels apart and start at row 1. The selector strip is drawn first so the
        // button behind the selected row covers it. drawSelector uses only its row argument.
        drawSelector(MenuScreen.cursor, MenuScreen.cursor + 1, graphics);
        for (int i = 0; i < GameStrings.currentTeamLabels.length; ++i) {
            drawButton(GameStrings.currentTeamLabels[i], i + 1, graphics);
        }
        graphics.setFont(BaseMenu.font);
        drawUnused(GameStrings.currentMenuTitles[9], 0, graphics);
        drawUnused(GameStrings.currentMenuTitles[8], 1, graphics);
    }

    private static void drawSettings(final Graphics graphics) {
        drawTitle(GameStrings.currentMenuTitles[2], graphics);
        // Buttons come from currentOptionNames, and cursor + 1 marks the highlighted row.
        drawSelector(MenuScreen.cursor + 4, MenuScreen.cursor + 1, graphics);
        for (int i = 0; i < GameStrings.currentOptionNames.length; ++i) {
            drawButton(GameStrings.currentOptionNames[i], i + 1, graphics);
        }
        graphics.setFont(BaseMenu.font);
        drawUnused(GameStrings.currentMenuTitles[9], 0, graphics);
        drawUnused(GameStrings.currentMenuTitles[8], 1, graphics);
    }

    private static void drawYourTeam(final Graphics graphics) {
        drawTitle(GameStrings.currentTeamLabels[0], graphics);
        // Buttons come from currentTacticsLabels, matching the four pickers for settings 6 to 9.
        drawSelector(MenuScreen.cursor + 7, MenuScreen.cursor + 1, graphics);
        for (int i = 0; i < GameStrings.currentTacticsLabels.length; ++i) {
            drawButton(GameStrings.currentTacticsLabels[i], i + 1, graphics);
        }
        graphics.setFont(BaseMenu.font);
        drawUnused(GameStrings.currentMenuTitles[9], 0, graphics);
        drawUnused(GameStrings.currentMenuTitles[8], 1, graphics);
    }

    private static void drawNothing(final Graphics graphics) {
    }

    private static void drawCpuTeam(final Graphics graphics) {
        drawTitle(GameStrings.currentTeamLabels[1], graphics);
        // Buttons come from currentTeamFormLabels, matching the two pickers for settings 10 and
        // 11.
        drawSelector(MenuScreen.cursor + 7, MenuScreen.cursor + 1, graphics);
        for (int i = 0; i < GameStrings.currentTeamFormLabels.length; ++i) {
            drawButton(GameStrings.currentTeamFormLabels[i], i + 1, graphics);
        }
        graphics.setFont(BaseMenu.font);
        drawUnused(GameStrings.currentMenuTitles[9], 0, graphics);
        drawUnused(GameStrings.currentMenuTitles[8], 1, graphics);
    }

    /**
     * Uses the same row placement and scroll step as drawMainMenu but doesn't wrap. The clip
     * starts at y = 30, so rows that would overlap the title area are cut off.
     */
    private static void drawItemsMenu(final Graphics graphics) {
        drawTitle(title, graphics);
        drawPanel(graphics);
        graphics.setFont(BaseMenu.font);
        final int scrollStep = 24;
        final int x = 20;
        graphics.setClip(0, 30, 128, 128);
        for (int i = 0; i < menuItems.length; ++i) {
            final int y = 15 + 12 * (i - MenuScreen.cursor + 4) - MenuScreen.scrollOffset * scrollStep / 2 + 3;
            if ((y >= 3 && y <= 116) || MenuScreen.scrollOffset != 0) {
                int shade = 255 - Math.abs(255 * (MenuScreen.scrollOffset + (MenuScreen.cursor - i)) / (MenuScreen.items.length - 3));
                if (shade < 0) {
                    shade = 0;
                }
                if (92 <= shade) {
                    graphics.setColor(shade, shade, 255);
                    graphics.drawString(menuItems[i], x, y - 3, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (MenuScreen.scrollOffset < 0) {
            ++MenuScreen.scrollOffset;
        }
        if (MenuScreen.scrollOffset > 0) {
            --MenuScreen.scrollOffset;
        }
        drawUnused(GameStrings.currentMenuTitles[7], 0, graphics);
        drawUnused(GameStrings.currentMenuTitles[8], 1, graphics);
    }

    private static void drawButton(final String label, final int row, final Graphics graphics) {
        // The button is right-aligned to the screen edge at y = 8 + 21 × row. The label goes 4
        // pixels lower at x = 23.
        graphics.drawImage(MenuScreen.buttonImage, 128, 8 + row * 21, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(16777215);
        graphics.setFont(BaseMenu.font);
        graphics.drawString(label, 23, 12 + row * 21, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawSelector(final int item, final int row, final Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        // The strip sits 3 pixels above its row's button, at y = 5 + 21 × row. The clip is reset
        // first because earlier steps may have narrowed it.
        graphics.drawImage(MenuScreen.lineImage, 128, 5 + row * 21, Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawTitle(final String text, final Graphics graphics) {
        // The clip is reset because drawHelp and drawItemsMenu leave it narrowed from the previous
        // frame. The title is right-aligned at x = 126.
        graphics.setClip(0, 0, 128, 128);
        graphics.setFont(BaseMenu.titleFont);
        graphics.setColor(16777215);
        graphics.drawString(text, 126, 3, Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawUnused(final String label, final int side, final Graphics graphics) {
    }

    private static void prepareLines() {
        // Wrapping runs only with no cached bounds or after a language change. lineBounds gets
        // helpText.length() / 10 rows, so the text must average at least ten characters per
        // wrapped line. For example, 600 characters allow 60 lines.
        if (MenuScreen.lineBounds == null || MenuScreen.cachedTextId != GameStrings.language) {
            MenuScreen.cachedTextId = GameStrings.language;
            MenuScreen.lineBounds = new int[GameStrings.helpText.length() / 10][2];
            wrapText();
        }
        if (MenuScreen.variant == 1) {
            MenuScreen.lines = GameStrings.currentHelpControls;
            return;
        }
        MenuScreen.lines = MenuScreen.wrappedLines;
    }

    // Records start and end offsets of help text lines, breaking at newlines or at a space once a line reaches 105 pixels
    public static void wrapText() {
        int maxWidth = 105;
        final Font font = BaseMenu.font;
        final char[] chars = GameStrings.helpText.toCharArray();
        int n = 0;
        MenuScreen.lineBounds[n][0] = 0;
        for (int j = 0; j < chars.length; ++j) {
            // Character 10 is a newline. It ends the current line without being included, and the
            // next line starts just after it.
            if (chars[j] == 10) {
                MenuScreen.lineBounds[n][1] = j;
                ++n;
                MenuScreen.lineBounds[n][0] = j + 1;
            }
            else {
                // The width covers the current line start up to, but not including, character j.
                final int substringWidth = font.substringWidth(GameStrings.helpText, MenuScreen.lineBounds[n][0], j - MenuScreen.lineBounds[n][0]);
                if (substringWidth >= maxWidth) {
                    // This scans back to the last space after the line start and breaks there,
                    // leaving the space out. Setting j to k lets the loop continue at k + 1. If no
                    // space is found, the line keeps growing past 105 pixels until a later space
                    // is reached.
                    for (int k = j; k > MenuScreen.lineBounds[n][0]; --k) {
                        if (chars[k] == 32) {
                            MenuScreen.lineBounds[n][1] = k;
                            ++n;
                            MenuScreen.lineBounds[n][0] = k + 1;
                            j = k;
                            break;
                        }
                    }
                }
            }
        }
        // The last line runs to the end of the text.
        MenuScreen.lineBounds[n][1] = chars.length;
        // The array is reallocated only when the line count changes. Otherwise old strings stay
        // until fillWrapped overwrites them.
        if (MenuScreen.wrappedLines == null || MenuScreen.wrappedLines.length != n + 1) {
            MenuScreen.wrappedLines = new String[n + 1];
        }
    }

    /**
     * Fills the half-open range [from, to). It does nothing when from is not below to.
     */
    public static void fillWrapped(final int from, final int to) {
        for (int i = from; i < to; ++i) {
            MenuScreen.wrappedLines[i] = GameStrings.helpText.substring(MenuScreen.lineBounds[i][0], MenuScreen.lineBounds[i][1]);
        }
    }

    public static void drawPanel(final Graphics graphics) {
        graphics.setColor(2237183);
        // A rounded 118 by 98 panel at (5, 23), filled and then outlined.
        graphics.fillRoundRect(5, 23, 118, 98, 4, 4);
        graphics.setColor(6711039);
        graphics.drawRoundRect(5, 23, 118, 98, 4, 4);
        graphics.setColor(170);
        // This strip, in the screen background colour, marks the centre row where drawMainMenu and
        // drawItemsMenu place the selected entry.
        graphics.fillRect(6, 63, 117, 14);
        graphics.setFont(BaseMenu.font);
    }

    /**
     * The same panel as drawPanel without the centre strip, for screens of static text.
     */
    public static void drawPlainPanel(final Graphics graphics) {
        graphics.setColor(2237183);
        graphics.fillRoundRect(5, 23, 118, 98, 4, 4);
        graphics.setColor(6711039);
        graphics.drawRoundRect(5, 23, 118, 98, 4, 4);
        graphics.setFont(BaseMenu.font);
    }

    private static void fillWrappedRanges() {
        // Each state selects a start and end pair from wrappedRanges and passes it to fillWrapped.
        // For state 1 the start entry depends on variant.
        switch (state) {
            case 0: {
                fillWrapped(MenuScreen.wrappedRanges[0], MenuScreen.wrappedRanges[1]);
                break;
            }
            case 3: {
                fillWrapped(MenuScreen.wrappedRanges[5], MenuScreen.wrappedRanges[6]);
                break;
            }
            case 4: {
                fillWrapped(MenuScreen.wrappedRanges[5], MenuScreen.wrappedRanges[6]);
                break;
            }
            case 2: {
                fillWrapped(MenuScreen.wrappedRanges[0], MenuScreen.wrappedRanges[6]);
                break;
            }
            case 8: {
                fillWrapped(MenuScreen.wrappedRanges[7], MenuScreen.wrappedRanges[6]);
                break;
            }
            case 5:
            case 7: {
                fillWrapped(MenuScreen.wrappedRanges[5], MenuScreen.wrappedRanges[6]);
                break;
            }
            case 1: {
                if (MenuScreen.variant == 0) {
                    fillWrapped(MenuScreen.wrappedRanges[8], MenuScreen.wrappedRanges[6]);
                    break;
                }
                fillWrapped(MenuScreen.wrappedRanges[9], MenuScreen.wrappedRanges[6]);
                break;
            }
        }
    }

    static {
        // firstItemSkipped starts true so the first entry is hidden at launch, and needsRepaint
        // starts true so the first paint draws. downBoardImage loads once here, when the class is
        // first used.
        state = 0;
        menuType = 0;
        title = "";
        downBoardImage = GameStrings.loadImage("/im/downboard.png");
        cursor = 0;
        reserved = 0;
        index = 0;
        savedCursors = new int[10];
        variant = 0;
        scrollOffset = 0;
        firstItemSkipped = true;
        rendered = false;
        paintCount = 0;
        needsRepaint = true;
        MenuScreen.lineBounds = null;
        wrappedLines = null;
        cachedTextId = 0;
        extraCounter = 0;
        lastMode = 0;
        lastFlag = 0;
    }
}
