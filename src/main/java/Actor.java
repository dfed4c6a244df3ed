import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Base of every actor on the stage.
 *
 * Positions are world units with the feet at posX/posY; velocities and accelerations are 8.8
 * fixed point per frame (1024 = 4 units). Holds the action's frame sequence, the probes against
 * the tile map, the idle route and the checkpoint state. Plain Actors (platforms and other props
 * placed by the stage data) stand still.
 */
public class Actor {

    // === SHARED STATE ===
    public static Unit player; // the player
    public static Actor[] actors; // every stage actor by its index in the stage data
    public static Vector actorList = new Vector(); // the actors the game runs each frame
    public static final int[] hitBoxTemplate = {-8, -30, 8, 0}; // the standing box
    public static int[] saved = new int[1024]; // checkpoint buffer
    public static int savedCount; // next entry of saved
    public static int cameraYFixed; // camera y << 8
    public static Vector links = new Vector(); // attack traces: x1, y1, x2, y2, frames left

    // === FIELDS ===
    public int posX; // feet
    public int posY;
    public int posXFixed; // posX << 8 with the fraction stepPhysics keeps
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public boolean useGravity;
    public boolean facingLeft;
    public boolean flipY;
    public int[] hitBox; // back, top, front, bottom relative to the feet, facing right
    public int kind;
    public int state;
    public int mode;
    public int homeState;
    public int action; // the sequence of animation being played
    public boolean actionDone; // the action's sequence has played out
    public int actionFrame; // frame index within the action
    public int animTicks; // frames until the next step
    public Animation animation;
    public int flags; // bit 1: not collidable
    public int baseFlags;
    public short[] slotIds = new short[7]; // [0] route or -1, [1] [6] actors, [3] look period, [4] start state
    public int route; // given to setRoute
    public int pathStep; // waypoint of the route
    public int actionCode; // the waypoint's code, argument, wait and target actor
    public int arg;
    public int timer;
    public int targetIndex;
    public boolean queued; // the waypoint's code is under way
    public short goalX;
    public short goalY;
    public int lastX; // home position without a route
    public int lastY;
    public int pace;
    public int counter;
    public int resumeState; // state and facing after the walk back
    public boolean resumeFacing;
    public int lockTime; // -1 when not locked
    public int layer; // paint order
    public int deathStage;
    public int hitKind;

    // =========================================================================
    // LIFECYCLE
    // =========================================================================

    /**
     * Sets the actor up on stage load.
     */
    public void enter() {
        flags = baseFlags;
        if (hitBox == null) {
            hitBox = new int[4];
            System.arraycopy(hitBoxTemplate, 0, hitBox, 0, 4);
        }
        animation = Animation.all[kind];
        useGravity = true;
        lockTime = -1;
        placeAt(posX, posY);
        lastX = posX;
        lastY = posY;
        resumeState = slotIds[4];
        resumeFacing = facingLeft;
        if (slotIds[0] != -1) {
            setRoute(route);
        }
    }

    /**
     * Plain actors stand still.
     */
    public void update() {
    }

    public void setState(int newState) {
        state = newState;
    }

    /**
     * Starts the action's frame sequence; the action already playing goes on.
     */
    public void setAction(int a) {
        if (a == action) {
            return;
        }
        action = a;
        actionFrame = 0;
        actionDone = false;
        animTicks = 2;
    }

    public void handleEvent(int kind, int x, int y, int arg) {
    }

    public void onHit(Actor attacker, int attackType, int damage) {
    }

    public void dispatchAction() {
    }

    public boolean isAlive() {
        return true;
    }

    /**
     * Only the player blocks.
     */
    public boolean isBlocking() {
        return false;
    }

    /**
     * @return false while the lock holds the actor
     */
    public boolean canAct() {
        return lockTime < 0 || Game.lockFrame < 0;
    }

    public void activate() {
        if (!actorList.contains(this)) {
            actorList.addElement(this);
        }
    }

    /**
     * While locked the actor stands frozen and its lock runs out.
     */
    public void updateLocked() {
        velX = 0;
        velY = 0;
        lockTime--;
    }

