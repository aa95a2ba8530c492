/*
 * Runs the game's play screen. It parses a level record from the /quadri resource into a shared
 * 6x6 grid of Cell objects and loads only the images that level uses. It then advances a state
 * machine in 100 ms steps and draws the grid, player, enemies and walkers through a scrolling
 * camera. loadLevelData must run before enterLevel, because prepareLevelAssets chooses images from
 * the tileCounts and hasMonster tallies and the switch list that parsing fills. Key handlers only
 * set flags and pendingAction, which onTick consumes on its next step. Progress across the hub
 * level "000", its numbered stages and their bonus rooms lives in collected, solved and
 * levelNumber, and can be saved to and loaded from a record.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Overrides the Widget callbacks paint, onTick, onKeyPress, onKeyRelease, onHide and onEvent; the
 * area passed to super is the full 240x320 screen that all drawing coordinates below assume.
 */
public final class GameScreen extends Widget implements IndexTables
{
    /**
     * Y pixel where the bottom backdrop strip backgrounds[2] is drawn; it is drawn only once
     * cameraY+320 reaches it.
     */
    public final int      floorY;
    /**
     * Columns and rows size the tiled backdrop only: 42-pixel columns and 20-pixel stripe rows,
     * separate from the 6x6 cell grid.
     */
    public final int      columns;
    public final int      rows;
    /**
     * Number of stages per hub choice; isCurrentSolved compares levelNumber to
     * levelCounts[selectedLevel], so with 2 a choice is finished on its second stage.
     */
    public final int[]    levelCounts        = {2, 2, 2, 2};
    public final int      topMargin;
    /**
     * With topMargin 9, the scroll margins form a screen band from 51 to 135 pixels, and
     * clampCamera scrolls only when the player leaves that band.
     */
    public final int      scrollLeftMargin;
    public final int      scrollRightMargin;
    /**
     * Milliseconds accumulated from onTick deltas; each logic step consumes 100 of them.
     */
    public int            tickCounter;
    public Swinger        player;
    /**
     * Shared 6x6 grid indexed [row][column], where both values come from the nibbles of a level
     * byte; the first loadLevelData creates it, and clearLevel resets its cells rather than
     * replacing it.
     */
    public static Cell[][] tiles;
    public Ghost[]        enemies;
    /**
     * Switch cells in file order: in the hub, index i matches levelIds[i] and collected[i]; in a
     * stage, it matches levelOrder[i] and solved[i]; in a bonus room, switches[0] holds the exit.
     */
    public static Cell[]  switches;
    /**
     * Creatures still animating; updateActors steps each one per tick and drops it once isBusy
     * turns false.
     */
    public static Vector  busyItems = new Vector();
    /**
     * Actors still moving; updateActors advances them and drops each one once isMoving turns
     * false.
     */
    public static Vector  movingActors = new Vector();
    public static Random  random   = new Random();
    public Vector         walkers  = new Vector();
    /**
     * Screen state read by paint and onTick: -1 before a game starts and after showTitle, 0
     * preview, 1 playing, 2 after a switch or exit is taken, 3 after the player finished, 4 with
     * no lives left, 5 once every hub choice is collected.
     */
    public static int     state    = -1;
    public int            startRow;
    public int            startCol;
    /**
     * Camera offset subtracted from world coordinates when drawing; clampCamera and moveCamera
     * keep cameraX within 0..maxCameraX, and moveCamera keeps cameraY within 0..maxCameraY.
     */
    public static int     cameraX;
    public static int     cameraY;
    public int            maxCameraX;
    public int            maxCameraY;
    /**
     * Action waiting for the next tick: 1 to 4 pan the camera up, down, right or left during the
     * preview, 5 is the confirm that the fire key leaves, and 0 means nothing is pending.
     */
    public int            pendingAction;
    /**
     * Starts as the number of bonus entries in the level; in a bonus room, the exit is placed once
     * it is 0.
     */
    public static int     bonusCount;
    /**
     * Per-code count of item cells from parsed levels; prepareLevelAssets skips sheets for plain
     * codes whose count is 0, and index 0 also counts switch stones.
     */
    public int[]          tileCounts = new int[14];
    /**
     * Flags for the actor codes seen in parsed levels, indexed by the negated slot, so slot -3
     * sets index 3.
     */
    public boolean[]      hasMonster = new boolean[9];
    public static Sprite[][]    tileFrames;
    public static SpriteSheet[] tileNames;
    public static SpriteSheet[] monsterNames;
    public static Sprite[][]    monsterFrames;
    /**
     * Maps an item code to its position in tileFrames or tileNames, whichever array
     * prepareLevelAssets put that code's images in.
     */
    public static int[]         tileIndex;
    /**
     * Maps an actor index (the negated slot) to its position in monsterFrames or monsterNames.
     */
    public static int[]         monsterIndex;
    public Sprite[]       backgrounds;
    public int            loadedTheme        = -1;
    /**
     * Set once the bonus-room exit is placed, so onTick then watches switches[0] instead of
     * bonusCount; enterLevel clears it.
     */
    public boolean        exitReady;
    /**
     * Bonus-room slot ids read from the current stage's switches; the entry for the taken switch
     * becomes selectedSlot and the last digit of the bonus-room key.
     */
    public int[]          levelOrder;
    /**
     * Which of the current stage's switches have had their bonus room finished; loadLevelData
     * rebuilds it only when levelNumber differs from lastLevel, so it survives trips into bonus
     * rooms and back.
     */
    public static boolean[] solved;
    public static boolean inBonusRoom;
    public boolean        monstersLoaded;
    public int            lastLevel          = -1;
    /**
     * Index of the switch whose bonus room was last finished; loadLevelData can start the player
     * at that switch on return.
     */
    public int            activeIndex        = -1;
    public int            levelNumber        = -1;
    public int            selectedSlot       = -1;
    /**
     * Index into switches and solved of the switch taken in a stage; it is marked solved when that
     * bonus room's exit is taken.
     */
    public int            selectedIndex      = -2;
    /**
     * Completed hub choices, indexed like levelIds; saveGame stores them as bytes, and the first
     * hub load allocates them when null.
     */
    public static boolean[] collected;
    /**
     * Level ids read from the hub's switches; each id forms the leading digits of a level key, so
     * id 3 at stage 1 gives key "310".
     */
    public int[]          levelIds;
    public static boolean inIntro;
    public int            selectedLevel;
    /**
     * Set by enterLevel so that states 4 and 5 swap in the cover images once, on their first step.
     */
    public boolean        needsReset;
    public String[]       texts;
    /**
     * Each text from lang.txt pre-wrapped to 224 pixels, so drawMessage prints multi-line messages
     * without wrapping every frame.
     */
    public String[][]     textLines;
    /**
     * Controls the blinking messages in paint; onTick keeps it true for 1000 ms and false for 200
     * ms.
     */
    public boolean        blink;
    public int            blinkTimer;
    public int            theme;
    public boolean        paused;

    public static SpriteSheet uiImage;
    public static byte[]      bonusMusic;
    public static byte[]      morteMusic;
    public static byte[]      introMusic;

