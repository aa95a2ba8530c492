/*
 * Drives the player character through a grid-based state machine of waiting, rising, falling,
 * swinging around a cell, being thrown, riding a cloud and a final death sequence, all on
 * GameScreen.tiles. Each update(time) re-reads the current cell from row and column, then
 * dispatches on state to one per-state update method. Those methods call enterState() when
 * needsRefresh is false, which computes the targets (groundY, targetX, radius, angle) for the new
 * state and sets needsRefresh back to true. setState() performs the transition work and clears
 * needsRefresh, so the following update recomputes targets. Input flags feed handleInput(),
 * advanceFrame() steps short pose animations, and arc positions come from the fixed-point table
 * via multiplySine().
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * All state lives in public mutable fields; setAnimations must run before setCell, update or
 * paint, because each of those dereferences pose.
 */
public final class Swinger {

    // altezza dello spazio superiore
    public final int topSpace;

    // posizione del peluche
    public int posX;
    /**
     * World Y in pixels, growing downward: moveDown adds to it, and updateCell maps larger values
     * to smaller row indices.
     */
    public int posY;

    // posizione del peluche sullo schermo
    public int screenX;
    // scostamento della visuale
    public int cameraX;

    // usate per mappare la posizione del peluche con la cella più vicina
    public int row;
    public int column;

    /**
     * Reassigned from GameScreen.tiles[row][column] at the start of every update and again by
     * updateCell after each movement step.
     */
    public Cell cell;

    /**
     * Normally changed through setState; setPaused, resume and setCell write it directly and skip
     * setState's transition logic.
     */
    public int state;

    // flag degli input
    public boolean upPressed;
    public boolean downPressed;
    public boolean rightPressed;
    public boolean leftPressed;

    /**
     * Decremented once each time enterState runs its FINISH branch.
     */
    public int lives = 5;
    /**
     * When true, update prints the dump before and after the per-state update.
     */
    public boolean debug = false;

    /**
     * Cell in which the current swing, throw or cloud move began; enterState compares it with cell
     * to pick cloud targets, and updateTurning tests the platform only while still inside it.
     */
    public Cell currStage;
    /**
     * False means the current state's targets must be recomputed by enterState on the next update;
     * enterState sets it true, while setState and the cloud input handling clear it.
     */
    public boolean needsRefresh;

    // delta e riferimenti per la gestione del lancio
    public int angle;              // angolo in gradi: funzione parametrica che calcola la posizione
    /**
     * enterState sets the radius to 12 for the waiting bob and to csw / 2 = 21 for swings.
     */
    public int radius;             // raggio della circonferenza percorsa dal peluche
    public int groundY;            // riferimento sull'asse Y
    public int targetX;            // riferimento sull'asse X

    /**
     * State stored by setPaused(true) and put back by resume() while suspended.
     */
    public int savedState = -1;

    // fase dell'animazione in corso
    public int phase = 0;
    /**
     * -1 means no animation; 0 starts the idle fidget, and THROW_RIGHT or THROW_LEFT start the
     * throw animation played by advanceFrame.
     */
    public int pendingAction = -1;

    // direzione del movimento sulla nuvola
    public int direction = 0;

    // tipo di movimento del peluche
    public int moveType = 0;

    /**
     * The cloud ridden in CLOUD state; when setState leaves CLOUD, it is handed back to the
     * current cell in HOLD mode and this field is set to null.
     */
    public Creature cloud = null;
    /**
     * Front or back actor of the cell where the swing began, tested by updateTurning for contact.
     */
    public Actor actor;
    /**
     * groundY saved whenever a LAUNCH state is left, restored as groundY when a throw turns back
     * into a swing.
     */
    public int baseY;
    /**
     * Set by updateFinish once the death counter reaches 15.
     */
    public boolean finished;

    /**
     * Set by startGlide; applySwing then steps the angle a third faster and flattens the vertical
     * arc, and leaving a LAUNCH state clears it.
     */
    public boolean fastSpeed = false;
    /**
     * Set by startFalling; while true, updateDescending ignores landings for two updates.
     */
    public boolean stuck = false;
    /**
     * True when the swing actor's type is ACT_SASSOPELUCHE; updateTurning then holds pose frame 1.
     */
    public boolean grabbed = false;

    // definisce se il peluche sta girando in senso orario o antiorario
    public boolean clockwise;

    // indica se il peluche è a contatto con l'oggetto della cella
    public boolean nearby = false;

    // indica se il peluche ha raggiunto una piattaforma
    public boolean overPlatform = false;
    /**
     * Becomes true the first time a throw sees moveType == FALL, so updateTarget runs only once
     * per throw.
     */
    public boolean landed = false;
    /**
     * While true, update does nothing in PAUSED, and only resume() restores savedState.
     */
    public boolean suspended;

    public SpriteSheet pose;           // l'animazione degli sprite del peluche
    public SpriteSheet altPose;        // frame usato per la morte

    // velocità verticale e orizzontale
    public int vp;
    /**
     * Horizontal pixels per throw update; vp is the vertical pixels per rise or fall update, and
     * both are 8.
     */
    public final int vc;

    /**
     * True when the last tryMove could not step; handleInput reads it to allow a launch from the
     * edge of a cloud.
     */
    public boolean noFurtherMove = true;

