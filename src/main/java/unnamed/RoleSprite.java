/*
 * Runs one animated sprite on a StageScene. It steps through the cells of one action row of a
 * shared SpriteAnimation and draws the current part. It moves by a scripted target, by trailing a
 * leader, or, for the hero, by keys. read() fills the record from a scene file, and the sheet must
 * be set before init() and setAction(), because setAction() copies the row, its first offset and
 * its bounds into cells, effectFrame and frameBox. updateLogic() refreshes culling for every
 * sprite with an owner. For the hero only, it also walks through canStand(), publishes the
 * attribute cell and fires events found by findTrigger(). travelMode and areaType are static, so
 * every sprite sees the same values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite instance over a SpriteAnimation sheet, which duplicates share. Row a of
 * animation.frameCells is action a; each cell holds a part index in its low 10 bits (the id
 * drawPart draws) and in its high 6 bits the number of extra ticks the cell stays on screen, so
 * a cell 0x0403 shows part 3 for two ticks.
 *
 * On a map, actions 0..3 stand facing down, left, right, up (StageScene.DIR_*), and 4..7 walk in
 * the same directions. The hero (StageScene.heroSprite) walks with the arrow keys, stops at walls
 * of the attribute layer (TileMap.attributeLayer) and at solid sprites, fires the event of a sprite
 * it walks into (trigger EVT_WALK) and, on the centre key, of a sprite it faces (trigger
 * EVT_TALK). Once flight is bought (GameData.hasFlight), the B key (bit 1024, also the top-right
 * tap) takes off and lands, as the help text says.
 *
 * Sprite record, as read by read() from a scene (/s) file (big-endian):
 * <pre>
 * s16  resourceId      /a entry whose sheet the sprite uses (StageScene.images index)
 * s32  typeFlags       0x1 solid: the hero cannot walk into its collision box
 *                      0x2 visible monster: params[1] is its army id (GameMenu.addSceneArmy)
 *                      0x400 group member, params[0] the group; 0x800 party/NPC set (op 65)
 *                      0x40000 moved and updated twice per frame
 * s16  x, s16 y        start position in map pixels (the sprite's origin, its foot point)
 * s8   defaultAction   action played after loading
 * s8   layer           sprite layer, an index into StageScene.layerBounds
 * bool active          in use (updated and drawn)
 * bool visible         drawn
 * bool flipX, flipY    mirrored horizontally / vertically
 * s16  box[4]          collision box left, top, right, bottom, relative to x, y
 * s8   roleId          hero typeId (0..3) whose map sprite this is (StageScene.tempSprites), -1 none
 * s8   trigger         0 none, 1 touch (StageScene.EVT_WALK), 2 talk (StageScene.EVT_TALK)
 * s8   eventKey        key handed to StageScene.runEvent when the trigger fires
 * s8   n, s16 params[n] params[0] portrait head id (a_rolehead0&lt;id&gt;) or group; params[1] army id
 * </pre>
 */
public class RoleSprite {
    /**
     * These bits are tested against typeFlags, not flags: canStand() checks TYPE_SOLID and init()
     * checks TYPE_MONSTER.
     */
    public static final int TYPE_SOLID = 1;
    public static final int TYPE_MONSTER = 2;
    /** Flag bit of setFlag/hasFlag: moving to targetX/targetY (opcodes 17/18). */
    public static final int FLAG_MOVING = 1024;
    /** Walking speed in pixels per frame; flying uses 8. */
    public static final int WALK_SPEED = 4;
    /** Distance a follower keeps to its leader on each axis. */
    public static final int FOLLOW_GAP = 24;

    /** 0 walking, 2 flying: walls and triggers are ignored. */
    public static int travelMode;
    /** Area type of the attribute cell under the hero (2: no flying, no training toggle). */
    public static int areaType;
    /** Reset when a map loads (StageScene); nothing reads it. */
    public static int sharedCounter;