    /**
     * Builds the full-screen widget, loads the texts and the three music tracks, and creates the
     * player; no level data is read until a game is started or loaded.
     */
    public GameScreen()
    {
        super(0, 0, 240, 320);
        loadTexts();
        maxCameraY = 0;
        floorY = 259;
        columns = 7;
        rows = 15;
        topMargin = 9;
        scrollLeftMargin = topMargin + 42;
        scrollRightMargin = 126 + topMargin;
        maxCameraX = 12;
        player = new Swinger();
        loadMusicTracks();
    }

    /**
     * Reads every line of lang.txt; texts[0] and texts[1] go to GameUtil.setLabels, and the other
     * indices are used by fixed position in paint and onEvent.
     */
    private void loadTexts()
    {
        texts = GameUtil.readLines("/lang.txt");
        textLines = new String[texts.length][1];

        for (int i = 0; i < texts.length; i++)
        {
            // 240 minus 8 pixels of margin on each side gives a wrap width of 224.
            textLines[i] = GameUtil.wrapText(texts[i], 240 - 2 * 8, 0);
        }

        GameUtil.setLabels(texts[0], texts[1]);
    }

    /**
     * Resets progress and loads the hub "000" with 5 lives; collected and levelIds are nulled
     * first so loadLevelData rebuilds them from the hub's switches. An exception stops loading
     * before the progress reaches 100.
     */
    private void startNewGame()
    {
        try
        {
            canvas.setLoadProgress(10);
            levelNumber = 1;
            inBonusRoom = false;
            inIntro = true;
            collected = null;
            levelIds = null;

            // tiles is null until the first level is parsed, and clearLevel iterates over it.
            if (tiles != null)
                clearLevel();

            loadLevelData("000");
            canvas.setLoadProgress(30);
            player.lives = 5;
            player.finished = false;
            enterLevel();
            canvas.setLoadProgress(100);
        }
        catch (Exception ex)
        {
            return;
        }
    }