    // stati del peluche
    private static final int READY = 0;         // il peluche è pronto per un altro lancio
    /**
     * moveType and pendingAction reuse these codes alongside state.
     */
    private static final int RISE = 1;          // il peluche sta salendo
    private static final int FALL = 2;          // il peluche sta cadendo
    private static final int LAUNCH_RIGHT = 3;  // il peluche gira verso destra
    private static final int LAUNCH_LEFT = 4;   // il peluche gira verso sinistra
    private static final int FINISH = 5;        // il peluche è uscito dallo schermo
    private static final int PAUSED = 6;        // il peluche è fermo
    private static final int THROW_RIGHT = 7;   // il peluche è lanciato verso destra
    private static final int THROW_LEFT = 8;    // il peluche è lanciato verso sinistra
    private static final int CLOUD = 9;         // il peluche è sopra una nuvola

    // direzioni del movimento sulla nuvola
    private static final int NONE = 0;
    /**
     * RIGHT and LEFT share the values 3 and 4 with LAUNCH_RIGHT and LAUNCH_LEFT, so moveType and
     * direction values can be compared across the two sets.
     */
    private static final int UP = 1;
    private static final int DOWN = 2;
    private static final int RIGHT = 3;
    private static final int LEFT = 4;

    // tipi degli attori nelle celle
    private static final int ACT_SASSOPELUCHE = -6;
    /**
     * checkPlatform lets some of these actor types pass without contact, depending on the
     * direction.
     */
    private static final int ACT_STINGRAY = -7;
    private static final int ACT_LOG = -8;

    // tipi degli oggetti attraversabili
    private static final int ACT_PASS_UP = 11;
    /**
     * handleInput and updateRising compare item types against these to decide whether a fall or a
     * rise may pass through an item.
     */
    private static final int ACT_PASS_DOWN = 12;
    private static final int ACT_PASS_BOTH = 13;

    // modalità assegnata alla nuvola quando il peluche la lascia
    private static final int HOLD = 17;

    // dimensioni delle celle e del peluche
    private static final int csw = 42;
    /**
     * Cells are 42x49 pixels and the character is 24x31; csw / 2 = 21 is the swing radius and pw /
     * 2 = 12 centres the character on a pivot.
     */
    private static final int csh = 49;
    public static final int pw = 24;
    public static final int ph = 31;

    /**
     * With topSpace 15, a fall turns into FINISH once posY reaches 278 and is clamped there.
     */
    private static final int GROUND_LIMIT = 263;
    /**
     * applySwing clamps the angle to 0..180.
     */
    private static final int ANGLE_LIMIT = 180;

    // spostamento per frame sulla nuvola
    private static final int CLOUD_STEP = 6;

    /**
     * state starts at 0 (READY); cell and pose remain null until update or setCell, and
     * setAnimations, assign them.
     */
    public Swinger() {
        vp = 8;
        vc = 8;
        // altezza dello spazio utile per il gioco - spazio superiore
        topSpace = 15;

        clockwise = true;

        upPressed = false;
        downPressed = false;
        rightPressed = false;
        leftPressed = false;

    }

    // inizializza i delta in funzione dello stato corrente del peluche
    private void enterState() {

        phase = 0;

        switch (state) {
            // se il peluche sta atterrando su una piattaforma
            case READY:
                // Landing on a platform; cell.item must be non-null here because groundY is taken
                // from its bottom.
                overPlatform = false;
                angle = 0;              // setta l'angolo e il raggio default
                radius = 12;            // per la giusta altezza del peluche

                // setta il riferimento Y sull'oggetto che si trova sulla colonna in cui cade il peluche
                groundY = cell.item.getBottom() - ph;

                break;

            case RISE:
                // updateRising checks moveType, so entering RISE records it as the current kind of
                // motion.
                moveType = RISE;
                nearby = false;
                overPlatform = false;

                break;

            // quando si sta girando a destra
            case LAUNCH_RIGHT:

                // Swing to the right pivots on the cell's right edge: with pixelX 84, targetX = 84
                // + 42 - 12 = 114, and angle starts at 180 and moves toward 0 because clockwise is
                // true.
                currStage = cell;
                overPlatform = false;
                nearby = false;

                // controlla se c'è una piattaforma nella cella
                actor = currStage.frontActor;

                if (actor != null) {
                    grabbed = actor.type == ACT_SASSOPELUCHE;
                } else {
                    grabbed = false;
                }

                moveType = READY;
                angle = 180;

                targetX = cell.pixelX + csw - pw / 2;
                // Without an item in the cell, the swing keeps the current height as its
                // reference.
                groundY = cell.item != null ? cell.item.getBottom() - ph : posY;
                radius = csw / 2;
                clockwise = true;

                break;

            // quando si sta girando a sinistra
            case LAUNCH_LEFT:

                // Mirror of LAUNCH_RIGHT pivoting on the left edge: with pixelX 84, targetX = 84 -
                // 12 = 72.
                currStage = cell;
                overPlatform = false;
                nearby = false;

                // controlla se c'è una piattaforma nella cella
                actor = currStage.backActor;

                if (actor != null) {
                    grabbed = actor.type == ACT_SASSOPELUCHE;
                } else {
                    grabbed = false;
                }

                moveType = READY;
                angle = 180;

                targetX = cell.pixelX - pw / 2;
                groundY = cell.item != null ? cell.item.getBottom() - ph : posY;
                radius = csw / 2;
                clockwise = true;

                break;

            // avvia la caduta finale
            case FINISH:
                // The death sequence starts with a single sprite nudge from stepFall, and angle =
                // -1 turns angle into the frame counter that updateFinish advances.
                overPlatform = false;
                nearby = false;
                lives--;
                stepFall();
                angle = -1;
                break;

            case THROW_RIGHT:
            case THROW_LEFT:
                // updateCell refreshes row, column and cell before the throw starts, and
                // pendingAction = state starts the matching throw animation in advanceFrame.
                currStage = cell;
                updateCell();

                moveType = state;
                pendingAction = state;

                overPlatform = false;
                landed = false;

                break;

            // calcola il punto di arrivo del movimento sulla nuvola
            case CLOUD:
                // When the direction reverses mid-move while still in the cell where the move
                // began, currStage equals cell and the target is this cell's own spot; after a
                // completed move currStage is null and the target is one cell further in that
                // direction.
                switch (direction) {
                    case UP:
                        if (currStage == cell)
                            groundY = cell.pixelY - cloud.slack / 2 - ph + csh;
                        else
                            groundY = cell.pixelY - cloud.slack / 2 - ph;
                        break;

                    case DOWN:
                        groundY = cell.pixelY + 2 * csh - cloud.slack / 2 - ph;
                        break;

                    case RIGHT:
                        if (currStage == cell)
                            targetX = cell.pixelX + 9;
                        else
                            targetX = cell.pixelX + csw + 9;
                        break;

                    case LEFT:
                        if (currStage == cell)
                            targetX = cell.pixelX + 9;
                        else
                            targetX = cell.pixelX - csw + 9;
                        break;
                }
                // Records the cell this cloud move started from for the next comparison above.
                currStage = cell;
                break;
        }
        // Marks the targets as computed, so update will not call enterState again until setState
        // or cloud input clears the flag.
        needsRefresh = true;
    }