    /**
     * The scene whose sprites, camera, map and events this sprite uses; it is null for sprites
     * built with the resource constructor, and updateLogic() then returns at once.
     */
    public StageScene owner;
    public SpriteAnimation animation;
    public short index;
    public int resourceId;
    public int typeFlags;
    /**
     * Starts empty so getParam() returns 0 before read(); copy() shares this array with the copy.
     */
    public short params[] = new short[0];
    public int defaultAction;
    public int layer;
    /**
     * The default of -1 keeps init() from registering the sprite in tempSprites.
     */
    public int roleId = -1;
    public int trigger;
    public int eventKey;

    public int x;
    public int y;
    public int prevX;
    public int prevY;
    public boolean visible;
    public boolean active;
    /**
     * Result of the camera overlap test in updateOnScreen(); read() starts it as true.
     */
    public boolean onScreen;
    public boolean flipX;
    public boolean flipY;
    /** Mirrors the sprite horizontally on top of flipX. */
    public boolean mirrored;
    public boolean looping = true;
    public boolean hideWhenDone;
    public boolean finished;

    /**
     * The current action row; it may lie outside the sheet, and then cells stays null and nothing
     * is drawn.
     */
    public int animId;
    /**
     * Facing 0..3 in StageScene.DIR_* order, taken from the low two bits of any action below 8;
     * walking actions are direction + 4.
     */
    public int direction;
    /**
     * Index into cells; currentFrame holds the part id (low 10 bits) of cells[frameIndex].
     */
    public int frameIndex;
    public int currentFrame;
    /**
     * Updates already spent on the current cell, compared against cellTicks().
     */
    public int frameTick;
    /**
     * Holds frameOffsets[action * 2] of the sheet, or 0 when the action is missing.
     */
    public int effectFrame;
    /**
     * Bounds of the current action (minX, minY, maxX, maxY) as stored in the sheet, before any
     * flip; getLeft() and its siblings apply the flips.
     */
    public int frameBox[] = new int[4];
    /**
     * Box relative to x, y, used by the solid tests and the triggers; unlike frameBox it ignores
     * flips.
     */
    public int collisionBox[] = new int[4];

    /**
     * Runtime bits such as FLAG_MOVING, kept apart from the typeFlags read from the file.
     */
    public int flags;
    /**
     * Script values grown on demand by setValue(); a key past the end reads as 0.
     */
    public int values[] = new int[0];
    public int targetX;
    public int targetY;
    /**
     * Per-frame step towards targetX while FLAG_MOVING is set; a zero velocity snaps straight to
     * the target.
     */
    public int velocityX;
    public int velocityY;
    public int moveStep;
    /**
     * Pixels the hero tries per frame, each one tested by canStand() on its own.
     */
    public int moveSpeed = WALK_SPEED;
    public boolean autoMove;
    public RoleSprite followTarget;

    /**
     * The row animation.frameCells[animId], shared with the sheet, or null when the sheet or
     * action is missing; draw and update check it first.
     */
    private short cells[];

    public RoleSprite() {
    }

    public RoleSprite(StageScene owner) {
        this.owner = owner;
    }