    // =========================================================================
    // MOVEMENT
    // =========================================================================

    public void placeAt(int x, int y) {
        posX = x;
        posY = y;
        posXFixed = x << 8;
    }

    /**
     * Stands the actor on the first floor at or below its feet.
     */
    public void snapToFloor() {
        posY = Game.tileAtFloor(posX, posY) * 20 - 1;
    }

    /**
     * Keeps the actor inside the stage.
     */
    public void clampPosition() {
        placeAt(Math.max(0, Math.min(posX, Game.mapWidth * 20 - 1)),
                Math.max(0, Math.min(posY, Game.mapHeight * 20 - 1)));
    }

    /**
     * Moves by the velocity, stopped by solid tiles, lands on floors, and steps the action's
     * frame sequence.
     */
    public void stepPhysics() {
        velX += accelX;
        velY += accelY;
        if (useGravity) {
            velY += 128;
        }
        if (velX != 0) {
            int x = ((posXFixed + velX) >> 8) + (velX > 0 ? right() : left()) - posX;
            if ((Game.tileAt(x, posY + hitBox[1]) & 0xffffff80) != 0
                    || (Game.tileAt(x, posY + hitBox[3]) & 0xffffff80) != 0) {
                velX = 0;
            } else {
                posXFixed += velX;
                posX = posXFixed >> 8;
            }
        }
        int y = posY + (velY >> 8);
        if (velY > 0) {
            // the feet stop above the first floor row they would reach
            for (int row = (posY + 20) / 20; row <= (y + 1) / 20; row++) {
                if (Game.isFloor(Game.tileAt(posX, row * 20))) {
                    y = row * 20 - 1;
                    velY = 0;
                    break;
                }
            }
        } else if (velY < 0 && (Game.tileAt(posX, y + hitBox[1]) & 0xffffff80) != 0) {
            y = posY;
            velY = 0;
        }
        posY = y;
        if (--animTicks <= 0) {
            animTicks = 2;
            if (actionFrame < animation.frameCount(action) - 1) {
                actionFrame++;
            } else {
                actionDone = true;
            }
        }
    }

    /**
     * Faces left; a turn keeps the hit box where it was, so posX shifts by its asymmetry.
     */
    public void turnLeft() {
        if (!facingLeft) {
            facingLeft = true;
            placeAt(posX + hitBox[0] + hitBox[2], posY);
        }
    }

    public void turnRight() {
        if (facingLeft) {
            facingLeft = false;
            placeAt(posX - hitBox[0] - hitBox[2], posY);
        }
    }

    // =========================================================================
    // PROBES
    // =========================================================================

    public int mirrorX(int dx) {
        return facingLeft ? -dx : dx;
    }

    /**
     * @return the tile at an offset from the feet, ahead when dx is positive
     */
    public int tileAt(int dx, int dy) {
        return Game.tileAt(posX + mirrorX(dx), posY + dy);
    }

    private int left() {
        return posX + Math.min(mirrorX(hitBox[0]), mirrorX(hitBox[2]));
    }

    private int right() {
        return posX + Math.max(mirrorX(hitBox[0]), mirrorX(hitBox[2]));
    }

    public void setCollidable(boolean collidable) {
        flags = collidable ? flags & ~1 : flags | 1;
    }

    public boolean isWithin(int x, int y, int r) {
        return Game.distance(x - posX, y - posY) <= r;
    }

    /**
     * @return true near the 240 x 320 view of the camera, with a margin of 60
     */
    public boolean isNear(int camX, int camY) {
        return posX > camX - 60 && posX < camX + 300 && posY > camY - 60 && posY < camY + 380;
    }

    public boolean inView(int camX, int camY) {
        return posX >= camX && posX <= camX + 240 && posY >= camY && posY <= camY + 320;
    }

    /**
     * @return true when the hit boxes overlap and the other is collidable
     */
    public boolean isInRange(Actor other) {
        return (other.flags & 1) == 0 && left() <= other.right() && other.left() <= right()
                && posY + hitBox[1] <= other.posY + other.hitBox[3]
                && other.posY + other.hitBox[1] <= posY + hitBox[3];
    }