    /**
     * Picks a one-off position nudge from the current pose frame; for example, frame 0 moves the
     * sprite 5 px left and 5 px down, and frames above 5 leave it in place.
     */
    private void stepFall() {
        switch (pose.frameIndex) {
            case 0:
                posX -= 5;
                posY = posY + 5;
                break;

            case 1:
                posX -= 5;
                posY = posY + 10;
                break;

            case 2:
                posX -= 5;
                break;

            case 3:
                posX -= 5;
                posY = posY - 2;
                break;

            case 4:
            case 5:
                posX -= 5;
                posY = posY + 4;
                break;
        }
    }


    //
    // movimenti del peluche
    //


    private void moveUp(int y) {
        posY -= y;
    }

    private void moveDown(int y) {
        posY += y;
    }

    //
    // funzioni paint e debug
    //

    public final void paint(Graphics g) {

        // World X is converted to screen X by subtracting the camera offset; Y is drawn unchanged.
        screenX = posX - cameraX;

        switch (state) {

            case FINISH:
                // Once FINISH has been entered, the death frames are drawn only while the counter
                // is below 10, so counts 10 to 14 draw nothing before finished is set.
                if (needsRefresh) {
                    if (angle < 10) {
                        altPose.draw(g, screenX, posY);
                    }
                    break;

                }
                pose.draw(g, screenX, posY);
                break;

            case CLOUD:
                // Without a break this falls into default, so the character is drawn over the
                // moving cloud; the cloud is drawn here only while a direction is active.
                if (direction != NONE)
                    cloud.draw(g);

            default:
                pose.draw(g, screenX, posY);
        }

    }


    //
    // update
    //

    private void updateWaiting() {

        // Bobs in place: each update adds 30 degrees, and advanceAngle derives posY from groundY.
        if (!needsRefresh) enterState();
        if (needsRefresh) {

            advanceAngle(30);

            // The nearby flag tested here comes from the previous update's checkCloud, because
            // checkCloud runs after this test.
            if (cell.item == null && angle > 90) {
                if (!nearby)
                    setState(FALL);
            }

            // posY is never below groundY here, so this contact holds only when the bob brings
            // posY exactly back to groundY; input is then handled.
            if (checkCloud(cell.item, false)) {
                pose.frameIndex = 1;

                handleInput();
                return;
            }

            // nextInt() can be negative, but % 7 == 0 still fires for about one update in seven,
            // starting the idle fidget near the bottom of the bob.
            if (angle < 40 && GameScreen.random.nextInt() % 7 == 0)
                pendingAction = 0;

            if (pendingAction == -1)
                pose.frameIndex = 0;
        }
    }

    // ricalcola i riferimenti di arrivo per la salita e per il lancio
    public final void updateTarget() {
        // Recomputes arrival references; for RISE with an item bottom of 200, groundY = 169, and
        // if posY is already above it, for example 150, it moves up one cell to 120.
        switch (state) {
            case RISE:
                int bottom;
                if (cell.item != null) {
                    bottom = cell.item.getBottom();
                } else {
                    // Without an item in the cell, the neighbour on the launch side supplies the
                    // height, and failing that the cell's own bottom edge.
                    Creature side = moveType == LAUNCH_RIGHT ? cell.getNextItem() : cell.getPreviousItem();
                    if (side != null)
                        bottom = side.getBottom();
                    else
                        bottom = cell.pixelY + csh;
                }
                groundY = bottom - ph;
                if (posY < groundY)
                    groundY -= csh;
                break;

            case THROW_RIGHT:
                // Stops at the next cell's rest spot: with pixelX 84 and posX 100 > 93, the target
                // becomes 135, or 1000 in column 5, so updateThrow stops only after posX exceeds
                // 1000.
                targetX = cell.pixelX + 9;
                if (posX > targetX) {
                    if (column + 1 < 6)
                        targetX += csw;
                    else
                        targetX = 1000;
                }
                break;

            case THROW_LEFT:
                // Mirror of the right case, using -1000 in column 0.
                targetX = cell.pixelX + 9;
                if (posX < targetX) {
                    if (column > 0)
                        targetX -= csw;
                    else
                        targetX = -1000;
                }
                break;
        }
    }