    /**
     * Draws the scene and then a message chosen by state; states 2 to 5 print one centred line,
     * and the other states show blinking instructions. Exceptions are caught, so a failing sprite
     * or text only cuts the frame short.
     */
    public final void paint(Graphics g)
    {
        try
        {
            if (paused)
                return;

            switch (state)
            {
                case 2:
                    drawScene(g);

                    if (inBonusRoom)
                    {
                        // In state 2 inside a bonus room: text 6 when the choice's last stage is
                        // fully solved, text 7 when this stage is solved but more stages remain,
                        // and text 8 otherwise.
                        if (allSolved())
                        {
                            if (isCurrentSolved())
                            {
                                // Vertical centre is (320 minus the font height) / 2; a 16-pixel
                                // font starts at y 152.
                                GameUtil.drawString(g, texts[6], 0, 240 / 2, (320 - GameUtil.getHeight(0)) / 2, 1);
                            }
                            else
                            {
                                GameUtil.drawString(g, texts[7], 0, 240 / 2, (320 - GameUtil.getHeight(0)) / 2, 1);
                            }
                        }
                        else
                        {
                            GameUtil.drawString(g, texts[8], 0, 240 / 2, (320 - GameUtil.getHeight(0)) / 2, 1);
                        }
                    }
                    else
                    {
                        GameUtil.drawString(g, texts[2], 0, 240 / 2, (320 - GameUtil.getHeight(0)) / 2, 1);
                    }
                    break;

                case 3:
                    drawScene(g);
                    GameUtil.drawString(g, texts[2], 0, 240 / 2, (320 - GameUtil.getHeight(0)) / 2, 1);
                    break;

                case 4:
                    drawScene(g);
                    GameUtil.drawString(g, texts[3], 1, 240 / 2, (320 - GameUtil.getHeight(0)) / 2, 1);
                    break;

                case 5:
                    drawScene(g);
                    GameUtil.drawString(g, texts[4], 1, 240 / 2, (320 - GameUtil.getHeight(0)) / 2, 1);
                    break;

                default:
                    drawScene(g);

                    if (inBonusRoom)
                    {
                        // Lives and instructions appear only during a bonus room's preview, and
                        // only while blink is true.
                        if (state == 0 && blink)
                        {
                            String livesLabel = texts[9] + player.lives;
                            drawMessage(g, livesLabel, textLines[12], 0);
                        }
                    }
                    else if (state == 1)
                    {
                        if (inIntro)
                        {
                            if (blink)
                            {
                                drawMessage(g, null, textLines[10], 0);
                            }
                        }
                        else if (blink)
                        {
                            // texts from index 13 on name the hub choices, so selectedLevel 2
                            // reads texts[15].
                            String chooseLabel = texts[5] + " " + texts[13 + selectedLevel];
                            drawMessage(g, chooseLabel, textLines[11], 0);
                        }
                    }
                    break;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Prints an optional header and then the lines, centred on x 120 from y 16, stepping by font
     * height plus 3; a header adds 4 more pixels. With a 12-pixel font and a header, the lines
     * land at y 35, 50 and 65.
     */
    private static void drawMessage(Graphics g, String header, String[] lines, int font)
    {
        int lineCount = lines.length;
        int y = 16;
        int gap = 3;
        int lineHeight = GameUtil.getHeight(font) + gap;

        if (header != null && !header.equals(""))
        {
            GameUtil.drawString(g, header, font, 240 / 2, y, 1);
            y += lineHeight + 4;
        }

        for (int i = 0; i < lineCount; i++)
        {
            GameUtil.drawString(g, lines[i], font, 240 / 2, y, 1);
            y += lineHeight;
        }
    }

    private void drawScene(Graphics g)
    {
        // Shifts into world coordinates for drawWorld; the finally block shifts back even if
        // drawing throws, so paint's text is drawn in screen coordinates.
        g.translate(-cameraX, -cameraY);

        try
        {
            drawWorld(g);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            g.translate(cameraX, cameraY);
        }
    }

    /**
     * Draws the backdrop columns, then every cell, the player, the enemies and the walker labels,
     * so each later layer covers the earlier ones.
     */
    private void drawWorld(Graphics g)
    {
        int i;
        int j;

        for (i = 0; i < columns; ++i)
        {
            // A column is drawn when it overlaps the view with one column of slack; the 42*i < 240
            // tests keep columns starting at x 240 or beyond from drawing.
            if (cameraX <= 42 * (i + 1) && 42 * (i - 1) <= cameraX + 240)
            {
                if (cameraY <= backgrounds[0].height && 42 * i < 240)
                {
                    backgrounds[0].drawAt(g, 42 * i, 0);
                }

                for (j = 0; j < rows; ++j)
                {
                    // Stripe row j sits at y 79+20j and is drawn when its span touches the
                    // 320-pixel view; row 3 covers 139 to 159.
                    if (cameraY <= 20 * (j + 1) + 79 && 20 * j + 79 <= cameraY + 320 && 42 * i < 240)
                    {
                        backgrounds[1].drawAt(g, 42 * i, 20 * j + 79);
                    }
                }

                if (floorY <= cameraY + 320 && 42 * i < 240)
                {
                    backgrounds[2].drawAt(g, 42 * i, floorY);
                }
            }
        }

        for (i = 0; i < tiles.length; ++i)
        {
            for (j = 0; j < tiles[i].length; ++j)
            {
                tiles[i][j].draw(g);
            }
        }

        player.paint(g);

        if (enemies != null)
        {
            for (i = 0; i < enemies.length; ++i)
            {
                enemies[i].draw(g);
            }
        }

        for (i = 0; i < walkers.size(); ++i)
        {
            Actor walker = getWalker(i);
            walker.drawLabel(g);
        }
    }

    /**
     * Drops the level, the player poses and the backdrops and calls gc before loading the two
     * cover images.
     */
    private void showCoverScreen()
    {
        clearLevel();
        player.pose = null;
        player.altPose = null;
        backgrounds = null;
        Runtime.getRuntime().gc();
        Sprite cover = new Sprite("/cover.png");
        Sprite compact = new Sprite("/cover2.png");
        canvas.background = cover;
        canvas.scene.setSlot(0, compact, -canvas.scene.x, -canvas.scene.y, 240, 320, -1);
        canvas.setMenuImage(compact, 0);
    }

    /**
     * Pans 10 pixels in the pending direction and clamps to the camera range; pendingAction is
     * kept while the matching key is held, so the next step pans again.
     */
    private void moveCamera()
    {
        switch (pendingAction)
        {
            case 1:
                cameraY -= 10;
                if (cameraY < 0)
                {
                    cameraY = 0;
                }
                if (!player.upPressed)
                {
                    break;
                }
                return;

            case 2:
                cameraY += 10;
                if (cameraY > maxCameraY)
                {
                    cameraY = maxCameraY;
                }
                if (!player.downPressed)
                {
                    break;
                }
                return;

            case 3:
                cameraX += 10;
                if (cameraX > maxCameraX)
                {
                    cameraX = maxCameraX;
                }
                if (!player.rightPressed)
                {
                    break;
                }
                return;

            case 4:
                cameraX -= 10;
                if (cameraX < 0)
                {
                    cameraX = 0;
                }
                if (!player.leftPressed)
                {
                    break;
                }
                return;

            default:
                return;
        }

        // Reached through break once the held key has been released.
        pendingAction = 0;
    }

    /**
     * Updates blink timing on every call but runs game logic at most once per call, after more
     * than 100 ms have built up. With 50 ms deltas, steps run on the 3rd, 5th and 7th calls.
     */
    public final void onTick(int delta)
    {
        if (paused)
        {
            return;
        }

        // Blink stays on until 1000 ms and off until 200 ms; the timer is checked before this
        // call's delta is added.
        if (blink)
        {
            if (blinkTimer >= 1000)
            {
                blink = !blink;
                blinkTimer = 0;
            }
        }
        else if (blinkTimer >= 200)
        {
            blink = !blink;
            blinkTimer = 0;
        }

        blinkTimer += delta;
        tickCounter += delta;

        if (tickCounter <= 100)
        {
            return;
        }

        // Subtracting keeps the leftover time, so frequent calls still average one step per 100
        // ms.
        tickCounter -= 100;

        switch (state)
        {
            // Outside bonus rooms, play starts on the next step; in a bonus room, the camera pans
            // until fire is pressed.
            case 0:
                needsPaint = true;
                if (inBonusRoom)
                {
                    if (pendingAction != 5)
                    {
                        moveCamera();
                        return;
                    }

                    if (pendingAction == 5)
                    {
                        state = 1;
                        pendingAction = 0;
                        return;
                    }

                    return;
                }

                state = 1;
                return;

            // Advances the creature clock, the player and the enemies, then checks death, the
            // current cell, walkers, animations and switches in that order.
            case 1:
                Creature.tick++;
                player.update(100);

                if (enemies != null)
                {
                    for (int i = 0; i < enemies.length; ++i)
                    {
                        enemies[i].update(player);
                    }
                }

                // With lives left the screen waits in state 3; otherwise it moves to state 4.
                if (player.finished)
                {
                    pendingAction = 0;

                    if (player.lives > 0)
                    {
                        state = 3;
                    }
                    else
                    {
                        state = 4;
                    }
                }
                else
                {
                    // Only the cell the player stands on is updated.
                    tiles[player.row][player.column].update(player);

                    for (int i = 0; i < walkers.size(); ++i)
                    {
                        if (!getWalker(i).isActive())
                        {
                            // Decrementing i after a removal keeps the next walker from being
                            // skipped.
                            walkers.removeElementAt(i--);
                        }
                    }

                    updateActors();

                    if (!inBonusRoom)
                    {
                        for (int i = 0; i < switches.length; ++i)
                        {
                            // A switch counts as taken once its item is inactive, and the lowest
                            // such index wins; in the hub it picks a choice, in a stage it picks
                            // bonus slot levelOrder[i].
                            if (!switches[i].item.isActive())
                            {
                                state = 2;
                                pendingAction = 0;

                                if (inIntro)
                                {
                                    selectedLevel = i;
                                }
                                else
                                {
                                    selectedSlot = levelOrder[i];
                                    selectedIndex = i;
                                }
                                break;
                            }
                        }
                    }
                    else if (exitReady)
                    {
                        // Taking the exit marks this switch's room solved and stores activeIndex
                        // for the start position on return.
                        if (!switches[0].item.isActive())
                        {
                            state = 2;
                            pendingAction = 0;
                            solved[selectedIndex] = true;
                            activeIndex = selectedIndex;
                        }
                    }
                    else if (bonusEmpty())
                    {
                        // With no bonuses left, the exit item is placed on the first switch cell;
                        // exitReady keeps this from repeating.
                        switches[0].placeItem(0, 0);
                        switches[0].item.setupTile();
                        exitReady = true;
                    }
                }

                // Camera follow is skipped while the player's state is 5.
                if (player.state != 5)
                {
                    clampCamera();
                }

                needsPaint = true;
                return;

            // Fire moves on: from a stage into its bonus room, from a bonus room back to the
            // stage, or from the hub to stage 1 of the chosen choice.
            case 2:
                needsPaint = true;
                if (pendingAction == 5)
                {
                    pendingAction = 0;

                    if (!inIntro)
                    {
                        // Outside the hub, each confirm alternates between the stage and its bonus
                        // room.
                        inBonusRoom = !inBonusRoom;
                    }

                    // Leaving a bonus room with the choice's last stage fully solved completes
                    // that choice; state 5 follows if every choice is done, otherwise the hub
                    // reloads.
                    if (!inBonusRoom && isCurrentSolved() && allSolved())
                    {
                        collected[selectedLevel] = true;
                        solved = null;

                        if (allCollected())
                        {
                            state = 5;
                        }
                        else
                        {
                            clearLevel();
                            inIntro = true;
                            startLevel("000");
                        }
                    }
                    else
                    {
                        clearLevel();

                        if (inBonusRoom)
                        {
                            // Bonus-room key is level id, stage and slot as digits: id 3, stage 2
                            // and slot 4 give "324".
                            String key = levelIds[selectedLevel] + "" + levelNumber + selectedSlot;
                            startLevel(key);
                            // Recording the stage here lets the return load keep levelOrder and
                            // solved, since loadLevelData rebuilds them only when levelNumber
                            // differs from lastLevel.
                            lastLevel = levelNumber;
                        }
                        else
                        {
                            if (isCurrentSolved() && allSolved())
                            {
                                return;
                            }

                            // Coming from the hub starts stage 1; returning from a bonus room
                            // advances the stage only if every switch is solved, otherwise the
                            // same stage reloads.
                            if (inIntro)
                            {
                                inIntro = false;
                                levelNumber = 1;
                            }
                            else if (allSolved())
                            {
                                ++levelNumber;
                            }

                            String key = levelIds[selectedLevel] + "" + levelNumber + "0";
                            startLevel(key);
                        }
                    }
                }

                return;

            // On fire, the hub reloads if play was in the hub, otherwise the current stage
            // restarts outside any bonus room; with no lives left it shows the cover and moves to
            // state 4.
            case 3:
                if (pendingAction == 5)
                {
                    if (inIntro)
                    {
                        clearLevel();
                        startLevel("000");
                    }
                    else if (player.lives > 0)
                    {
                        if (inBonusRoom)
                        {
                            inBonusRoom = !inBonusRoom;
                        }

                        clearLevel();
                        startLevel(levelIds[selectedLevel] + "" + levelNumber + "0");
                    }
                    else
                    {
                        showCoverScreen();
                        state = 4;
                    }

                    pendingAction = 0;
                    return;
                }

                return;

            // The cover swap runs only on the first step after enterLevel set needsReset; fire
            // then returns to the title.
            case 4:
                if (needsReset)
                {
                    showCoverScreen();
                    needsPaint = false;
                    needsReset = false;
                }

                if (pendingAction == 5)
                {
                    showTitle();
                    return;
                }

                return;

            case 5:
                if (needsReset)
                {
                    showCoverScreen();
                    needsPaint = false;
                    needsReset = false;
                }

                if (pendingAction == 5)
                {
                    showTitle();
                    return;
                }

                return;

            default:
        }
    }

    /**
     * Loads the images for the parsed level, places the player and positions the camera, then
     * enters preview state 0; startRow, startCol, theme and the tallies must already be set by
     * loadLevelData.
     */
    private void enterLevel()
    {
        canvas.setLoadProgress(40);
        prepareLevelAssets();
        canvas.setLoadProgress(93);

        if (exitReady)
        {
            exitReady = false;
        }

        // centerCamera gives a starting position from the start column, and clampCamera then
        // brings the player inside the scroll band.
        player.setCell(tiles[startRow][startCol]);
        centerCamera();
        clampCamera();
        needsReset = true;
        state = 0;

        if (inBonusRoom)
        {
            playMusic(bonusMusic);
        }

        canvas.setMessages(null, texts[18]);
    }

    private static boolean bonusEmpty()
    {
        return bonusCount == 0;
    }

    /**
     * Only records intent: the player's pressed flags, moveType and state, or pendingAction for
     * onTick. Negative codes are handled together with the keypad digit listed beside them.
     */
    public final void onKeyPress(int keyCode)
    {
        if (paused)
        {
            return;
        }

        switch (keyCode)
        {
            // These codes are ignored.
            case -200:
            case -50:
            case -6:
                return;

            // Sends event -3 to the canvas with value 2 during a bonus room's preview or play, and
            // with value 1 otherwise.
            case -7:
                if ((state == 1 || state == 0) && inBonusRoom)
                {
                    canvas.onEvent(-3, 2, null);
                    return;
                }

                canvas.onEvent(-3, 1, null);
                return;

            // During play, fire acts like up and may put an idle, unstuck player into state 1; in
            // every state it also leaves the confirm 5 in pendingAction.
            case -5:
            case Canvas.KEY_NUM5:
                if (state == 1)
                {
                    player.upPressed = true;
                    player.moveType = 1;

                    if (player.state == 0 && !player.stuck)
                    {
                        player.setState(1);
                    }
                }

                pendingAction = 5;
                break;

            case -4:
            case Canvas.KEY_NUM6:
                // In preview, the key pans the camera through moveCamera instead of moving the
                // player; the pressed flag lets the pan repeat while the key is held.
                if (state == 0)
                {
                    pendingAction = 3;
                    player.rightPressed = true;
                    return;
                }

                player.rightPressed = true;
                player.moveType = 3;

                if (player.state == 0 && !player.stuck)
                {
                    player.setState(3);
                }

                // In player state 1 a sideways press updates the target; in state 6 it resumes
                // unless suspended.
                if (player.state == 1)
                {
                    player.updateTarget();
                    return;
                }

                if (player.state == 6 && !player.suspended)
                {
                    player.resume();
                    return;
                }
                break;

            case -3:
            case Canvas.KEY_NUM4:
                if (state == 0)
                {
                    pendingAction = 4;
                    player.leftPressed = true;
                    return;
                }

                player.leftPressed = true;
                player.moveType = 4;

                if (player.state == 0 && !player.stuck)
                {
                    player.setState(4);
                }

                if (player.state == 1)
                {
                    player.updateTarget();
                    return;
                }

                if (player.state == 6 && !player.suspended)
                {
                    player.resume();
                    return;
                }
                break;

            case -2:
            case Canvas.KEY_NUM8:
                if (state == 0)
                {
                    pendingAction = 2;
                    player.downPressed = true;
                    return;
                }

                player.downPressed = true;
                player.moveType = 2;

                // In player state 6, down resumes, except when posY equals getBottom() minus
                // Swinger.ph for the item in the player's cell.
                if (player.state == 6)
                {
                    if (player.cell.item != null)
                    {
                        if (player.posY == player.cell.item.getBottom() - Swinger.ph)
                        {
                            return;
                        }

                        player.resume();
                        return;
                    }

                    player.resume();
                    return;
                }
                break;

            case -1:
            case Canvas.KEY_NUM2:
                if (state == 0)
                {
                    pendingAction = 1;
                    player.upPressed = true;
                    return;
                }

                player.upPressed = true;
                player.moveType = 1;

                if (player.state == 0 && !player.stuck)
                {
                    player.setState(1);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the pressed flags set by onKeyPress; moveCamera and the player read them to stop
     * repeating movement.
     */
    public final void onKeyRelease(int keyCode)
    {
        if (paused)
        {
            return;
        }

        switch (keyCode)
        {
            case -5:
            case Canvas.KEY_NUM5:
                // Releasing fire clears upPressed only during play, by falling through into the up
                // case; in other states it does nothing.
                if (state != 1)
                {
                    return;
                }

            case -1:
            case Canvas.KEY_NUM2:
                player.upPressed = false;
                return;

            case -4:
            case Canvas.KEY_NUM6:
                player.rightPressed = false;
                return;

            case -3:
            case Canvas.KEY_NUM4:
                player.leftPressed = false;
                return;

            // Falls through to default, which only returns.
            case -2:
            case Canvas.KEY_NUM8:
                player.downPressed = false;

            default:
                return;
        }
    }

    /**
     * Stores byte 0 as the hub choice (127 while in the hub), byte 1 as the stage, then one byte
     * per collected flag. Saving stage 2 of choice 0, with three choices of which the second is
     * collected, gives 0, 2, 0, 1, 0.
     */
    private void saveGame()
    {
        byte[] data = new byte[2 + collected.length];
        data[1] = (byte)levelNumber;
        data[0] = inIntro ? 127 : (byte)selectedLevel;

        for (int i = 0, len = collected.length; i < len; ++i)
        {
            data[i + 2] = (byte)(collected[i] ? 1 : 0);
        }

        GameUtil.saveRecord(data, "dati");
    }

    /**
     * Sets paused before parsing, so onTick and paint do nothing until an event clears it, then
     * notifies the canvas with -4 and 1.
     */
    private void startLevel(String key)
    {
        paused = true;
        loadLevelData(key);
        canvas.onEvent(-4, 1, null);
    }

    /**
     * Restores a saved record, or shows the title if none exists. The hub "000" is parsed first
     * because it fills levelIds, which the saved choice needs to build its key.
     */
    private void loadGame()
    {
        byte[] saved = GameUtil.loadRecord("dati");

        if (saved != null)
        {
            canvas.setLoadProgress(1);
            inBonusRoom = false;
            inIntro = true;
            levelIds = null;

            if (tiles != null)
            {
                clearLevel();
            }

            // Every byte after the first two is one collected flag, the reverse of saveGame.
            collected = new boolean[saved.length - 2];

            for (int i = 2, len = collected.length + 2; i < len; ++i)
            {
                collected[i - 2] = saved[i] == 1;
            }

            loadLevelData("000");
            selectedLevel = saved[0];
            levelNumber = saved[1];

            // 127 marks a save made in the hub; any other value loads that choice's stage, so a
            // choice with id 5 at stage 2 loads key "520".
            if (selectedLevel != 127)
            {
                inBonusRoom = false;
                inIntro = false;
                clearLevel();
                loadLevelData(levelIds[selectedLevel] + "" + levelNumber + "0");
            }

            enterLevel();
            // Set after enterLevel; lives are not part of the record, so a loaded game starts with
            // 5.
            exitReady = false;
            player.lives = 5;
            player.finished = false;
            canvas.setLoadProgress(100);
        }
        else
        {
            showTitle();
        }
    }

    public final void onHide()
    {
        super.onHide();
        canvas.stopSound();
    }

    /**
     * Handles only events whose source is the canvas, keyed by channel and then value.
     */
    public final void onEvent(int channel, int value, Object source)
    {
        if (source == canvas)
        {
            switch (channel)
            {
                // Value 12 stops sound; any other value sets volume 80 and restarts the intro
                // music while state is -1. playMusic and setMusicLoop check the same value 12 in
                // scene slot 0.
                case -5:
                    if (value != 12)
                    {
                        canvas.setVolume(80);

                        if (state == -1)
                        {
                            playMusic(introMusic);
                            setMusicLoop(-1);
                        }
                    }
                    else
                    {
                        canvas.stopSound();
                    }
                    return;

                // Value -1 shows the menu, 0 starts a new game, 1 enters the level already parsed,
                // and 2 loads the save; 0 and 2 always clear paused, and 1 clears it only if
                // enterLevel does not throw.
                case -1:
                    switch (value)
                    {
                        case -1:
                            showMenu();
                            canvas.setPanel(32, 288, 176, 8, canvas.boxColors[0], canvas.boxColors[1], canvas.boxColors[2]);
                            return;

                        case 0:
                            startNewGame();
                            paused = false;
                            return;

                        case 1:
                            try
                            {
                                canvas.setLoadProgress(10);
                                enterLevel();
                                canvas.setLoadProgress(100);
                                paused = false;
                            }
                            catch (Exception ex)
                            {
                            }
                            return;

                        case 2:
                            loadGame();
                            paused = false;
                            return;

                        default:
                            break;
                    }
                    break;

                // Stops sound, pauses and notifies the canvas with -4 and 0; channel 10 does the
                // same with value 2.
                case 2:
                    canvas.stopSound();
                    paused = true;
                    canvas.onEvent(-4, 0, null);
                    return;

                case 4:
                    canvas.setMessages(null, texts[18]);
                    return;

                case 5:
                    canvas.stopSound();
                    return;

                // Pauses, frees the level for the cover images and returns to state -1.
                case 6:
                    try
                    {
                        paused = true;
                        showCoverScreen();
                        showTitle();
                    }
                    catch (Exception ex)
                    {
                    }
                    return;

                // Saves progress, then restores the canvas messages.
                case 9:
                    saveGame();
                    canvas.setMessages(null, texts[18]);
                    return;

                case 10:
                    canvas.stopSound();
                    paused = true;
                    canvas.onEvent(-4, 2, null);
                    return;

                // Costs a life and forces state 3 with a confirm already pending, so the next step
                // restarts the stage, or shows the cover if no lives remain.
                case 11:
                    --player.lives;
                    inBonusRoom = false;
                    state = 3;
                    pendingAction = 5;
                    return;

                default:
                    return;
            }
        }
    }

    /**
     * Shows the menu logo, offset by half of its width beyond 118, and sets the cover images as
     * the canvas background and menu image.
     */
    private static void showMenu()
    {
        canvas.setLoadProgress(20);
        Sprite logo = new Sprite("/menu.png");
        canvas.scene.setSlot(1, logo, -(logo.width - 118) / 2, 6, logo.width, logo.height, -1);
        canvas.setLoadProgress(45);
        Sprite cover = new Sprite("/cover.png");
        Sprite compact = new Sprite("/cover2.png");
        canvas.setLoadProgress(100);
        canvas.background = cover;
        canvas.scene.setSlot(0, compact, -canvas.scene.x, -canvas.scene.y, 240, 320, -1);
        canvas.setMenuImage(compact, 0);
        setMusicLoop(-1);
    }

    /**
     * Loads what the parsed level needs: frees the menu images, loads the player sheets if
     * missing, the backdrops on a theme change, item images by code, actor images unless skipped,
     * and enemy sheets; it then ticks the cells and sets up the switch items. The index arrays map
     * codes to positions in the packed arrays read by the getters below.
     */
    private void prepareLevelAssets()
    {
        if (canvas.background != null)
        {
            canvas.background = null;
            canvas.setMenuImage(null, 0);
            canvas.scene.setSlot(0, null, -1, -1, -1, -1, -1);
            Runtime.getRuntime().gc();
        }

        // Player sheets are reloaded when either pose is null, as after showCoverScreen or at
        // first start.
        if (player.pose == null || player.altPose == null)
        {
            player.pose = null;
            player.altPose = null;
            SpriteSheet ape = new SpriteSheet("ape");
            SpriteSheet morte = new SpriteSheet("morte");
            player.setAnimations(ape, morte);
        }

        // Backdrops depend on the theme; theme 2 loads "/2c.png", "/2b.png" and "/2a.png" into
        // slots 0, 1 and 2.
        if (theme != loadedTheme || backgrounds == null)
        {
            loadedTheme = theme;
            backgrounds = new Sprite[4];
            backgrounds[0] = new Sprite("/" + loadedTheme + "c" + ".png");
            backgrounds[1] = new Sprite("/" + loadedTheme + "b" + ".png");
            backgrounds[2] = new Sprite("/" + loadedTheme + "a" + ".png");
        }

        canvas.setLoadProgress(70);
        tileIndex = new int[14];
        Vector tileBlocks = new Vector();
        Vector tileSheets = new Vector();
        int loadedClocks = 0;

        int i;
        for (i = 0; i < tileCounts.length; ++i)
        {
            Object assetEntry;

            // Plain codes use a sprite sheet and are skipped when the level has none of them;
            // other codes use one PNG and load whatever the count.
            if (isPlainTile(i))
            {
                if (tileCounts[i] == 0)
                {
                    continue;
                }

                // Codes 11, 12 and 13 share one sheet
                if (i != 11 && i != 12 && i != 13)
                {
                    assetEntry = new SpriteSheet("p" + i);
                    tileSheets.addElement(assetEntry);
                    tileIndex[i] = tileSheets.indexOf(assetEntry);
                }
                else if (loadedClocks == 0)
                {
                    // loadedClocks adds the shared p11 sheet once, even when several of codes 11,
                    // 12 and 13 are present.
                    assetEntry = new SpriteSheet("p11");
                    tileSheets.addElement(assetEntry);
                    tileIndex[11] = tileSheets.indexOf(assetEntry);
                    tileIndex[12] = tileIndex[11];
                    tileIndex[13] = tileIndex[11];
                    loadedClocks = 1;
                }
            }
            else
            {
                Sprite[] blockFrames = new Sprite[1];
                blockFrames[0] = new Sprite("/p" + i + ".png");
                tileBlocks.addElement(blockFrames);
                // indexOf on the element just added gives its position, the vector size minus 1.
                tileIndex[i] = tileBlocks.indexOf(blockFrames);
            }
        }

        // The packed arrays are replaced only when something was loaded; clearLevel nulls them
        // between levels.
        if (tileBlocks.size() > 0)
        {
            tileFrames = new Sprite[tileBlocks.size()][];
            tileBlocks.copyInto(tileFrames);
        }

        if (tileSheets.size() > 0)
        {
            tileNames = new SpriteSheet[tileSheets.size()];
            tileSheets.copyInto(tileNames);
        }

        canvas.setLoadProgress(80);

        try
        {
            // Skipped when the level file had no actor entries, because loadLevelData sets
            // monstersLoaded from that.
            if (!monstersLoaded)
            {
                Vector monsterSheets = new Vector();
                monsterIndex = new int[9];
                Vector monsterBlocks = new Vector();

                for (i = 0; i < hasMonster.length; ++i)
                {
                    if (hasMonster[i])
                    {
                        Object assetEntry;

                        // Actor slots are negative, so -i turns the index back into the slot code
                        // that isPlainTile expects.
                        if (isPlainTile(-i))
                        {
                            assetEntry = new SpriteSheet("m" + i);
                            monsterSheets.addElement(assetEntry);
                            monsterIndex[i] = monsterSheets.indexOf(assetEntry);
                        }
                        else
                        {
                            Sprite[] blockFrames;
                            Sprite sheet;

                            // Code 6 splits one image into two frames.
                            if (i == 6)
                            {
                                sheet = new Sprite("/m6.png");
                                blockFrames = new Sprite[2];
                                blockFrames[0] = new Sprite(sheet, 0, 0, 5, 32);
                                blockFrames[1] = new Sprite(sheet, 5, 0, 9, 32);
                                monsterBlocks.addElement(blockFrames);
                                monsterIndex[6] = monsterBlocks.indexOf(blockFrames);

                                // m1 is also loaded when the level has no code-1 actor, so
                                // monsterIndex[1] points at it; when code 1 is present it was
                                // loaded earlier in the loop at i = 1.
                                if (!hasMonster[1])
                                {
                                    blockFrames = new Sprite[1];
                                    blockFrames[0] = new Sprite("/m1.png");
                                    monsterBlocks.addElement(blockFrames);
                                    monsterIndex[1] = monsterBlocks.indexOf(blockFrames);
                                }
                                continue;
                            }

                            blockFrames = new Sprite[1];
                            blockFrames[0] = new Sprite("/m" + i + ".png");
                            monsterBlocks.addElement(blockFrames);
                            monsterIndex[i] = monsterBlocks.indexOf(blockFrames);
                        }
                    }
                }

                if (monsterBlocks.size() > 0)
                {
                    monsterFrames = new Sprite[monsterBlocks.size()][];
                    monsterBlocks.copyInto(monsterFrames);
                }

                if (monsterSheets.size() > 0)
                {
                    monsterNames = new SpriteSheet[monsterSheets.size()];
                    monsterSheets.copyInto(monsterNames);
                }
            }
        }
        catch (Exception ex)
        {
        }

        // Bonus rooms share a sheet kept on Ghost after its first load; stages and the hub load u2
        // only when some switch is solved or collected.
        if (inBonusRoom)
        {
            if (Ghost.bonusSheet == null)
            {
                Ghost.bonusSheet = new SpriteSheet("bonus");
            }
        }
        else if (!noneSolved())
        {
            uiImage = new SpriteSheet("u2");
        }

        // One sheet per enemy type, up to 3 types, shared by all enemies of that type.
        if (enemies != null)
        {
            SpriteSheet[] enemyVisuals = new SpriteSheet[3];

            for (i = 0; i < enemies.length; ++i)
            {
                if (enemyVisuals[enemies[i].m_type] == null)
                {
                    enemyVisuals[enemies[i].m_type] = new SpriteSheet("c" + enemies[i].m_type);
                }

                enemies[i].attachTo(enemyVisuals[enemies[i].m_type], 0);
            }
        }

        canvas.setLoadProgress(85);

        // Each cell is ticked once after the item images for the level exist.
        for (i = 0; i < tiles.length; ++i)
        {
            for (int j = 0; j < tiles.length; ++j)
            {
                tiles[i][j].tick();
            }
        }

        // Switch items are set up after the tile images are loaded; in a bonus room, onTick sets
        // up the exit item later.
        if (!inBonusRoom)
        {
            for (i = 0; i < switches.length; ++i)
            {
                switches[i].item.setupTile();
            }
        }
    }

    /**
     * Reads the three MIDI tracks once and starts the intro; a failure leaves the remaining tracks
     * unset.
     */
    private static void loadMusicTracks()
    {
        try
        {
            bonusMusic = GameUtil.readResource("/bonus.mid");
            morteMusic = GameUtil.readResource("/morte.mid");
            introMusic = GameUtil.readResource("/Sigla.mid");
            playMusic(introMusic);
        }
        catch (Throwable ex)
        {
        }
    }

    /**
     * Replaces the current sound with the given MIDI data unless scene slot 0 holds 12.
     */
    public static void playMusic(byte[] score)
    {
        if (canvas.scene.getValue(0) != 12)
        {
            canvas.closeSound();
            canvas.playSound(score, "audio/midi");
        }
    }

    public static void setMusicLoop(int loops)
    {
        if (canvas.scene.getValue(0) != 12)
        {
            canvas.loopSound(loops);
        }
    }

    /**
     * Start columns below 4 put the camera at 0; others give (startCol - 3) * 42 capped at
     * maxCameraX, so with the constructor's 12 any such column gives 12.
     */
    private void centerCamera()
    {
        if (startCol >= 4)
        {
            cameraX = (startCol - 5 + 2) * 42;

            if (cameraX < maxCameraX)
            {
                return;
            }

            cameraX = maxCameraX;
        }
        else
        {
            cameraX = 0;
        }
    }

    /**
     * Scrolls just enough to bring the player back inside the 51..135 band, then clamps to
     * 0..maxCameraX. With posX 160 and cameraX 0, the player is 25 past 135, which gives 25,
     * capped to 12.
     */
    private void clampCamera()
    {
        int heroScreenX = player.posX - cameraX;

        if (heroScreenX < scrollLeftMargin)
        {
            cameraX -= scrollLeftMargin - heroScreenX;
        }
        else if (heroScreenX > scrollRightMargin)
        {
            cameraX += heroScreenX - scrollRightMargin;
        }

        cameraX = Math.max(0, cameraX);
        cameraX = Math.min(maxCameraX, cameraX);
    }

    /**
     * Finds the record for key in /quadri and builds the level: start cell, theme, then entries
     * placing items, actors, bonuses, ghosts and switch stones in the grid. At the end it sets
     * switches, the hub ids or stage order, start overrides, enemies, the flame ring and
     * monstersLoaded. Read or parse errors are swallowed, and the stream is closed.
     */
    private void loadLevelData(String key)
    {
        InputStream in = GameUtil.openResource("/quadri");
        try
        {
            int target = Integer.parseInt(key);

            // Skip records until the one with the requested id is found
            boolean found = false;
            int remaining;
            do
            {
                // A record id is first byte * 100 + second byte, followed by a length byte; key
                // "324" matches bytes 3 and 24.
                found = in.read() * 100 + in.read() == target;
                remaining = in.read();

                if (!found)
                {
                    in.skip(remaining);
                }
            }
            while(!found);

            // One byte is skipped, then the start byte packs the row in its high nibble and the
            // column in its low nibble (0x25 gives row 2, column 5), and the next byte is the
            // theme; remaining -= 3 covers these three.
            in.read();
            int size = in.read();
            startRow = (size & 240) >> 4;
            startCol = size & 15;
            size = in.read();
            remaining -= 3;
            theme = size;

            int r;
            int c;

            // The grid is created once and reused; clearLevel resets its cells.
            if (tiles == null)
            {
                tiles = new Cell[6][6];

                for (r = 0; r < tiles.length; ++r)
                {
                    for (c = 0; c < tiles[r].length; ++c)
                    {
                        tiles[r][c] = new Cell(r, c);
                    }
                }
            }

            Vector flames = new Vector();
            Vector blocks = new Vector();
            Vector actors = new Vector();
            Vector ghosts = new Vector();
            Vector stones = new Vector();
            Vector ids = new Vector();
            Vector bonuses = new Vector();
            int tileCode = in.read();
            --remaining;
            int ttl = -1;

            while(true)
            {
                // The length byte bounds the entries; once it is spent, the collected vectors
                // become the level's arrays.
                if (remaining <= 0)
                {
                    switches = new Cell[stones.size()];
                    stones.copyInto(switches);

                    if (!inBonusRoom)
                    {
                        int i;

                        // The hub fills levelIds and collected only when they are null, so they
                        // persist across hub reloads; it also drops the stage order and solved
                        // flags.
                        if (inIntro)
                        {
                            if (levelIds == null)
                            {
                                levelIds = new int[ids.size()];

                                for (i = 0; i < ids.size(); ++i)
                                {
                                    levelIds[i] = ((Integer)ids.elementAt(i)).intValue();
                                }
                            }

                            if (collected == null)
                            {
                                collected = new boolean[levelIds.length];
                            }

                            levelOrder = null;
                            solved = null;
                            lastLevel = 0;
                        }
                        else if (levelNumber != lastLevel)
                        {
                            // A new stage builds levelOrder from the switch ids along with a fresh
                            // solved array; a return with levelNumber equal to lastLevel keeps
                            // both.
                            levelOrder = new int[ids.size()];

                            for (i = 0; i < ids.size(); ++i)
                            {
                                levelOrder[i] = ((Integer)ids.elementAt(i)).intValue();
                            }

                            solved = new boolean[levelOrder.length];
                        }

                        // Each switch cell gets item code 0 before any start override reads its
                        // position.
                        for (i = 0; i < switches.length; ++i)
                        {
                            switches[i].placeItem(0, 0);
                        }

                        // When anything is solved or collected, the player starts at a switch: in
                        // the hub at the selected choice if it is collected, in a stage at the
                        // switch just taken or at activeIndex.
                        if (!noneSolved())
                        {
                            if (inIntro)
                            {
                                if (collected[selectedLevel])
                                {
                                    startRow = switches[selectedLevel].column;
                                    startCol = switches[selectedLevel].row;
                                }
                            }
                            else if (activeIndex == selectedIndex)
                            {
                                startRow = switches[selectedIndex].column;
                                startCol = switches[selectedIndex].row;
                            }
                            else
                            {
                                startRow = switches[activeIndex].column;
                                startCol = switches[activeIndex].row;
                            }
                        }
                    }

                    // The exit appears once this count is 0.
                    bonusCount = bonuses.size();

                    if (ghosts.size() > 0)
                    {
                        enemies = new Ghost[ghosts.size()];
                        ghosts.copyInto(enemies);
                    }

                    // Link the flames into a ring
                    if (flames.size() > 0)
                    {
                        // With three flames, 0 points to 1, 1 to 2 and 2 back to 0; a single flame
                        // points to itself.
                        for (r = 0; r < flames.size() - 1; ++r)
                        {
                            ((Creature)flames.elementAt(r)).owner = (Creature)flames.elementAt(r + 1);
                        }

                        ((Creature)flames.elementAt(r)).owner = (Creature)flames.elementAt(0);
                    }

                    // True tells prepareLevelAssets there are no actor images to load.
                    monstersLoaded = actors.size() == 0;
                    return;
                }

                int code1;
                int tile;
                int slot;

                // Codes below 64 are followed by a cell count, higher codes place one object
                if (tileCode < 64)
                {
                    tile = tileCode;
                    // Slots 2, -2 and -6 take a ttl from a second tileCode call: tile 13 gives
                    // slot 2 with ttl 1, and tile 1 gives slot 2 with ttl 5.
                    slot = tileCode(tile, true, 0);

                    switch (slot)
                    {
                        case -2:
                        case 2:
                        case -6:
                            ttl = tileCode(tile, false, slot);
                            break;

                        default:
                            break;
                    }

                    // A count byte follows, then that many cell bytes, each with the row in the
                    // high nibble and the column in the low nibble.
                    int count = in.read();
                    --remaining;

                    for (int i = 0; i < count; ++i)
                    {
                        code1 = in.read();
                        --remaining;
                        r = (code1 & 240) >> 4;
                        int col = code1 & 15;

                        // Kind 1 places an item, 2 an actor, 3 a bonus effect, 4 a ghost and 5 a
                        // switch stone.
                        switch (tileKind(tile))
                        {
                            case 1:
                                ++tileCounts[slot];
                                blocks.addElement(tiles[r][col].placeItem(slot, ttl));

                                if (slot == 10)
                                {
                                    flames.addElement(blocks.lastElement());
                                }
                                break;

                            case 2:
                                // Actor slots are negative, so hasMonster is indexed by -slot;
                                // slot -6 actors are also kept as walkers.
                                if (!hasMonster[-slot])
                                {
                                    hasMonster[-slot] = true;
                                }

                                actors.addElement(tiles[r][col].placeActor(slot, ttl));

                                if (slot == -6)
                                {
                                    walkers.addElement(actors.lastElement());
                                }
                                break;

                            case 3:
                                bonuses.addElement(tiles[r][col].placeEffect());
                                break;

                            case 4:
                                ghosts.addElement(new Ghost(tiles[r][col], slot));
                                break;

                            // In a block, each switch cell is followed by an id byte, which
                            // becomes a hub level id or a stage's bonus slot.
                            case 5:
                                stones.addElement(tiles[r][col]);
                                ++tileCounts[0];
                                ids.addElement(new Integer(in.read()));
                                --remaining;
                        }
                    }
                }
                else
                {
                    // Codes 64 and up place one object at the single cell byte that follows, with
                    // no count and no id byte.
                    tile = tileCode - 64;
                    slot = tileCode(tile, true, 0);

                    switch (slot)
                    {
                        case -2:
                        case 2:
                        case -6:
                            ttl = tileCode(tile, false, slot);
                            break;

                        default:
                            // Slots without a second code get ttl 0.
                            ttl = 0;
                    }

                    code1 = in.read();
                    --remaining;
                    r = (code1 & 240) >> 4;
                    c = code1 & 15;

                    switch (tileKind(tile))
                    {
                        case 1:
                            ++tileCounts[slot];
                            blocks.addElement(tiles[r][c].placeItem(slot, ttl));

                            if (slot == 10)
                            {
                                flames.addElement(blocks.lastElement());
                            }
                            break;

                        case 2:
                            if (!hasMonster[-slot])
                            {
                                hasMonster[-slot] = true;
                            }

                            actors.addElement(tiles[r][c].placeActor(slot, ttl));

                            if (slot == -6)
                            {
                                walkers.addElement(actors.lastElement());
                            }
                            break;

                        case 3:
                            bonuses.addElement(tiles[r][c].placeEffect());
                            break;

                        case 4:
                            ghosts.addElement(new Ghost(tiles[r][c], slot));
                            break;

                        case 5:
                            stones.addElement(tiles[r][c]);
                            ++tileCounts[0];
                            break;
                    }
                }

                // Reading the next code also uses up one byte of the record.
                tileCode = in.read();
                --remaining;
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Maps a file tile code to an entry kind: below 17 gives 1, 17 to 31 gives 2, 32 to 34 gives
     * 4, exactly 35 gives 5, and above 35 gives 3.
     */
    private static int tileKind(int code)
    {
        int kind;

        if (code < 35)
        {
            kind = code < 32 ? (code < 17 ? 1 : 2) : 4;
        }
        else if (code > 35)
        {
            kind = 3;
        }
        else
        {
            kind = 5;
        }

        return kind;
    }

    /**
     * With firstInBlock true, it maps a tile to a slot: 0..12 give tile+1, 13..16 give 2, 17..24
     * give -(tile-16), 25..27 give -2, 28..31 give -6, 32..34 give tile-32, and 35 or more give
     * -1. With false, it returns the ttl for slot 2, -2 or -6: the base tile gives 5, 4 and 5
     * respectively, and the others count from 1. With -2, tile 18 gives 4 and tile 25 gives 1;
     * with -6, tile 22 gives 5 and tile 28 gives 1.
     */
    private static int tileCode(int tile, boolean firstInBlock, int prevCode)
    {
        int code = -1;

        if (firstInBlock)
        {
            if (tile >= 35)
            {
                return code;
            }

            if (tile < 32)
            {
                code = tile < 17 ? (tile < 13 ? tile + 1 : 2) : (tile < 25 ? -(tile - 17 + 1) : (tile < 28 ? -2 : -6));
            }
            else
            {
                code = tile - 32;
            }
        }
        else
        {
            switch (prevCode)
            {
                case -6:
                    code = tile + 1 - 17 == -prevCode ? 5 : tile + 1 - 17 - 11;
                    break;

                case -2:
                    code = tile + 1 - 17 == -prevCode ? 4 : tile + 1 - 17 - 8;
                    break;

                case 2:
                    code = tile + 1 == prevCode ? 5 : tile + 1 - 13;
                    break;

                default:
                    code = -1;
            }
        }

        return code;
    }

    /**
     * Steps each busy creature and moving actor once, removing those that have finished, then
     * advances the player's frame when its pendingAction is not -1.
     */
    private void updateActors()
    {
        int i;
        Creature item;

        for (i = 0; i < busyItems.size(); ++i)
        {
            item = (Creature)busyItems.elementAt(i);

            if (item.isBusy())
            {
                item.animate();
            }

            // The check runs again after animating, so a creature is removed on the step it
            // finishes.
            if (!item.isBusy())
            {
                busyItems.removeElementAt(i--);
            }
        }

        for (i = 0; i < movingActors.size(); ++i)
        {
            Actor actor = (Actor)movingActors.elementAt(i);

            if (actor.isMoving())
            {
                actor.advance();
            }

            if (!actor.isMoving())
            {
                movingActors.removeElementAt(i--);
            }
        }

        if (player.pendingAction != -1)
        {
            player.advanceFrame();
        }
    }

    /**
     * Only codes loaded by prepareLevelAssets for this level have a valid entry.
     */
    public static Sprite[] getTileFrames(int index)
    {
        return tileFrames[tileIndex[index]];
    }

    public static SpriteSheet getTileSheet(int index)
    {
        return tileNames[tileIndex[index]];
    }

    /**
     * Monster getters take the negative slot and negate it to index monsterIndex.
     */
    public static SpriteSheet getMonsterSheet(int index)
    {
        return monsterNames[monsterIndex[-index]];
    }

    public static Sprite[] getMonsterFrames(int index)
    {
        return monsterFrames[monsterIndex[-index]];
    }

    /**
     * Resets every cell and drops the packed sprite arrays, the enemies and the walker, busy and
     * moving lists, then calls gc; tiles must already exist.
     */
    private void clearLevel()
    {
        int r;
        int c;

        for (r = 0; r < tiles.length; ++r)
        {
            for (c = 0; c < tiles[r].length; ++c)
            {
                tiles[r][c].reset();
            }
        }

        monsterFrames = null;
        tileFrames = null;
        monsterNames = null;
        tileNames = null;
        bonusCount = 0;
        walkers.removeAllElements();
        busyItems.removeAllElements();
        movingActors.removeAllElements();
        enemies = null;
        Runtime.getRuntime().gc();
    }

    private Actor getWalker(int index)
    {
        return (Actor)walkers.elementAt(index);
    }

    /**
     * True only outside the hub, when every switch of the stage is solved; always false in the
     * hub.
     */
    private static boolean allSolved()
    {
        if (!inIntro)
        {
            for (int i = 0; i < solved.length; ++i)
            {
                if (!solved[i])
                {
                    return false;
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * True when no switch index is marked, reading collected in the hub and solved in a stage.
     */
    private static boolean noneSolved()
    {
        for (int i = 0; i < switches.length; ++i)
        {
            if (inIntro)
            {
                if (collected[i])
                {
                    return false;
                }
            }
            else if (solved[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True on the selected choice's last stage, which is stage 2 when levelCounts holds 2.
     */
    private boolean isCurrentSolved()
    {
        return !inIntro ? levelNumber == levelCounts[selectedLevel] : false;
    }

    /**
     * False for codes -8, -7, -6, -3, -1, 5, 6 and 9, which use single PNG images; every other
     * code uses a sprite sheet.
     */
    public static boolean isPlainTile(int code)
    {
        boolean plain = true;

        switch (code)
        {
            case -8:
            case -7:
            case -6:
            case -3:
            case -1:
            case 5:
            case 6:
            case 9:
                plain = false;
                break;

            default:
                break;
        }

        return plain;
    }

    private static boolean allCollected()
    {
        boolean done = true;

        for (int i = 0; i < collected.length; ++i)
        {
            if (!collected[i])
            {
                done = false;
                break;
            }
        }

        return done;
    }

    /**
     * Sends event -2 to the canvas, returns to state -1 and loops the intro music.
     */
    private static void showTitle()
    {
        canvas.onEvent(-2, 0, null);
        state = -1;
        playMusic(introMusic);
        setMusicLoop(-1);
    }
}