    public boolean isFacing(Actor other) {
        return facingLeft ? other.posX < posX : other.posX > posX;
    }

    /**
     * Walks the line over the tile map.
     *
     * @return the first tile v with (v & mask) != 0, else 0
     */
    public static int sweepHit(int x1, int y1, int x2, int y2, int mask) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 4 + 1;
        for (int i = 0; i <= steps; i++) {
            int v = Game.tileAt(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
            if ((v & mask) != 0) {
                return v;
            }
        }
        return 0;
    }

    // =========================================================================
    // ACTORS TOGETHER
    // =========================================================================

    /**
     * The holder grabs the unit, which stays with it while held.
     */
    public static void attach(Actor holder, Unit held) {
        held.owner = holder;
    }

    /**
     * Shows a line for some frames: the trace of a ranged attack.
     */
    public static void linkTo(int x1, int y1, int x2, int y2, int frames) {
        links.addElement(new int[] {x1, y1, x2, y2, frames});
    }

    public void playSound(int sound) {
        try {
            Manager.playTone(60 + sound, 80, 60);
        } catch (MediaException e) {
            // the phone has no tone: play on in silence
        }
    }

    // =========================================================================
    // ROUTE
    // =========================================================================

    /**
     * Takes route n of the stage and heads for its waypoint pathStep.
     */
    public void setRoute(int n) {
        route = n;
        int[] waypoint = Game.routes[n][pathStep];
        goalX = (short) waypoint[0];
        goalY = (short) waypoint[1];
    }

    /**
     * Idle mode: walks the route. A reached waypoint hands its code, argument, wait and target to
     * dispatchAction, and the route goes on to the next one; once a code has brought the actor
     * back to state 0, it walks on.
     */
    public void rest() {
        if (slotIds[0] == -1) {
            return;
        }
        if (state == 0 && queued) {
            queued = false;
            setState(1);
        }
        if (state != 1) {
            return;
        }
        velX = goalX > posX ? Math.abs(velX) : -Math.abs(velX);
        facingLeft = velX < 0;
        if (!isWithin(goalX, goalY, 4)) {
            return;
        }
        int[][] waypoints = Game.routes[route];
        int[] waypoint = waypoints[pathStep];
        actionCode = waypoint[2];
        arg = waypoint[3];
        timer = waypoint[4];
        targetIndex = waypoint[5];
        queued = true;
        dispatchAction();
        pathStep = (pathStep + 1) % waypoints.length;
        setRoute(route);
    }

    // =========================================================================
    // DRAWING
    // =========================================================================

    /**
     * Draws the current frame of the action.
     */
    public void paint(Graphics g, int xOff, int yOff) {
        drawSprite(g, posX - xOff, posY - yOff, facingLeft, flipY, animation.frameAt(action, actionFrame), 0);
    }

    public void drawSprite(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int n) {
        animation.draw(g, x, y, flipX, flipY, frame, n, false);
    }

    // =========================================================================
    // SAVE/STATE SERIALIZATION
    // =========================================================================

    /**
     * Writes the action first, then what restores the actor.
     */
    public void saveState() {
        saved[savedCount++] = action;
        saved[savedCount++] = posX;
        saved[savedCount++] = posY;
        saved[savedCount++] = facingLeft ? 1 : 0;
        saved[savedCount++] = mode;
        saved[savedCount++] = flags;
        saved[savedCount++] = velX;
    }

    /**
     * Reads what saveState wrote, in the same order. An actor saved down comes back lying.
     */
    public void restoreState() {
        setAction(saved[savedCount++]);
        placeAt(saved[savedCount++], saved[savedCount++]);
        facingLeft = saved[savedCount++] != 0;
        mode = saved[savedCount++];
        flags = saved[savedCount++];
        velX = saved[savedCount++];
        velY = 0;
        timer = 0;
        if (!isAlive()) {
            state = 70;
        }
    }
}