    /**
     * Swaps frame 0 to 2 and frame 1 to 0 as the rising pose.
     */
    private void updateRising() {

        if (!needsRefresh) enterState();

        if (pose.frameIndex == 0)
            pose.frameIndex = 2;
        else if (pose.frameIndex == 1)
            pose.frameIndex = 0;

        // A FALL moveType or the down key interrupts the rise before any movement this update.
        if (moveType == FALL || downPressed) {
            setState(FALL);
        } else {

            moveUp(vp);

            // With top true, contact occurs when the item's bottom plus its span reaches posY;
            // items that can be passed upward are updated and let the rise go on, while others
            // bounce the character into a fall with frame 3.
            if (checkCloud(cell.edgeItem, true)) {

                // aggiorna l'oggetto toccato
                cell.edgeItem.update(this);
                if (cell.edgeItem.type != ACT_PASS_UP && cell.edgeItem.type != ACT_PASS_BOTH) {
                    pose.frameIndex = 3;
                    setState(FALL);
                }

            } else if (
                // oppure torna alla posizione di riferimento
                    (moveType == LAUNCH_RIGHT || moveType == LAUNCH_LEFT) && posY - 5 <= groundY) {

                posY = groundY;
                setState(moveType);
            }

            // Same idle-fidget trigger as when waiting, at about one update in seventeen.
            if (state == RISE && GameScreen.random.nextInt() % 17 == 0)
                pendingAction = 0;
        }

        updateCell();
    }


    // quando il peluche cade al di sotto dello schermo passa allo stato FINISH
    private void updateDescending() {

        // Crossing 278 switches to FINISH before the enterState call, so the FINISH setup runs in
        // this same update; the clamp at the end then holds posY at 278.
        if (posY >= GROUND_LIMIT + topSpace)
            setState(FINISH);

        if (!needsRefresh) enterState();

        moveDown(vp);

        updateCell();

        // Landing is resolved by handleInput, which may keep falling only through passable items;
        // frame 1 marks a completed landing.
        if (checkCloud(cell.item, false)) {
            if (!stuck) {
                handleInput();
                if (state != FALL) pose.frameIndex = 1;
            }

        } else {
            // Frame 3 from a head bump is shown for one update, then replaced by frame 2.
            if (pose.frameIndex == 3)
                pose.frameIndex = 2;
            else if (pendingAction == -1) {
                pose.frameIndex = 0;
            }
        }

        // per due frame il peluche non reagisce agli input prima di tornare al moto normale
        if (stuck) {
            // phase counts from the 0 set by startFalling; at 2, stuck clears and moveType returns
            // to READY.
            phase++;

            if (phase == 2) {
                phase = 0;
                stuck = false;

                moveType = READY;
            }

        }

        if (posY > GROUND_LIMIT + topSpace)
            posY = GROUND_LIMIT + topSpace;

    }


    /**
     * Without fastSpeed the angle goes 180, 150, ... 0 in six updates; with it, the step is 40,
     * giving 180, 140, 100, 60, 20, 0.
     */
    private void updateTurning() {

        if (!needsRefresh) enterState();

        applySwing(30, state);

        // Platform contact is tested only on the outward pass inside the starting cell; on contact
        // clockwise turns false and the angle climbs back toward 180.
        if (clockwise && cell == currStage && actor != null) {
            // se raggiunge la piattaforma nella cella
            if (checkPlatform(actor)) {        // lo fa ribaltare
                clockwise = false;
            }
        }

        if (checkCloud(cell.item, false)) {
            handleInput();

        } else if ((clockwise && angle <= 0) || (!clockwise && angle >= 180)) {
            setState(FALL);
        }

        if (grabbed)
            pose.frameIndex = 1;
        else if (nearby) {
            pose.frameIndex = 1;
        } else {
            // At normal speed the frame is chosen by the half of the arc and the swing direction;
            // at fast speed it is forced only when the cell has no item.
            if (!fastSpeed) {
                if (angle >= 90)
                    pose.frameIndex = clockwise ? 2 : 0;
                else
                    pose.frameIndex = !clockwise ? 2 : 0;
            } else if (cell.item == null) {
                pose.frameIndex = 0;
            }
        }

        updateCell();

    }

    /**
     * Input runs first so a new direction or a launch takes effect this update; nothing else
     * happens while idle or after a launch has left CLOUD.
     */
    private void updateCloud() {

        handleInput();

        if (direction == NONE || state != CLOUD) return;

        if (!needsRefresh) enterState();

        // aggiornamento posizionale del peluche sulla nuvola
        noFurtherMove = !tryMove();

        if (noFurtherMove) {

            // The second input pass sees noFurtherMove already true, so a key held at the cloud's
            // edge can launch toward a neighbouring item or actor.
            handleInput();

            if (direction != NONE && state == CLOUD) {

                // The step that would have overshot is replaced by a snap onto the exact target,
                // which ends the move and leaves currStage null for the next one.
                if (direction == RIGHT || direction == LEFT)
                    posX = targetX;       // sulla riga il movimento cessa a targetX
                else
                    posY = groundY;       // sulla colonna il movimento cessa a groundY

                direction = NONE;

                needsRefresh = false;
                moveType = READY;
                currStage = null;
            }
        }

        updateCell();

        // The cloud follows the character and is moved to the new cell whenever the character
        // changes cells.
        cloud.attachTo(this);

        if (cloud.stage != cell)
            cloud.setStage(cell);

    }