    /**
     * Loads "&lt;res&gt;.bin" and starts action 0. A sheet that fails to load leaves animation null.
     */
    public RoleSprite(String res, int bank, boolean load) {
        try {
            animation = new SpriteAnimation(res, bank, load);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even when loading failed; with animation null, setAction() leaves cells null
        // and the sprite draws nothing.
        setAction(0, true);
    }

    /**
     * Fields are read in exactly the record order given in the class description, so reordering
     * these reads misreads every later field.
     */
    public void read(DataInputStream dis) throws IOException {
        resourceId = dis.readShort();
        typeFlags = dis.readInt();
        x = dis.readShort();
        y = dis.readShort();
        prevX = x;
        prevY = y;
        defaultAction = dis.readByte();
        layer = dis.readByte();
        active = dis.readBoolean();
        visible = dis.readBoolean();
        flipX = dis.readBoolean();
        flipY = dis.readBoolean();
        for (int i = 0; i < 4; i++) {
            collisionBox[i] = dis.readShort();
        }
        roleId = dis.readByte();
        trigger = dis.readByte();
        eventKey = dis.readByte();
        // readByte() is signed, so a count byte above 127 gives a negative size and
        // NegativeArraySizeException.
        params = new short[dis.readByte()];
        for (int i = 0; i < params.length; i++) {
            params[i] = dis.readShort();
        }
        // Only the facing is taken from defaultAction here, and no action is started; for
        // defaultAction 6, direction becomes 2.
        direction = defaultAction & 3;
        onScreen = true;
    }

    /**
     * Runs once the sheet is set. A party sprite registers as tempSprites[roleId], a visible
     * monster adds its army to the scene's monster list.
     */
    public void init() {
        // Needs owner to be set; a later sprite with the same roleId replaces an earlier one in
        // tempSprites.
        if (roleId >= 0) {
            owner.tempSprites[roleId] = this;
        }
        if ((typeFlags & TYPE_MONSTER) != 0) {
            GameMenu.addSceneArmy(this);
        }
    }

    /**
     * Starts action at (px, py). show sets visible; hideWhenDone hides the sprite when a
     * non-looping pass ends; loop repeats the action. keepFrame (every caller passes false) keeps
     * the running frame when the action does not change.
     */
    public void play(int action, boolean show, boolean hideWhenDone, boolean loop, boolean keepFrame, int px, int py) {
        x = px;
        y = py;
        active = true;
        visible = show;
        this.hideWhenDone = hideWhenDone;
        looping = loop;
        // restart is the inverse of keepFrame, so with keepFrame false the action begins at cell 0
        // even when it is already playing.
        setAction(action, !keepFrame);
    }

    /**
     * Switches to action. The frame restarts when the action changes or restart is set. An
     * action the sheet does not have draws nothing. Actions below 8 also set the facing.
     */
    public void setAction(int action, boolean restart) {
        // Calling again with the same action and no restart keeps frameIndex and frameTick, so
        // per-frame callers such as updateMove() do not freeze the animation on cell 0.
        if (action != animId || restart) {
            frameIndex = 0;
            frameTick = 0;
            finished = false;
        }
        animId = action;
        if (action >= 0 && action < 8) {
            direction = action & 3;
        }
        // Cleared first so a missing action or sheet leaves no stale row; frameBox then keeps its
        // old bounds.
        cells = null;
        effectFrame = 0;
        if (animation != null && action >= 0 && action < animation.frameCells.length) {
            cells = animation.frameCells[action];
            effectFrame = animation.frameOffsets[action * 2];
            frameBox[0] = animation.minX[action];
            frameBox[1] = animation.minY[action];
            frameBox[2] = animation.maxX[action];
            frameBox[3] = animation.maxY[action];
        }
        if (cells != null && cells.length > 0) {
            // A kept frameIndex can exceed a shorter new row and is clamped to the last cell;
            // index 5 on a 3-cell row becomes 2.
            if (frameIndex >= cells.length) {
                frameIndex = cells.length - 1;
            }
            currentFrame = cells[frameIndex] & 1023;
        }
    }

    /**
     * Display ticks of one cell are the high 6 bits plus one, so 0x0403 gives 1 + 1 = 2 and a
     * plain part id gives 1; the mask drops the sign bits that the shift copies in from a negative
     * short.
     */
    private static int cellTicks(short cell) {
        return ((cell >> 10) & 63) + 1;
    }

    /**
     * Advances one tick. After the last cell finished is set; a looping action starts over, a
     * non-looping one holds its last cell and hides itself when hideWhenDone is set.
     */
    public void update() {
        // A finished non-looping action returns here and holds its last cell; a looping one keeps
        // cycling even though finished stays true.
        if (cells == null || cells.length == 0 || (finished && !looping)) {
            return;
        }
        frameTick++;
        // With cells {0x0403, 0x0005}, two updates are spent on part 3, and the next update, on
        // part 5, sets finished.
        if (frameTick >= cellTicks(cells[frameIndex])) {
            frameTick = 0;
            if (frameIndex + 1 < cells.length) {
                frameIndex++;
            } else {
                finished = true;
                if (looping) {
                    frameIndex = 0;
                } else if (hideWhenDone) {
                    visible = false;
                }
            }
        }
        currentFrame = cells[frameIndex] & 1023;
    }

    /**
     * Ticks one pass of the current action takes, at least 1.
     */
    public int duration() {
        // Sums cellTicks() over the row, so {0x0403, 0x0005} gives 2 + 1 = 3; an empty or missing
        // row yields 1 through Math.max.
        int ticks = 0;
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                ticks += cellTicks(cells[i]);
            }
        }
        return Math.max(1, ticks);
    }

    /**
     * Cells in the current action.
     */
    public int frameCount() {
        return cells == null ? 0 : cells.length;
    }

    /**
     * Screen frames one pass of the current action shows, one per draw(g); equal to frameCount()
     * when every cell lasts one tick.
     */
    public int getFrameCount() {
        // Null cells give 0 here, not duration()'s minimum of 1, while an empty non-null row still
        // gives 1.
        return cells == null ? 0 : duration();
    }

    /**
     * Draws the current frame at (x - camX, y - camY) without advancing it.
     */
    public void draw(Graphics g, int camX, int camY) {
        // The visible flag is not checked here; callers decide whether a hidden sprite is drawn.
        if (cells == null || cells.length == 0) {
            return;
        }
        // Either flipX or mirrored mirrors the part, and both together cancel out.
        animation.drawPart(g, x - camX, y - camY, flipX ^ mirrored, flipY, currentFrame);
    }

    /**
     * Draws at (x, y) whether visible or not, then advances one tick.
     */
    public void draw(Graphics g) {
        // Draws before advancing, so the first call after setAction() shows cell 0.
        draw(g, 0, 0);
        update();
    }

    public int getLeft() {
        // Mirroring swaps and negates the horizontal bounds: with minX -10 and maxX 20, a mirrored
        // sprite gets left -20 and right 10.
        return (flipX ^ mirrored) ? -frameBox[2] : frameBox[0];
    }

    public int getRight() {
        return (flipX ^ mirrored) ? -frameBox[0] : frameBox[2];
    }

    /**
     * flipY works the same way vertically; mirrored does not affect it.
     */
    public int getTop() {
        return flipY ? -frameBox[3] : frameBox[1];
    }

    public int getBottom() {
        return flipY ? -frameBox[1] : frameBox[3];
    }

    /**
     * Size of the current action's frames. A sprite whose sheet was just set has no frame box yet,
     * so the size then comes from the sheet's bounds of animId.
     */
    public int getWidth() {
        return hasBounds() ? animation.getWidth(animId) : frameBox[2] - frameBox[0];
    }

    public int getHeight() {
        return hasBounds() ? animation.getHeight(animId) : frameBox[3] - frameBox[1];
    }

    /**
     * Uses the same range test as setAction(), so it is true exactly when setAction() would find
     * the row.
     */
    private boolean hasBounds() {
        return animation != null && animId >= 0 && animId < animation.frameCells.length;
    }

    /**
     * params[i], or 0 when the record has fewer params.
     */
    public short getParam(int i) {
        return i < params.length ? params[i] : 0;
    }

    public int getValue(int key) {
        return key < values.length ? values[key] : 0;
    }

    public void setValue(int key, int value) {
        // Grows to exactly key + 1 entries and keeps the old ones, so setValue(5, v) on an empty
        // array makes six slots with the first five 0.
        if (key >= values.length) {
            int grown[] = new int[key + 1];
            System.arraycopy(values, 0, grown, 0, values.length);
            values = grown;
        }
        values[key] = value;
    }

    public boolean hasFlag(int bit) {
        return (flags & bit) != 0;
    }

    public void setFlag(int bit, boolean on) {
        if (on) {
            flags |= bit;
        } else {
            flags &= ~bit;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Puts the sprite in or out of use; out of use also hides it and stops its movement.
     */
    public void setActive(boolean active) {
        this.active = active;
        // Visibility follows activity, so reactivating also shows the sprite, unlike play(), which
        // takes show separately.
        this.visible = active;
        if (!active) {
            stopMoving();
        }
    }

    /**
     * Clears only the scripted move; autoMove and followTarget stay, so a follower keeps trailing.
     */
    public void stopMoving() {
        setFlag(FLAG_MOVING, false);
        velocityX = 0;
        velocityY = 0;
    }

    /**
     * Trails leader from now on, starting at its position and layer.
     */
    public void follow(RoleSprite leader) {
        // Snaps onto the leader rather than walking there; updateMove() then lets the gap open up
        // to FOLLOW_GAP.
        followTarget = leader;
        autoMove = true;
        x = leader.x;
        y = leader.y;
        layer = leader.layer;
        direction = leader.direction;
        // Starts the standing action of the leader's facing without restarting a frame already
        // running.
        setAction(direction, false);
    }

    /**
     * Ends flying: fails while the hero is over a wall, otherwise walking speed is restored.
     */
    public boolean land() {
        // Only the foot cell is tested, so a solid sprite underneath does not block landing;
        // travelMode is left to setFlying().
        if (isWall(x, y)) {
            return false;
        }
        moveSpeed = WALK_SPEED;
        return true;
    }

    /**
     * The B key (or the top-right tap) once flight is bought: takes off as opcode 90 mode 1 does,
     * or lands as mode 0 does (not over a wall). No flying in area type 2 (元婴圣地).
     */
    private void toggleFlight() {
        // travelMode is static, so this reads the one travel mode shared by all sprites.
        if (travelMode != 0) {
            setFlying(false);
        } else if (areaType == 2) {
            GameMenu.showToast("元婴圣地，不能使用幻兽飞行", 80);
        } else {
            setFlying(true);
        }
    }

    /**
     * Takes off (travel mode 2, speed 8, layer 2) or lands, which resets walking only if land()
     * succeeds. Script op 90 and the B key both come here.
     */
    public void setFlying(boolean fly) {
        // Taking off never fails; landing over a wall leaves travel mode 2, speed 8 and layer 2 in
        // place.
        if (fly) {
            travelMode = 2;
            moveSpeed = 8;
            layer = 2;
        } else if (land()) {
            travelMode = 0;
            layer = 1;
            // refreshSprites() runs only after a successful landing has put the sprite back on
            // layer 1.
            owner.refreshSprites();
        }
    }

    /**
     * A copy sharing the sheet and params; position, box and script values are its own.
     */
    public RoleSprite copy() {
        // The copy has only the owner set here and does not go through init(), so it is neither
        // registered in tempSprites nor added as a scene army.
        RoleSprite s = new RoleSprite(owner);
        s.animation = animation;
        s.index = index;
        s.resourceId = resourceId;
        s.typeFlags = typeFlags;
        // params is shared, so writing into one sprite's params changes the other's; collisionBox
        // and values get fresh arrays below.
        s.params = params;
        s.defaultAction = defaultAction;
        s.layer = layer;
        s.roleId = roleId;
        s.trigger = trigger;
        s.eventKey = eventKey;
        s.x = x;
        s.y = y;
        s.prevX = prevX;
        s.prevY = prevY;
        s.visible = visible;
        s.active = active;
        s.onScreen = onScreen;
        s.flipX = flipX;
        s.flipY = flipY;
        s.mirrored = mirrored;
        s.looping = looping;
        s.hideWhenDone = hideWhenDone;
        s.collisionBox = new int[]{collisionBox[0], collisionBox[1], collisionBox[2], collisionBox[3]};
        s.values = new int[values.length];
        System.arraycopy(values, 0, s.values, 0, values.length);
        s.moveSpeed = moveSpeed;
        s.moveStep = moveStep;
        // Restarts the copy's action at cell 0 instead of carrying frameIndex over; flags, target,
        // velocity and followTarget are not copied and keep their defaults.
        s.setAction(animId, true);
        return s;
    }

    /**
     * Drops the sheet reference only: duplicates share it, and its image belongs to the cache.
     */
    public void dispose() {
        animation = null;
        cells = null;
        active = false;
        visible = false;
        // Without a leader, updateMove() no longer trails anything.
        followTarget = null;
    }

    /**
     * Movement for this frame: a scripted move towards targetX/targetY (FLAG_MOVING, cleared on
     * arrival), or trailing followTarget.
     */
    public void updateMove() {
        if (hasFlag(FLAG_MOVING)) {
            // Each axis advances by its own velocity and snaps to the target on overshoot; x 10
            // with velocityX 4 and targetX 16 goes to 14, then to 18, which snaps to 16.
            if (x != targetX) {
                x += velocityX;
                if (velocityX == 0 || (velocityX > 0 && x > targetX) || (velocityX < 0 && x < targetX)) {
                    x = targetX;
                }
            }
            if (y != targetY) {
                y += velocityY;
                if (velocityY == 0 || (velocityY > 0 && y > targetY) || (velocityY < 0 && y < targetY)) {
                    y = targetY;
                }
            }
            // On arrival the sprite returns to the standing action of its last facing; otherwise
            // the walk action faces the larger remaining axis.
            if (x == targetX && y == targetY) {
                stopMoving();
                setAction(direction, false);
            } else {
                setAction(facing(targetX - x, targetY - y) + 4, false);
            }
        } else if (autoMove && followTarget != null) {
            // step is at least WALK_SPEED but never more than the distance beyond FOLLOW_GAP, so
            // the follower stops exactly FOLLOW_GAP away; dx 30 with step 8 moves min(8, 6) = 6.
            int dx = followTarget.x - x;
            int dy = followTarget.y - y;
            int step = Math.max(followTarget.moveSpeed, WALK_SPEED);
            boolean moved = false;
            if (Math.abs(dx) > FOLLOW_GAP) {
                x += (dx > 0 ? 1 : -1) * Math.min(step, Math.abs(dx) - FOLLOW_GAP);
                moved = true;
            }
            if (Math.abs(dy) > FOLLOW_GAP) {
                y += (dy > 0 ? 1 : -1) * Math.min(step, Math.abs(dy) - FOLLOW_GAP);
                moved = true;
            }
            // The follower always takes the leader's layer, so it changes layer with the leader on
            // take-off and landing.
            layer = followTarget.layer;
            if (moved) {
                // facing() gets the full dx and dy, not the step taken, so the walk direction
                // follows the bearing to the leader.
                setAction(facing(dx, dy) + 4, false);
            } else {
                setAction(direction, false);
            }
        }
    }

    /**
     * Per-frame logic. Every non-party sprite refreshes its culling; the hero also reads the
     * arrow keys, walks, publishes the attribute cell under it and fires touch and talk events.
     */
    public void updateLogic() {
        if (owner == null) {
            return;
        }
        // Culling runs for every sprite with an owner, before the hero check.
        updateOnScreen(owner);
        // A scripted move keeps the hero off the keys entirely, including the flight toggle and
        // the triggers.
        if (this != owner.heroSprite || hasFlag(FLAG_MOVING)) {
            return;
        }
        // Checked before walking, so this frame's speed and wall tests already follow the new
        // travel mode.
        if (ClipRegion.isKeyPressed(ClipRegion.BIT_B) && GameData.hasFlight) {
            toggleFlight();
        }
        int dx = 0;
        int dy = 0;
        // Left wins over right and up over down when both are held; a diagonal keeps both axes.
        if (ClipRegion.hasFlag(ClipRegion.BIT_LEFT)) {
            dx = -1;
        } else if (ClipRegion.hasFlag(ClipRegion.BIT_RIGHT)) {
            dx = 1;
        }
        if (ClipRegion.hasFlag(ClipRegion.BIT_UP)) {
            dy = -1;
        } else if (ClipRegion.hasFlag(ClipRegion.BIT_DOWN)) {
            dy = 1;
        }
        int oldX = x;
        int oldY = y;
        if (dx != 0 || dy != 0) {
            // One pixel at a time, each axis on its own, so the hero stops flush against a wall
            // and slides along it.
            for (int i = 0; i < moveSpeed; i++) {
                if (dx != 0 && canStand(x + dx, y)) {
                    x += dx;
                }
                if (dy != 0 && canStand(x, y + dy)) {
                    y += dy;
                }
            }
            // The facing comes from the keys, not from the distance moved, so pushing into a wall
            // still turns the hero and plays the walk.
            setAction(facing(dx, dy) + 4, false);
        } else {
            setAction(direction, false);
        }
        // Published before the flight return, so scripts and areaType see the current cell while
        // flying too.
        publishCell();
        // While flying, both touch and talk triggers are skipped.
        if (travelMode != 0) {
            return;
        }
        if (x != oldX || y != oldY) {
            // Both corners are the hero's own point, so only its foot point is tested; a fired
            // event ends this frame's logic, and talk is then not checked.
            RoleSprite s = findTrigger(StageScene.EVT_WALK, x, y, x, y, oldX, oldY);
            if (s != null) {
                owner.runEvent(s.eventKey);
                return;
            }
        }
        if (ClipRegion.isKeyPressed(ClipRegion.BIT_FIRE)) {
            // The reach is the half of the hero's own box on the side it faces.
            int l = x + collisionBox[0];
            int t = y + collisionBox[1];
            int r = x + collisionBox[2];
            int b = y + collisionBox[3];
            // With a box of -8, -16, 8, 4 and the hero facing down, the reach runs from x - 8 to x
            // + 8 and from y to y + 4.
            if (direction == StageScene.DIR_DOWN) {
                t = y;
            } else if (direction == StageScene.DIR_UP) {
                b = y;
            } else if (direction == StageScene.DIR_LEFT) {
                r = x;
            } else {
                l = x;
            }
            RoleSprite s = findTrigger(StageScene.EVT_TALK, l, t, r, b, Integer.MIN_VALUE, 0);
            if (s != null) {
                owner.runEvent(s.eventKey);
            }
        }
    }

    /**
     * The first active sprite with the trigger whose box meets the rectangle l,t..r,b. Touch
     * sprites must not have contained (fromX, fromY), so standing on one fires it only once;
     * talk sprites must be visible.
     */
    private RoleSprite findTrigger(int kind, int l, int t, int r, int b, int fromX, int fromY) {
        // Scans in sprite-array order and returns the first match, so among overlapping trigger
        // sprites the lowest index wins.
        for (int i = 0; i < owner.spriteCount; i++) {
            RoleSprite s = owner.sprites[i];
            // The caller and inactive sprites are skipped; touch sprites may be hidden and still
            // fire.
            if (s == this || s.trigger != kind || !s.active || (kind == StageScene.EVT_TALK && !s.visible)) {
                continue;
            }
            int sl = s.x + s.collisionBox[0];
            int st = s.y + s.collisionBox[1];
            int sr = s.x + s.collisionBox[2];
            int sb = s.y + s.collisionBox[3];
            if (GameUtil.inRectOverlap(l, t, r, b, sl, st, sr, sb) && !GameUtil.inRect(fromX, fromY, sl, st, sr, sb)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Visible when the sprite's box overlaps the scene's camera rectangle. Sprites with flag 2048
     * keep whatever onScreen value they already have.
     */
    public void updateOnScreen(StageScene scene) {
        // Uses the flipped frame bounds, not collisionBox, against camX..camX + screenWidth and
        // camY..camY + screenHeight; edges that only touch count as on screen.
        if ((typeFlags & 2048) == 0) {
            onScreen = x + getRight() >= scene.camX && x + getLeft() <= scene.camX + scene.screenWidth
                    && y + getBottom() >= scene.camY && y + getTop() <= scene.camY + scene.screenHeight;
        }
    }

    /**
     * Horizontal wins a tie: dx 3, dy -3 gives DIR_RIGHT, dx 2, dy -5 gives DIR_UP, and 0, 0 gives
     * DIR_DOWN.
     */
    private static int facing(int dx, int dy) {
        if (dx != 0 && Math.abs(dx) >= Math.abs(dy)) {
            return dx < 0 ? StageScene.DIR_LEFT : StageScene.DIR_RIGHT;
        }
        return dy < 0 ? StageScene.DIR_UP : StageScene.DIR_DOWN;
    }

    /**
     * The attribute cell at map pixel (px, py): -1 without an attribute layer or off the map.
     */
    private int cellAt(int px, int py) {
        TileMap map = owner == null ? null : owner.mapRenderer;
        // Negative coordinates are rejected before dividing because Java division truncates toward
        // zero, so px -5 would otherwise land in column 0.
        if (map == null || map.attributeLayer == null || map.cellW <= 0 || map.cellH <= 0 || px < 0 || py < 0) {
            return -1;
        }
        int col = px / map.cellW;
        int row = py / map.cellH;
        if (col >= map.cols || row >= map.rows) {
            return -1;
        }
        // Row-major lookup: with 20 columns, column 3 of row 2 is index 43.
        return map.attributeLayer.cells[row * map.cols + col];
    }

    private boolean isWall(int px, int py) {
        int v = cellAt(px, py);
        // A wall is a positive cell with bit 0 set, and the higher bits form the area type; 5 is a
        // wall in area 2, and -1 off the map is never a wall.
        return v > 0 && (v & 1) != 0;
    }

    /**
     * Inside the map and, when walking, on no wall and in no solid sprite's box. A box the hero
     * already stands in does not hold it, so it can always walk out.
     */
    private boolean canStand(int px, int py) {
        // Map bounds apply even while flying, so off-map points are never reachable.
        if (px < 0 || py < 0 || px >= owner.mapPixelW || py >= owner.mapPixelH) {
            return false;
        }
        if (travelMode != 0) {
            return true;
        }
        if (isWall(px, py)) {
            return false;
        }
        for (int i = 0; i < owner.spriteCount; i++) {
            RoleSprite s = owner.sprites[i];
            // Every active solid sprite counts, whatever its visibility or layer.
            if (s != this && s.active && (s.typeFlags & TYPE_SOLID) != 0) {
                int sl = s.x + s.collisionBox[0];
                int st = s.y + s.collisionBox[1];
                int sr = s.x + s.collisionBox[2];
                int sb = s.y + s.collisionBox[3];
                if (GameUtil.inRect(px, py, sl, st, sr, sb) && !GameUtil.inRect(x, y, sl, st, sr, sb)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Hands the hero's cell to the scripts (system variables 1..3) and sets areaType.
     */
    private void publishCell() {
        TileMap map = owner.mapRenderer;
        int v = cellAt(x, y);
        // varTile gets -1 off the map, while varRow and varCol keep their last values when the map
        // has no cell size.
        owner.varTile = v;
        if (map != null && map.cellW > 0 && map.cellH > 0) {
            owner.varRow = y / map.cellH;
            owner.varCol = x / map.cellW;
        }
        // Non-positive cells give area 0; cell 5 gives 5 >> 1 = 2, which blocks flying in
        // toggleFlight().
        areaType = v > 0 ? v >> 1 : 0;
    }

    /**
     * Redraws tile layer tileLayer (type 2) over the sprite's area, for layers above its own.
     */
    public void drawTileAbove(int tileLayer, Graphics g) {
        drawLayerOver(tileLayer, g);
    }

    /**
     * Redraws image layer tileLayer (type 0) over the sprite's area, masking it.
     */
    public void drawTileMask(int tileLayer, Graphics g) {
        drawLayerOver(tileLayer, g);
    }

    private void drawLayerOver(int tileLayer, Graphics g) {
        TileMap map = owner.mapRenderer;
        // Screen rectangle of the flipped frame bounds around the foot point; only that part of
        // the layer is redrawn.
        int left = x - owner.camX + getLeft();
        int top = y - owner.camY + getTop();
        g.setClip(left, top, getRight() - getLeft(), getBottom() - getTop());
        // The whole layer is drawn at the map's scroll, and the clip limits it to the sprite's
        // rectangle.
        map.tiles[tileLayer].draw(g, map.scrollX, map.scrollY);
        // The clip is reset to a fixed 360 by 360 area, not to whatever clip was set before.
        g.setClip(0, 0, 360, 360);
    }
}