    // durante la dissolvenza
    private void updateFinish() {
        // The counter runs from -1; at counts 1 to 9 the death frame is count / 2, that is 0 to 4,
        // and finished becomes true when the count reaches 15.
        if (!needsRefresh) enterState();

        // seleziona il frame per la dissolvenza
        if (angle > 0 && angle < 10)
            altPose.frameIndex = angle / 2;

        angle++;
        if (angle == 15) finished = true;
    }


    //
    // update principale
    //

    public final void update(int time) {

        if (debug) dump();

        // aggiornamento della cella in cui si trova l'oggetto
        cell = GameScreen.tiles[row][column];

        // row and column come from the last updateCell, so cell is refreshed before any per-state
        // logic reads it.
        switch (state) {

            // stati principali
            case READY:
                updateWaiting();
                break;

            case RISE:
                updateRising();
                break;

            case FALL:
                updateDescending();
                break;

            case LAUNCH_RIGHT:
            case LAUNCH_LEFT:
                updateTurning();
                break;

            case FINISH:
                updateFinish();
                break;

            // stati secondari
            case PAUSED:
                // Only a non-suspended pause is left here: resume picks a launch from the keys or
                // from moveType, and the swing then advances in the same update.
                if (!suspended) {
                    resume();
                    if (state != PAUSED) updateTurning();
                }
                break;

            case THROW_RIGHT:
                updateThrow(LAUNCH_RIGHT);
                break;

            case THROW_LEFT:
                updateThrow(LAUNCH_LEFT);
                break;

            case CLOUD:
                updateCloud();
                break;
        }

        if (debug) {
            dump();
            System.out.println();
            System.out.println();
        }
    }

    /**
     * With top false, contact means the feet reached the item's bottom minus ph: with a bottom of
     * 200, posY 169 touches and 168 does not; a null item gives false. The result is also stored
     * in nearby.
     */
    private boolean checkCloud(Creature item, boolean top) {
        boolean near = false;
        if (item != null) {
            if (top) near = item.getBottom()
                    + item.getSpan() >= posY;
            else near = posY >= item.getBottom() - ph;
        }
        return nearby = near;
    }

    // controlla se il peluche ha raggiunto la piattaforma nella direzione del movimento
    private boolean checkPlatform(Actor actor) {

        // Moving right, contact is the right edge reaching the actor (posX 100, actor X 120: 124
        // >= 120); any other state uses the left-edge test against the actor's right side. Some
        // types never stop each direction, and the result is copied to overPlatform.
        boolean res = false;

        if (actor != null) {
            if (state == LAUNCH_RIGHT || state == THROW_RIGHT) {
                if (!(actor.type == ACT_STINGRAY || actor.type == ACT_SASSOPELUCHE)) {
                    res = posX + pw >= actor.getX();
                }
            } else {
                if (!(actor.type == ACT_LOG || actor.type == ACT_SASSOPELUCHE)) {
                    res = posX <= actor.getX() + actor.getWidth();
                }
            }
        }


        overPlatform = res;

        return res;
    }

    // produce l'animazione per il swing del peluche usando il seno
    // per il posizionamento del peluche
    private void applySwing(int delta, int side) {

        // fastSpeed turns a step of 30 into 30 + 10 = 40.
        if (fastSpeed) delta += delta / 3;

        int angleDelta = clockwise ? -delta : delta;

        angle += angleDelta;

        // limiti angolari entro i 180 gradi
        if (angle > ANGLE_LIMIT) angle = ANGLE_LIMIT;
        if (angle < 0) angle = 0;

        // posizione sull'asse X
        posX = side == LAUNCH_LEFT ?
                targetX - multiplySine(radius, angle) : targetX + multiplySine(radius, angle);

        // posizione sull'asse Y
        int deltaY = fastSpeed ? multiplySine(radius, angle - 90) / 2 :
                multiplySine(radius, angle - 90) * 3 / 5;
        posY = groundY - deltaY;

    }

    private void updateThrow(int side) {
        // Both branches are mirrors: step 8 px, and once moveType becomes FALL pick a stopping
        // target; passing it snaps onto the target and falls.
        if (side == LAUNCH_RIGHT) {
            if (!needsRefresh) enterState();

            posX += vc;
            // Keeping currStage equal to cell means setState's THROW branch reads the same actor
            // that checkPlatform just tested.
            currStage = cell;

            if (moveType == FALL && !landed) {
                landed = true;
                updateTarget();
            }

            if (landed && posX > targetX) {
                posX = targetX;
                setState(FALL);
            }

            // Hitting a platform turns the throw into a swing; setState leaves needsRefresh true,
            // so the contact-based angle and targets it sets are not overwritten by enterState.
            if (state == THROW_RIGHT && checkPlatform(cell.frontActor))
                setState(LAUNCH_RIGHT);
        } else {
            if (!needsRefresh) enterState();

            posX -= vc;
            currStage = cell;

            if (moveType == FALL && !landed) {
                landed = true;
                updateTarget();
            }

            if (landed && posX < targetX) {
                posX = targetX;
                setState(FALL);
            }

            if (state == THROW_LEFT && checkPlatform(cell.backActor))
                setState(LAUNCH_LEFT);
        }
        updateCell();
    }


    /**
     * Converts pixels to grid indices: posY 100 gives 5 - 115 / 49 = 3, and posX 100 gives 112 /
     * 42 = 2.
     */
    private void updateCell() {

        // tiene registrato l'indice della cella precedente
        int oldR = row;
        int oldC = column;

        row = 5 - (posY + 15) / csh;
        column = (posX + pw / 2) / csw;


        // An index outside 0..5 keeps the previous value, so tiles is never indexed out of range.
        if (row < 0 || row + 1 > 6)
            row = oldR;


        if (column + 1 > 6 || column < 0)
            column = oldC;

        // aggiorna la cella su cui si trova il peluche
        cell = GameScreen.tiles[row][column];
    }


    /**
     * Resets the walking animation to frame 0; the death sheet is left as it is.
     */
    public final void setAnimations(SpriteSheet anim, SpriteSheet death) {
        pose = anim;
        altPose = death;
        anim.frameIndex = 0;
    }

    /**
     * Prints state, moveType, grid position, angle and position; FINISH and unlisted moveType
     * values print no name.
     */
    private void dump() {

        switch (state) {
            case READY:
                System.out.print("stato: ATTESA      ");
                break;
            case RISE:
                System.out.print("stato: SALITA      ");
                break;
            case FALL:
                System.out.print("stato: DISCESA        ");
                break;
            case LAUNCH_RIGHT:
                System.out.print("stato: GIRA_A_DESTRA        ");
                break;
            case LAUNCH_LEFT:
                System.out.print("stato: GIRA_A_SINISTRA        ");
                break;
            case THROW_RIGHT:
                System.out.print("stato: LANCIO_DESTRA        ");
                break;
            case THROW_LEFT:
                System.out.print("stato: LANCIO_SINISTRA        ");
                break;
            case PAUSED:
                System.out.print("stato: FERMO        ");
                break;
            case CLOUD:
                System.out.print("stato: NUVOLA     ");
                System.out.print("dir: ");
                switch (direction) {
                    case NONE:
                        System.out.print("NULLA     ");
                        break;
                    case UP:
                        System.out.print("SU     ");
                        break;
                    case DOWN:
                        System.out.print("GIU     ");
                        break;
                    case RIGHT:
                        System.out.print("DESTRA     ");
                        break;
                    case LEFT:
                        System.out.print("SINISTRA     ");
                        break;
                }
        }

        // indica il tipo di moto
        switch (moveType) {
            case READY:
                System.out.println("NULLA");
                break;
            case RISE:
                System.out.println("SALITA");
                break;
            case FALL:
                System.out.println("DISCESA");
                break;
            case LAUNCH_RIGHT:
                System.out.println("GIRA_A_DESTRA");
                break;
            case LAUNCH_LEFT:
                System.out.println("GIRA_A_SINISTRA");
                break;
            case THROW_RIGHT:
                System.out.println("LANCIO_DESTRA");
                break;
            case THROW_LEFT:
                System.out.println("LANCIO_SINISTRA");
                break;

        }

        System.out.print("riga: " + row + "    colonna: " + column);

        System.out.println("angolo: " + angle + "  senso: " + clockwise);
        System.out.println("    x: " + posX + "    y: " + posY +
                "  rifY: " + groundY + "  direzione: " + direction);
        System.out.println();

    }


    //
    // input
    //

    private void handleInput() {

        // On a cloud, each key starts a move only from idle or as a reversal of the opposite
        // direction; a move at right angles to the current one is ignored until it ends.
        if (state == CLOUD) {

            // Up needs no edge item over the cell and either the key or a RISE moveType.
            if (cell.edgeItem == null &&
                    (upPressed || moveType == RISE)) {
                switch (direction) {
                    case UP:
                    case RIGHT:
                    case LEFT:
                        break;
                    default:
                        moveType = READY;
                        direction = UP;
                        needsRefresh = false;
                }
            }

            // Down is taken when the cell is not in the first column and getLeftCell() holds no
            // item.
            if (!cell.isFirstColumn() && cell.getLeftCell().item == null &&
                    (downPressed || moveType == FALL)) {
                switch (direction) {
                    case RIGHT:
                    case LEFT:
                    case DOWN:
                        break;

                    default:
                        moveType = READY;
                        direction = DOWN;
                        needsRefresh = false;
                }
            }

            // diventa true se il peluche è bloccato al limite della nuvola
            // e nella colonna adiacente c'è qualcosa su cui lanciarsi
            boolean canLaunch = false;

            // A held side key launches instead of moving only after the last step failed and the
            // neighbouring column offers an item or an actor; the break inside default leaves
            // direction unchanged after setState.
            if (rightPressed || moveType == LAUNCH_RIGHT) {

                if (noFurtherMove && (cell.getNextItem() != null || cell.frontActor != null)) {
                    canLaunch = true;
                }

                switch (direction) {
                    case RIGHT:
                    case UP:
                    case DOWN:
                        break;
                    default:
                        if (canLaunch) {
                            setState(LAUNCH_RIGHT);
                            break;
                        }
                        moveType = READY;
                        direction = RIGHT;
                        needsRefresh = false;
                }

            }

            if (leftPressed || moveType == LAUNCH_LEFT) {

                if (noFurtherMove && (cell.getPreviousItem() != null || cell.backActor != null)) {
                    canLaunch = true;
                }

                switch (direction) {
                    case LEFT:
                    case UP:
                    case DOWN:
                        break;

                    default:
                        if (canLaunch) {
                            setState(LAUNCH_LEFT);
                            break;
                        }
                        moveType = READY;
                        direction = LEFT;
                        needsRefresh = false;
                }
            }

            return;
        }

        // Settles the state after a landing: moveType is applied directly unless it is FALL, in
        // which case the fall continues only through items passable downward and otherwise becomes
        // READY; cell.item is dereferenced in that case.
        if (state != FINISH && state != PAUSED && state != CLOUD) {

            // la caduta prosegue solo attraverso gli oggetti attraversabili dall'alto
            setState(moveType != FALL ? moveType :
                    (cell.item.type == ACT_PASS_DOWN ||
                            cell.item.type == ACT_PASS_BOTH)
                            ? FALL : READY);
        }

        // per il lancio
        if (rightPressed) {
            setState(LAUNCH_RIGHT);
        } else if (leftPressed) {
            setState(LAUNCH_LEFT);
        }

        else if (upPressed) {
            // Up does not start a rise from PAUSED.
            if (state == PAUSED) return;
            setState(RISE);
        }
        else if (downPressed) {

            // cell.item is dereferenced here, so down is handled only when the cell has an item.
            if (cell.item.type == ACT_PASS_DOWN || cell.item.type == ACT_PASS_BOTH) {
                setState(FALL);
            }
        }
    }

    /**
     * Pausing saves the state and enters PAUSED without setState; unpausing from another state
     * runs setState(PAUSED) and leaves suspended false, so update will wait for a direction key.
     * Either call is ignored while already PAUSED.
     */
    public final void setPaused(boolean pause) {

        if (state != PAUSED) {
            if (pause) {
                savedState = state;
                state = PAUSED;
                suspended = true;
            } else {
                setState(PAUSED);
                this.moveType = READY;
            }
        }
    }


    /**
     * A suspended pause restores savedState without touching needsRefresh, so the earlier targets
     * stay in use; otherwise a launch is chosen from the keys, then from moveType, and nothing
     * changes if neither applies.
     */
    public final void resume() {
        int newState;
        if (this.state == PAUSED) {
            if (suspended) {
                state = savedState;
                overPlatform = false;
                moveType = READY;
                suspended = false;

            } else {
                if (rightPressed) newState = LAUNCH_RIGHT;
                else if (leftPressed) newState = LAUNCH_LEFT;
                else if (moveType == LAUNCH_RIGHT || moveType == LAUNCH_LEFT)
                    newState = moveType;
                else return;

                setState(newState);
            }
        }
    }

    /**
     * Wraps past 180: 180 + 30 = 210 becomes 30, so the bob cycles through 30..180, and posY stays
     * at or above groundY because of the absolute value.
     */
    private void advanceAngle(int n) {
        angle += n;
        if (angle > 180) {
            angle -= 180;
        }

        // posizione sull'asse Y
        posY = groundY - Math.abs(multiplySine(radius, angle - 90));
    }

    // modifica lo stato del peluche
    public final void setState(int state) {

        // FINISH can't be left through setState, and only setCell's direct write resets it;
        // repeating the current state is ignored except for launches, so a launch can restart a
        // swing.
        if (this.state == FINISH) return;

        if (this.state != state || state == LAUNCH_RIGHT
                || state == LAUNCH_LEFT) {

            // The transition work depends on the state being left.
            switch (this.state) {
                case READY:

                    this.state = state;
                    needsRefresh = false;
                    clockwise = true;
                    break;

                // stato in salita
                case RISE:

                    // stato di caduta libera
                    if (state == FALL) {
                        this.state = FALL;
                        moveType = READY;
                        nearby = false;
                    } else {
                        this.state = state;
                        needsRefresh = false;
                    }

                    break;

                case LAUNCH_RIGHT:
                case LAUNCH_LEFT:

                    fastSpeed = false;
                    this.state = state;
                    needsRefresh = false;
                    overPlatform = false;
                    // set del riferimento sull'asse Y da segmento a segmento
                    baseY = groundY;
                    break;


                // caduta libera
                case FALL:

                    this.state = state;
                    needsRefresh = false;
                    angle = 180;
                    pendingAction = -1;
                    break;

                case CLOUD:
                    // Leaving CLOUD needs cloud to be non-null; the cloud stays behind in the
                    // current cell.
                    needsRefresh = false;
                    cloud.setStage(cell);
                    cloud.mode = HOLD;
                    cloud = null;
                    nearby = false;
                    this.state = state;
                    break;

                // durante il lancio
                case THROW_RIGHT:
                case THROW_LEFT:

                    // Turning a throw into a swing places the character against the actor and
                    // starts mid-arc: on the right with targetX 114 and posX 106, the angle is 90
                    // + 8 = 98; on the left with targetX 72 and posX 60, it is 90 - 12 = 78.
                    if (state == LAUNCH_LEFT || state == LAUNCH_RIGHT) {
                        clockwise = false;
                        radius = csw / 2;

                        if (this.state == THROW_RIGHT) {
                            // si posiziona a ridosso della piattaforma
                            posX = currStage.frontActor.getX() - pw;
                            targetX = cell.pixelX + csw - pw / 2;
                            // l'angolo dipende dal punto d'inizio
                            angle = 90 + (targetX - posX);
                        } else {
                            posX = currStage.backActor.getX() + currStage.backActor.getWidth();
                            targetX = cell.pixelX - pw / 2;
                            angle = 90 - (targetX - posX);
                        }

                        // si setta il riferimento sull'asse Y
                        groundY = baseY;
                        pendingAction = -1;
                        this.state = state;

                        moveType = READY;
                        pose.frameIndex = 0;
                        break;
                    }

                    // Any other target state leaves the throw normally and clears the throw
                    // animation.
                    needsRefresh = false;
                    pendingAction = -1;
                    this.state = state;
                    moveType = READY;
                    break;

                default:
                    this.state = state;
                    needsRefresh = false;
                    break;
            }

            // avvia la musica di morte
            if (this.state == FINISH) {
                GameScreen.playMusic(GameScreen.morteMusic);
                GameScreen.setMusicLoop(1);
            }
        }

    }

    // cambia il frame del peluche nel caso fosse necessario
    public final void advanceFrame() {

        // solo se c'è un'animazione in corso
        if (pendingAction == -1) return;

        // phase steps each call; the fidget shows frames 0, 4, 5, 0 and then clears itself, while
        // throw animations reset phase to -1 after step 3 and repeat as long as the throw state
        // matches.
        switch (pendingAction) {

            case 0:
                switch (phase) {
                    case 0:
                        pose.frameIndex = 0;
                        break;
                    case 1:
                        pose.frameIndex = 4;
                        break;
                    case 2:
                        pose.frameIndex = 5;
                        break;
                    case 3:
                        pose.frameIndex = 0;
                        phase = -1;
                        pendingAction = -1;
                        break;
                }
                break;

            case THROW_RIGHT:
                if (state == THROW_RIGHT)
                    switch (phase) {
                        case 0:
                            pose.frameIndex = 4;
                            break;
                        case 1:
                            pose.frameIndex = 0;
                            break;
                        case 2:
                            pose.frameIndex = 5;
                            break;
                        case 3:
                            pose.frameIndex = 0;
                            phase = -1;
                            break;
                    }
                break;

            case THROW_LEFT:
                if (state == THROW_LEFT || state == FALL)
                    switch (phase) {
                        case 0:
                            pose.frameIndex = 5;
                            break;
                        case 1:
                            pose.frameIndex = 0;
                            break;
                        case 2:
                            pose.frameIndex = 4;
                            break;
                        case 3:
                            pose.frameIndex = 0;
                            phase = -1;
                            break;
                    }
                break;

        }
        // phase keeps growing when no case matches, so an animation that can't play in the current
        // state stays silent until setState clears it.
        phase++;
    }


    // logica di controllo per il movimento del peluche sulla nuvola

    private boolean tryMove() {

        // Moves 6 px toward the target but refuses a step that would overshoot: with posX 100 and
        // targetX 103, 106 > 103, so it stops and updateCloud snaps to 103.
        boolean limitReached = false;
        switch (direction) {
            case NONE:
                break;
            case UP:
                if (posY - CLOUD_STEP < groundY)
                    limitReached = true;  // blocca il movimento al riferimento
                else posY -= CLOUD_STEP;
                break;

            case DOWN:
                if (posY + CLOUD_STEP > groundY)
                    limitReached = true;
                else posY += CLOUD_STEP;
                break;

            case RIGHT:
                if (posX + CLOUD_STEP > targetX)
                    limitReached = true;
                else posX += CLOUD_STEP;
                break;

            case LEFT:
                if (posX - CLOUD_STEP < targetX)
                    limitReached = true;
                else posX -= CLOUD_STEP;
                break;

        }

        return !limitReached;
    }

    // lancia il peluche a destra o a sinistra a velocità aumentata
    public final void startGlide(int dir) {
        // Any dir other than RIGHT (3) launches left; fastSpeed is set after setState because
        // leaving a LAUNCH state clears it.
        setState(dir == RIGHT ? LAUNCH_RIGHT : LAUNCH_LEFT);
        fastSpeed = true;
    }


    // posiziona il peluche nella cella data e ne resetta lo stato
    public final void setCell(Cell cell) {
        // Places the character at the cell's pixel corner plus 9 and resets all motion flags;
        // writing state directly also leaves FINISH, and needsRefresh false makes the next update
        // run enterState.
        this.cell = cell;

        row = cell.column;
        column = cell.row;

        state = FALL;
        finished = false;
        needsRefresh = false;
        nearby = false;
        overPlatform = false;

        moveType = READY;
        direction = NONE;
        pendingAction = -1;

        cloud = null;
        actor = null;

        stuck = false;
        // posizione iniziale nella cella
        posX = this.cell.pixelX + 9;
        posY = this.cell.pixelY + 9;

        pose.frameIndex = 0;
    }

    // inizia la caduta libera
    public final void startFalling() {
        // phase is reset here because updateDescending uses it to count the two stuck updates.
        phase = 0;
        stuck = true;
        moveType = FALL;
        if (state != FALL) setState(FALL);
    }

    // moltiplica x per il seno di v (in gradi), in virgola fissa
    private static int multiplySine(int x, int v) {
        // Multiplication binds tighter than >>, so the product is divided by 256 with an
        // arithmetic shift that rounds toward negative infinity: 21 * 256 >> 8 = 21.
        return x * sine(v) >> 8;
    }

    // tabella precalcolata del seno tra 0 e 90 gradi (256 = 1)
    public static final int[] SINE_TABLE;

    // calcola il seno del parametro v (in gradi)
    private static int sine(int v) {

        // % keeps the sign of v, so -30 % 360 = -30, and adding 360 folds it to 330.
        int degrees = v % 360;
        if (degrees < 0) {
            degrees += 360;
        }

        // Each quadrant maps onto an index in 0..90 with a sign: 100 gives -SINE_TABLE[10], 200
        // gives -SINE_TABLE[70], and 300 gives SINE_TABLE[30].
        if (degrees < 90) {
            return SINE_TABLE[90 - degrees];

        } else if (degrees < 180) {
            return -SINE_TABLE[degrees - 90];
        } else if (degrees < 270) {
            return -SINE_TABLE[90 - degrees + 180];
        }

        if (degrees < 360) {
            return SINE_TABLE[degrees - 270];
        } else {
            return 0;
        }
    }

    static {
        // 91 entries, so every index 0..90 reached by sine's quadrant arithmetic is in range.
        SINE_TABLE = new int[] {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100,
                104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174,
                177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228,
                230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254,
                254, 255, 255, 255, 255, 255, 256};
    }
}
