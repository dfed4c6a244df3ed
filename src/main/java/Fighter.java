/*
 * Runs the per-frame brain of an enemy fighter. update first checks the alarm and whether the
 * player can be targeted, then hands off by mode: updateTimers for mode 0, updateBehavior for mode
 * 1, updateTactics for mode 2. It steps physics only while timer is 0. onHit lowers health; at
 * zero or below it picks a reaction action and puts the fighter in mode 0, state 70, where
 * handleState moves the knocked-down action chain on each time an action finishes. setState resets
 * counter and does nothing while in state 70, so only direct writes to state (in handleState and
 * restoreState) leave it. handleEvent feeds outside events into the same transitions, and
 * saveState/restoreState store health ahead of the base-class data.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Enemy fighter actor.
 *
 * Extends Actor with an AI state machine driven by a mode:
 * - Mode 0: idle, patrol and the knocked-down sequence
 * - Mode 1: alert, looks around or walks to a goal position
 * - Mode 2: combat, chases and attacks the player
 */
public final class Fighter extends Actor {

    // === CONSTANTS ===
    public static Fighter[] slots = new Fighter[3]; // first fighters that start in state 3

    // Difficulty-scaled parameters (indexed by Game.level)
    public static final int[] alarmReaches = {80, 100, 200, 200}; // reach for a blocking target during the alarm
    /**
     * updateBehavior reads this in state 220; at level 2 the alarm is requested on the 9th frame
     * of the charge, because the check is counter > 8.
     */
    public static final int[] chargeTimes = {15, 12, 8, 4}; // frames in state 220 before the alarm is raised
    /**
     * updateTactics passes this value as the damage argument to target.onHit when an attack lands
     * on its last frame.
     */
    public static final int[] hitStrengths = {Unit.unitSize / 4, Unit.unitSize / 2, Unit.unitSize, Unit.unitSize}; // strength passed with each hit
    /**
     * handleState checks this with > 0 while the body lies in action 69, so the -1 at levels 0 and
     * 1 keeps it down. At level 3 it gets up on the 81st call, once counter exceeds 80.
     */
    public static final int[] timeouts = {-1, -1, 150, 80}; // frames lying down before getting up (-1 = never)

    // === FIELDS ===
    public int reach; // used when checking the target
    /**
     * onHit subtracts 100, or 50 for the weaker low hit while alert, so a full-health fighter
     * falls to one full hit or to two weaker ones; zero already counts as down in isAlive.
     */
    public int health; // current health points (100 max)
    /**
     * Advanced on each paint while action 66 runs and wrapped to the frame count of sequence 0 of
     * Animation.all[8]; reset to 0 in any other action.
     */
    public int frameIndex = 0; // animation frame for special overlays
    /**
     * Rewritten each frame by updateTarget to either the player or null, except in states 70, 8
     * and 180, where update skips the check and the old value stays.
     */
    public Unit target; // current combat target reference

    // =========================================================================
    // LIFECYCLE
    // =========================================================================

    /**
     * Initializes actor state on stage load.
     * Handles slot registration and layer assignment based on stage.
     */
    public final void enter() {
        // Only outside player mode is the fighter snapped to the floor, both before and after the
        // base enter; in player mode the base enter runs alone.
        if (Game.isPlayer) {
            super.enter();
        } else {
            snapToFloor();
            super.enter();
            snapToFloor();
        }

        // The starting state comes from slotIds[4], and homeState keeps it so that resetState and
        // restoreState can return to it later.
        setState(slotIds[4]);
        homeState = state;
        health = 100;
        // 310 matches the reach that canTarget assigns to a non-blocking target outside player
        // mode.
        reach = 310;
        // A fighter starting in state 3 takes the first free entry of slots. Once all three
        // entries are filled, later ones are not recorded, and nothing here ever clears an entry.
        if (state == 3) {
            for (int i = 0; i < 3; i++) {
                if (slots[i] == null) {
                    slots[i] = this;
                    break;
                }
            }
        }
        // Player mode takes precedence over the stage checks; stages other than 3, 4 and 5 keep
        // whatever layer the base class left.
        if (Game.isPlayer) {
            layer = 1;
        } else if (Game.stage == 3) {
            layer = 2;
        } else if (Game.stage == 4) {
            layer = 3;
        } else if (Game.stage == 5) {
            layer = 1;
        }
    }

    /**
     * Turns the fighter depending on which side of its hit box touches a wall.
     */
    private void turnFromWall() {
        // Probes at mid-height, where (hitBox[3] + hitBox[1]) >> 1 gives -20 for -40 and 0, and a
        // tile counts as solid when any bit above the low seven is set. If the hitBox[0] edge is
        // solid, a fighter not facing left calls turnLeft and one facing left calls turnRight. If
        // only the hitBox[2] edge is solid, facing left calls turnLeft and facing right calls
        // turnRight. If neither edge is solid, facing stays as it is.
        if ((tileAt(hitBox[0], hitBox[3] + hitBox[1] >> 1) & 0xffffff80) != 0) {
            if (!facingLeft) {
                turnLeft();
                return;
            }
        } else {
            if ((tileAt(hitBox[2], hitBox[3] + hitBox[1] >> 1) & 0xffffff80) == 0) {
                return;
            }
            if (facingLeft) {
                turnLeft();
                return;
            }
        }
        turnRight();
    }

    // =========================================================================
    // MAIN UPDATE LOOP
    // =========================================================================

    /**
     * Updates enemy AI state machine and physics every frame.
     *
     * Handles the locked state, target acquisition, mode switching
     * and dispatches to the behavior of the current mode.
     */
    public final void update() {
        // A lock is active when both lockTime and Game.lockFrame are non-negative; update then
        // skips AI and physics, and handleEvent and paint test the same pair.
        if (lockTime >= 0 && Game.lockFrame >= 0) {
            updateLocked();
            return;
        }

        // Holds a fallen fighter found this frame; it is passed to updateBehavior so that mode-1
        // states 81 and 83 can walk toward it or give up on it.
        Actor alertTarget = null;

        // === STATE TRANSITION LOGIC ===
        if (state != 70) { // not knocked down
            // State 180 returns before both mode dispatch and physics, so the fighter is frozen
            // until a setMode/setState from outside moves it on; canAct also reports false here.
            if (state == 180) {
                return;
            }

            // === ALARM: switch to combat ===
            if (state != 70 && state != 230 && (mode == 0 || state != 11)
                    && state != 81 && state != 82 && state != 83 && Game.alarm) {
                // The alarm branch excludes states 230 and 81 to 83, and state 11 outside mode 0.
                // When it fires, the goal is pinned to the current position so a later resetState
                // walks back to here.
                goalX = (short) posX;
                goalY = (short) posY;
                if (mode != 2) {
                    setMode(2);
                }
                // States 90 and 100 form the attack loop of mode 2, so they are left running; any
                // other state restarts at 90, which clears velocity and timer.
                if (state != 90 && state != 100) {
                    setState(90);
                }
            }

            // === TARGET DETECTION ===
            if (state != 70 && state != 8) {
                // The detection block runs while a fighter is knocked down only if state is not
                // 70, and it is also skipped in state 8, leaving target stale there.
                updateTarget();
                if (target != null) {
                    // A blocking target seen in mode 0 starts the mode-1 charge in state 220. A
                    // non-blocking target seen in mode 0 or 1 goes to mode 2, state 40, which
                    // requests the alarm. In mode 2 only the goal is updated.
                    if (target.isBlocking()) {
                        if (mode == 0) {
                            setMode(1);
                            setState(220);
                        }
                    } else if (mode < 2) {
                        setMode(2);
                        setState(40);
                    }
                    goalX = (short) target.posX;
                    goalY = (short) target.posY;
                }
                // no target: look for a fallen fighter nearby
                else {
                    // The search for a fallen fighter runs only when no player target was found
                    // and this fighter is near the camera.
                    if (isNear(Game.cameraX, Game.cameraY)) {
                        alertTarget = findTarget();
                        if (alertTarget != null) {
                            // In modes 1 and 2 the found fighter is still passed to
                            // updateBehavior, but mode and state only change here in mode 0 or
                            // while the alarm is on.
                            if (mode == 0 || Game.alarm) {
                                // Flag 0x400000 is set in state 81 once an alarm took effect. Later
                                // sightings then go straight to state 83 with the fighter stopped,
                                // unless the alarm is on.
                                if ((flags & 0x400000) != 0 && !Game.alarm) {
                                    setMode(1);
                                    setState(83);
                                    velY = 0;
                                    velX = 0;
                                    timer = 0;
                                } else {
                                    setMode(1);
                                    setState(81);
                                }
                                // Both state 81 and state 83 walk toward this goal.
                                goalX = (short) alertTarget.posX;
                                goalY = (short) alertTarget.posY;
                            }
                        }
                    }
                }
            }
        }

        // === MODE-SPECIFIC BEHAVIOR ===
        switch (mode) {
            case 0:
                updateTimers();
                // updateTimers can leave mode 0 itself, for example when handleState's action-74
                // branch calls setMode(1), so rest runs only if mode is still 0 and the fighter is
                // not down.
                if (state != 70 && mode == 0) {
                    rest();
                }
                break;
            case 1:
                updateBehavior(alertTarget);
                break;
            case 2:
                // In state 90 facing is left to updateTactics, which turns toward the view centre
                // when off screen and toward the player otherwise.
                if (state != 90) {
                    faceTarget(Actor.player);
                }
                updateTactics();
                break;
            default:
                break;
        }
        // Physics steps only while timer is 0. State 130 counts timer down, and states 81 and 90,
        // onHit and resetState set it to 0.
        if (timer == 0) {
            stepPhysics();
        }
    }

    /**
     * Advances the knocked-down sequence (state 70) once the current action has finished.
     */
    private void handleState() {
        // Player mode has a short chain: a finished action 23 becomes 25, a finished 22 becomes 3
        // with velocity cleared, and any other finished action becomes 3.
        if (Game.isPlayer) {
            if (actionDone) {
                if (action == 23) {
                    setAction(25);
                } else if (action == 22) {
                    setAction(3);
                    velY = 0;
                    velX = 0;
                } else {
                    setAction(3);
                }
                // After setAction has stored 3 or 25, the fighter becomes collidable again;
                // returning here skips the rest of the method.
                if (action == 3 || action == 25) {
                    setCollidable(true);
                    return;
                }
            }
        } else {
            // Set by the action-33 landing and by the thrown branch of action 61. After the switch
            // it activates each kind-9 actor in range that sits in state 0.
            boolean wakeNearby = false;
            // Every case runs only on a frame where the current action reports done, so chains
            // such as 32, 33, 34 move one step per finished action.
            if (actionDone) {
                switch (action) {
                    case 13:
                        setAction(35);
                        break;
                    case 15:
                        // Action 15 restarts itself, so the fighter stays in it until an event or
                        // a hit changes the action; handleEvent still accepts events in state 70
                        // while action 15 runs.
                        setAction(15);
                        break;
                    case 16:
                        // Flag 0x40 makes paint return before drawing, so a finished action 16
                        // hides the fighter.
                        flags |= 0x40;
                        break;
                    case 17:
                        setAction(8);
                        velX = 0;
                        break;
                    case 18:
                        // A fighter whose homeState is not 22 and whose hitKind is not 2 settles
                        // straight into action 69 with deathStage 2. Otherwise it goes to action
                        // 48, which the collidable block below handles.
                        if (homeState != 22 && hitKind != 2) {
                            setAction(69);
                            turnFromWall();
                            deathStage = 2;
                            Game.saveDirty = true;
                            break;
                        }
                        setAction(48);
                        break;
                    case 26: {
                        // With slotIds[6] set, action 26 stops once the fighter is in range of
                        // that actor and hits it with type 16 and strength 100. Without it, the
                        // fighter stops when the tile 2 units past hitBox[0] at foot level is
                        // solid.
                        short slot = slotIds[6];
                        boolean stopped;
                        if (slot != -1) {
                            stopped = isInRange(Actor.actors[slot]);
                            if (stopped) {
                                Actor.actors[slot].onHit(this, 16, 100);
                                setAction(35);
                            }
                        } else {
                            stopped = (tileAt(hitBox[0] - 2, hitBox[3]) & 0xffffff80) != 0;
                            if (stopped) {
                                setAction(27);
                            }
                        }
                        if (stopped) {
                            velY = 0;
                            velX = 0;
                            snapToFloor();
                        }
                        break;
                    }
                    case 27:
                        setAction(37);
                        // Actions 27, 33 (on landing) and 43 each lower the meter by 5 as they
                        // finish.
                        Game.adjustMeter(-5);
                        break;
                    case 32:
                        setAction(33);
                        useGravity = false;
                        // posXFixed holds posX shifted left by 8, so both are set together; a
                        // goalX of 120 gives 30720.
                        posX = goalX;
                        posXFixed = posX << 8;
                        break;
                    case 33:
                        // Falls start only from rest: 4096 is 16 in the same shifted-by-8 scale,
                        // and acceleration is cleared so the speed stays fixed.
                        if (velY == 0) {
                            velX = 0;
                            velY = 4096;
                            accelX = 0;
                            accelY = 0;
                        }
                        // Landing is detected at mid-width, 2 units below the foot; the body is
                        // then moved 20 units down and snapped to the floor before settling in
                        // action 34.
                        if ((tileAt(hitBox[2] + hitBox[0] >> 1, hitBox[3] + 2) & 0xffffff80) != 0) {
                            setAction(34);
                            useGravity = true;
                            wakeNearby = true;
                            placeAt(posX, posY + 20);
                            snapToFloor();
                            Game.adjustMeter(-5);
                            accelY = 0;
                            accelX = 0;
                            velY = 0;
                            velX = 0;
                        }
                        break;
                    case 39:
                        // Same settling as the lying path of action 18, but horizontal speed is
                        // cleared first.
                        setAction(69);
                        velX = 0;
                        turnFromWall();
                        deathStage = 2;
                        Game.saveDirty = true;
                        break;
                    case 43:
                        setAction(46);
                        Game.adjustMeter(-5);
                        break;
                    case 54:
                        setAction(56);
                        turnLeft();
                        break;
                    case 55:
                        setAction(37);
                        break;
                    case 56:
                        // Action 56 pushes at 12 << 8 = 3072 against the facing, so a fighter
                        // facing left gets +3072. It keeps going while both the foot tile and the
                        // head tile 8 units past hitBox[0] are open.
                        velX = facingLeft ? 12 : -12;
                        velX <<= 8;
                        velY = 0;
                        if ((tileAt(hitBox[0] - 8, hitBox[3]) & 0xffffff80) == 0
                                && (tileAt(hitBox[0] - 8, hitBox[1]) & 0xffffff80) == 0) {
                            break;
                        }
                        setAction(37);
                        // With negative velX and an open foot tile at hitBox[0], the fighter is
                        // shifted 20 units left and turned before it stops in action 55.
                        if (velX < 0 && (tileAt(hitBox[0], hitBox[3]) & 0xffffff80) == 0) {
                            posX -= 20;
                            turnLeft();
                        }
                        velX = 0;
                        setAction(55);
                        break;
                    case 59:
                        setAction(15);
                        break;
                    case 60:
                        // counter is shared by actions 60, 68 and 69 inside state 70. setState
                        // resets it on entry to 70, and action 68 resets it when it hands over.
                        // Here the post-increment lets three finished loops pass (counter 0, 1,
                        // 2), and the fourth moves on even over open ground.
                        if ((tileAt(hitBox[0] - 2, hitBox[3] + 2) & 0xffffff80) == 0
                                && (tileAt(hitBox[2] + 2, hitBox[3] + 2) & 0xffffff80) == 0
                                && counter++ <= 2) {
                            break;
                        }
                        velY = 0;
                        velX = 0;
                        accelY = 0;
                        accelX = 0;
                        setAction(61);
                        break;
                    case 61: {
                        // hitKind is stored by onHit for attack types 28, 30 and 40, and type 32
                        // stores 2.
                        boolean thrown = hitKind == 28 || hitKind == 40;
                        if (thrown) {
                            setAction(68);
                            turnFromWall();
                            velY = 0;
                            velX = 0;
                            wakeNearby = true;
                        } else {
                            velX = 0;
                            facingLeft = !facingLeft;
                            setAction(8);
                        }
                        // Both probes sit 18 units below the foot; the ahead probe is 8 units
                        // toward the throw for a thrown body and 8 units the other way otherwise.
                        int tileAhead = tileAt((hitBox[0] + hitBox[2] >> 1) + (thrown ? 8 : -8), hitBox[3] + 20 - 2);
                        int tileBelow = tileAt(hitBox[0] + hitBox[2] >> 1, hitBox[3] + 20 - 2);
                        boolean onPlatform = false;
                        // Standing in range of any kind-6 actor counts as support and prevents the
                        // fall off the ledge.
                        for (int i = 0; i < Actor.actorList.size(); i++) {
                            Actor other = (Actor) Actor.actorList.elementAt(i);
                            if (other.kind == 6 && isInRange(other)) {
                                onPlatform = true;
                                break;
                            }
                        }
                        // falls off the ledge
                        if (!onPlatform && tileAhead != 2 && (tileAhead & 0xffffff80) == 0) {
                            // The body falls only when the ahead tile is neither 2 nor solid. If
                            // the tile under the middle is solid, it is first nudged 8 units, with
                            // the direction set by facingLeft XOR thrown.
                            setAction(64);
                            if ((tileBelow & 0xffffff80) != 0) {
                                placeAt(posX + (facingLeft ^ thrown ? 8 : -8), posY);
                            }
                            turnFromWall();
                            // After turnFromWall, the body moves 8 units along its facing so that
                            // the fall starts past the edge.
                            placeAt(facingLeft ? posX - 8 : posX + 8, posY);
                        }
                        break;
                    }
                    case 63:
                        setAction(64);
                        break;
                    case 64:
                        if (velY == 0) {
                            velX = 0;
                            // Same fixed fall as action 33: 4096 downward with acceleration
                            // cleared, applied only from rest.
                            velY = 4096;
                            accelX = 0;
                            accelY = 0;
                        }
                        for (int i = 0; i < Actor.actorList.size(); i++) {
                            Actor other = (Actor) Actor.actorList.elementAt(i);
                            // Kind 33 is the kind findTarget casts to Fighter, so a falling body
                            // hits each fighter below with type 1, which onHit maps to reaction
                            // 18.
                            if (other.kind == 33 && isInRange(other)) {
                                other.onHit(this, 1, 100);
                            }
                        }
                        // The fall continues until either foot corner, 1 unit below the hit box,
                        // is solid.
                        if ((tileAt(hitBox[2], hitBox[3] + 1) & 0xffffff80) == 0
                                && (tileAt(hitBox[0], hitBox[3] + 1) & 0xffffff80) == 0) {
                            break;
                        }
                        setAction(34);
                        setCollidable(false);
                        snapToFloor();
                        accelY = 0;
                        accelX = 0;
                        velY = 0;
                        velX = 0;
                        break;
                    case 66:
                        setAction(61);
                        // 4 << 8 = 1024; a hitKind-40 body slides against its facing, and any
                        // other slides away from the player.
                        if (hitKind == 40) {
                            velX = facingLeft ? 4 : -4;
                        } else {
                            velX = posX < Actor.player.posX ? -4 : 4;
                        }
                        velX <<= 8;
                        break;
                    case 68:
                        // Played out, action 68 holds 20 calls before the body settles into action
                        // 69.
                        if (++counter > 20) {
                            setAction(69);
                            counter = 0;
                            deathStage = 2;
                            Game.saveDirty = true;
                        }
                        break;
                    case 69:
                        // Flag 0x2000000 keeps the body down for good; otherwise it rises with
                        // action 74 and deathStage 3 once counter passes the level timeout.
                        if ((flags & 0x2000000) == 0 && timeouts[Game.level] > 0 && ++counter > timeouts[Game.level]) {
                            setAction(74);
                            deathStage = 3;
                            Game.saveDirty = true;
                        }
                        break;
                    case 74:
                        // back on its feet
                        health = 100;
                        // setState returns at once while state is 70, so state is written directly
                        // first to let setState(240) run.
                        state = 0;
                        setMode(1);
                        setState(240);
                        break;
                    default:
                        if (action != 15) {
                            setAction(8);
                        }
                        break;
                }
                if (wakeNearby) {
                    // Walks the full Actor.actors array, not actorList as the platform and fall
                    // checks do.
                    for (int i = 0; i < Actor.actors.length; i++) {
                        Actor other = Actor.actors[i];
                        if (other.kind == 9 && isInRange(other) && other.state == 0) {
                            other.setState(1);
                            other.activate();
                        }
                    }
                }
                // Reaching any of these actions ends the sequence: the body becomes collidable,
                // deathStage becomes 2 and a save is flagged. For homeState 22 the player also
                // gets event 48 with arg 10.
                if (action == 8 || action == 16 || action == 47 || action == 34 || action == 28 || action == 46
                        || action == 35 || action == 8 || action == 48 || action == 37 || action == 49 || action == 67) {
                    setCollidable(true);
                    deathStage = 2;
                    Game.saveDirty = true;
                    if (action != 37) {
                        turnFromWall();
                    }
                    if (homeState == 22) {
                        Actor.player.handleEvent(48, posX, posY, 10);
                    }
                }
            }
        }
    }

    // =========================================================================
    // TACTICS / COMBAT LOGIC
    // =========================================================================

    /**
     * Updates the combat mode (mode 2).
     * Handles movement, attack routing, and combat tactics.
     */
    private void updateTactics() {
        switch (state) {
            case 40:
                // Each frame in state 40 only requests the alarm; once Game.alarm reads true, the
                // alarm branch in update moves the fighter on to state 90.
                Game.raiseAlarm();
                return;

            case 90: // main attack routine
                // off screen: run back into view
                if (!Game.isPlayer && !inView(Game.cameraX, Game.cameraY)) {
                    // Off screen, the fighter turns toward the middle of the 240-wide view at
                    // cameraX + 120 and runs at 1024. It stands still if blocked, and gives up
                    // once the alarm is off.
                    facingLeft = posX > Game.cameraX + 120;
                    setAction(6);
                    velX = facingLeft ? -1024 : 1024;
                    if (isBlockedAhead()) {
                        setAction(11);
                        velX = 0;
                    }
                    if (!Game.alarm) {
                        resetState();
                        return;
                    }
                    break;
                }
                // In player mode a living target raises the alarm every frame. With a clear path
                // the fighter stops and grabs; otherwise it retreats to a new spot around the
                // target.
                if (Game.isPlayer) {
                    if (target != null && target.isAlive()) {
                        Game.raiseAlarm();
                        if (isPathClear(target)) {
                            velY = 0;
                            velX = 0;
                            faceTarget(Actor.player);
                            // On counter 0 the fighter attaches to the target when the action is
                            // done. It then holds action 1 for up to 50 frames before counter
                            // returns to 0 for the next grab.
                            if (counter == 0) {
                                setAction(2);
                                if (actionDone) {
                                    Actor.attach(this, target);
                                    counter++;
                                    return;
                                }
                                break;
                            }
                            setAction(1);
                            if (++counter >= 50) {
                                counter = 0;
                                return;
                            }
                            break;
                        }
                        // Post-increment makes the fifth frame here (counter 4) call retreatFrom,
                        // so without a clear path a new spot is picked every five frames.
                        if (counter++ > 3) {
                            retreatFrom(target);
                            counter = 0;
                        }
                        // Moving with both the head and foot tiles 2 units past hitBox[2] solid
                        // also triggers a new retreat spot.
                        if (velX != 0
                                && (tileAt(hitBox[2] + 2, hitBox[1]) & 0xffffff80) != 0
                                && (tileAt(hitBox[2] + 2, hitBox[3]) & 0xffffff80) != 0) {
                            retreatFrom(target);
                            return;
                        }
                        break;
                    }
                    // With no living target in player mode, the alarm decides between waiting in
                    // state 100 and going home.
                    if (Game.alarm) {
                        setState(100);
                        return;
                    }
                    resetState();
                    return;
                }
                // Within 10 units the angle is 0, or 270 for an airborne target; otherwise it is
                // the angle of posX - target.posX, posY - target.posY.
                int approachAngle = 0;
                if (target != null) {
                    if (isWithin(target.posX, target.posY, 10)) {
                        approachAngle = 0;
                        if (target.isAirborne()) {
                            approachAngle = 270;
                        }
                    } else {
                        approachAngle = Game.angleTo(posX - target.posX, posY - target.posY);
                    }
                }
                // decide attack action based on angle
                int attackAction;
                // An angle of 90 gives attack 4, 270 gives 5, and 0 or 180 gives 3. setState(100)
                // later maps 4 to 19, 5 to 20 and anything else to 12.
                if (approachAngle > 30 && approachAngle < 150) {
                    attackAction = 4;
                } else if (approachAngle > 210 && approachAngle < 330) {
                    attackAction = 5;
                } else {
                    attackAction = 3;
                }
                int damage = hitStrengths[Game.level];
                if (target != null) {
                    Game.raiseAlarm();
                    // A target with no strength left sends the fighter to state 0 instead of
                    // attacking.
                    if (target.strength > 0) {
                        velX = 0;
                        velY = 0;
                        boolean ready = true;
                        // Without flag 0x20, and while the attack action is not running or has
                        // finished, a fighter closer than 15 moves to 25 units from the target on
                        // the side opposite its facing. moveTo returns false while it is still
                        // running, which holds back the attack for that frame.
                        if ((flags & 0x20) == 0 && (action != attackAction || actionDone)) {
                            int distance = Game.distance(posX - target.posX, posY - target.posY);
                            if (distance < 15) {
                                if (isBlockedBehind()) {
                                    facingLeft = !facingLeft;
                                }
                                ready = moveTo(facingLeft ? target.posX + 25 : target.posX - 25);
                            }
                        }
                        if (ready) {
                            faceTarget(Actor.player);
                            Actor catchTarget;
                            // A kind-51 actor in slot 6 that is in action 7 and faced by the
                            // fighter is set to action 9 with the same facing and 8 animation
                            // ticks.
                            if (slotIds[6] != -1
                                    && (catchTarget = Actor.actors[slotIds[6]]).kind == 51
                                    && isFacing(catchTarget)
                                    && catchTarget.action == 7) {
                                catchTarget.facingLeft = facingLeft;
                                catchTarget.setAction(9);
                                catchTarget.animTicks = 8;
                            }
                            // A target whose owner is a kind-33 fighter facing the same way as
                            // this one is not attacked; the fighter waits in state 100 instead.
                            if (target.owner != null
                                    && target.owner.kind == 33
                                    && target.facingLeft == facingLeft) {
                                setState(100);
                                return;
                            }
                            setAction(attackAction);
                            // linkTo is given points 10 units below each hit-box top, and only
                            // when the two are more than 20 apart.
                            if (Game.distance(posX - target.posX, posY - target.posY) > 20) {
                                Actor.linkTo(posX, posY + hitBox[1] + 10,
                                        target.posX, target.posY + target.hitBox[1] + 10, 10);
                            }
                            // hit on the last frame of the attack
                            if (actionFrame == animation.frameCount(attackAction) - 1) {
                                target.onHit(this, 5, damage);
                                setState(100);
                            }
                        }
                    } else {
                        setState(0);
                    }
                    // counter is cleared on each frame with a target, so the blocked-ahead count
                    // below and the state-100 count start fresh.
                    counter = 0;
                } else if (Game.alarm) {
                    setState(100);
                } else {
                    resetState();
                }
                // blocked while moving forward: stop
                if (velX != 0 && facingLeft == velX < 0 && isBlockedAhead()) {
                    velX = 0;
                    setAction(Game.alarm ? 11 : 0);
                    // counter only grows here on frames without a target, since the target branch
                    // above clears it.
                    counter++;
                    return;
                }
                break;

            case 100:
                // setState(100) reset counter, so the 21st frame (counter 21) moves on: back to 90
                // with a target, or to mode 1, state 230 without one.
                counter++;
                if (target != null) {
                    Game.raiseAlarm();
                }
                if (counter > 20) {
                    if (target != null) {
                        setState(90);
                        return;
                    }
                    setMode(1);
                    setState(230);
                }
                break;

            default:
                break;
        }
    }

    // =========================================================================
    // BEHAVIOR UPDATER
    // =========================================================================

    /**
     * Updates the alert mode (mode 1).
     * Looks around, walks to goal positions and switches to combat when a target appears.
     */
    private void updateBehavior(Actor alertTarget) {
        // Except in state 8, a non-null target here is blocking, because update moves a
        // non-blocking one into mode 2 before this runs.
        switch (state) {
            // Without a target: in player mode the fighter flips every 16 frames. Otherwise it
            // picks a look action from the angle to the player (19 for 30 to 150, 20 for 210 to
            // 330, else 12) and faces the player, or flips every 16 frames when more than 100
            // units apart vertically.
            case 11:
                if (target == null) {
                    if (Game.isPlayer) {
                        if (++counter > 15) {
                            facingLeft = !facingLeft;
                            counter = 0;
                        }
                    } else {
                        int angle = Game.angleTo(posX - Actor.player.posX, posY - Actor.player.posY);
                        int lookAction;
                        if (angle > 30 && angle < 150) {
                            lookAction = 19;
                        } else if (angle > 210 && angle < 330) {
                            lookAction = 20;
                        } else {
                            lookAction = 12;
                        }
                        setAction(lookAction);
                        if (Math.abs(posY - Actor.player.posY) > 100) {
                            if (++counter > 15) {
                                facingLeft = !facingLeft;
                                counter = 0;
                            }
                        } else {
                            facingLeft = Actor.player.posX < posX;
                        }
                    }
                    // Mode-1 state 11 lasts only while the alarm is on; without it the fighter
                    // returns home.
                    if (!Game.alarm) {
                        resetState();
                        return;
                    }
                    return;
                }
                setMode(2);
                setState(90);
                return;
            // Reached from events 1 and 50. The fighter flips every 10 frames and gives up on the
            // 41st frame; a blocking target starts the charge in state 220.
            case 40:
                if (target != null) {
                    setState(220);
                    return;
                }
                if (++counter % 10 == 0) {
                    facingLeft = !facingLeft;
                }
                if (counter > 40) {
                    resetState();
                }
                return;
            // Reached from event 49. For the first 20 frames (counter 0 to 19) the fighter stands
            // facing the goal with pace cleared, then walks toward it at 512.
            case 80:
                // A blocking target stops the walk and raises the alarm each frame.
                if (target != null) {
                    Game.raiseAlarm();
                    setAction(11);
                    velX = 0;
                    return;
                }
                if (counter++ < 20) {
                    setAction(11);
                    velX = 0;
                    facingLeft = goalX < posX;
                    pace = 0;
                    return;
                }
                // On arrival pace counts frames: the fighter flips at 15, 30 and 45 and returns
                // home at 45. lastX and lastY record this spot, where resetState without a route
                // walks back.
                if (isWithin(goalX, goalY, 5)) {
                    velX = 0;
                    lastX = posX;
                    lastY = posY;
                    setAction(11);
                    pace++;
                    if (pace % 15 == 0) {
                        facingLeft = !facingLeft;
                    }
                    if (pace >= 45) {
                        resetState();
                    }
                    return;
                } else {
                    setAction(51);
                    velX = goalX > posX ? 512 : -512;
                    return;
                }
            case 81:
                // Walks at 512 toward the goal until within 5 units or blocked ahead.
                boolean walking = Math.abs(goalX - posX) > 5 && !isBlockedAhead();
                if (!walking) {
                    velX = 0;
                    setAction(11);
                    // Stopped with the fallen fighter still in view, it raises the alarm. Once
                    // that fallen fighter is no longer found, it goes home.
                    if (alertTarget != null) {
                        Game.raiseAlarm();
                        // The flag is set only when the alarm actually took effect.
                        if (Game.alarm) {
                            flags |= 0x400000;
                        }
                    } else {
                        resetState();
                    }
                } else {
                    setAction(51);
                    velX = goalX > posX ? 512 : -512;
                }
                // Checked after the walk step, so a target seen this frame overrides a resetState
                // above.
                if (target != null) {
                    setMode(2);
                    setState(90);
                }
                return;
            case 83:
                if (target != null) {
                    setState(220);
                    return;
                }
                boolean blocked = true;
                if (alertTarget != null) {
                    // isBlockedAhead probes along the current facing, so facing is turned toward
                    // the fallen fighter for the check and then restored.
                    boolean originalFacing = facingLeft;
                    facingLeft = alertTarget.posX < posX;
                    blocked = isBlockedAhead();
                    facingLeft = originalFacing;
                }
                if (Math.abs(goalX - posX) > 5 && !blocked) {
                    setAction(51);
                    velX = goalX > posX ? 512 : -512;
                } else {
                    setAction(11);
                    velX = 0;
                    // Standing still, it flips every 31 frames (counter > 30).
                    if (++counter > 30) {
                        facingLeft = !facingLeft;
                        counter = 0;
                    }
                }
                // State 83 ends with resetState once the actor in slotIds[6] reports alive again.
                if (slotIds[6] == -1
                        || !Actor.actors[slotIds[6]].isAlive()) {
                    return;
                }
                resetState();
                return;
            case 220:
                if (target == null) {
                    resetState();
                    return;
                }
                faceTarget(target);
                if (!Game.isPlayer) {
                    // At level 0 the charge lasts 15 frames and the alarm is requested from the
                    // 16th on. In player mode it is requested at once.
                    if (++counter > chargeTimes[Game.level]) {
                        Game.raiseAlarm();
                        return;
                    }
                    return;
                }
                Game.raiseAlarm();
                return;
            // Walks at 256 toward the player until within 20, then looks around in state 11;
            // losing the alarm sends it home.
            case 230:
                if (target != null) {
                    setMode(2);
                    setState(90);
                    return;
                } else {
                    if (Math.abs(Actor.player.posX - posX) > 20) {
                        setAction(Game.isPlayer ? 1 : 51);
                        velX = Actor.player.posX > posX ? 256 : -256;
                        if (isBlockedAhead()) {
                            setAction(Game.isPlayer ? 13 : 11);
                            velX = 0;
                        }
                    } else {
                        setState(11);
                    }
                    if (!Game.alarm) {
                        resetState();
                    }
                    return;
                }
            // Entered after getting up. The fighter flips every 10 frames and returns home on the
            // 31st unless a target starts the charge.
            case 240:
                setAction(11);
                if (target != null) {
                    setState(220);
                    return;
                }
                if (++counter % 10 == 0) {
                    facingLeft = !facingLeft;
                }
                if (counter > 30) {
                    resetState();
                    return;
                }
                return;
            default:
                return;
        }
    }

    // =========================================================================
    // TIMER & COUNTDOWN LOGIC
    // =========================================================================

    /**
     * Updates the idle mode (mode 0): timers and countdowns of the current state.
     */
    private void updateTimers() {
        switch (state) {
            case 11:
                // toggle facing periodically
                if (++counter > slotIds[3]) {
                    facingLeft = !facingLeft;
                    counter = 0;
                }
                return;
            case 23:
                // State 23 waits for action 57 to finish and then idles in action 0, staying in
                // state 23.
                if (!actionDone || action != 57) {
                    return;
                }
                setAction(0);
                return;
            case 70:
                handleState();
                return;
            case 86:
                // walk back to the goal position
                if (isWithin(goalX, goalY, 2) || isBlockedAhead()) {
                    velY = 0;
                    velX = 0;
                    // resumeState and resumeFacing restore the pose the fighter had before it
                    // walked away.
                    setState(resumeState);
                    facingLeft = resumeFacing;
                }
                return;
            case 130:
                // dispatchAction parks in state 130 while timer is non-zero; when the countdown
                // reaches 0 it is called again and now proceeds, for example from timer 1 on the
                // next call.
                if (--timer == 0) {
                    dispatchAction();
                }
                return;
            case 170:
                // State 170 lasts 21 frames before the fighter returns home.
                if (++counter > 20) {
                    resetState();
                }
                return;
            case 210:
                // Entered through action code 2. It spawns the effect for targetIndex & 127 every
                // frame and returns to state 0 when timer runs out, clamping it at 0.
                if (targetIndex != -1) {
                    // spawn visual effect
                    Game.spawnFx(4, targetIndex & 127, posX, posY + hitBox[1], facingLeft ? 1 : 0, 0);
                }
                if (--timer <= 0) {
                    timer = 0;
                    setState(0);
                }
                break;
            default:
                break;
        }
    }

    // =========================================================================
    // ACTION DISPATCHER
    // =========================================================================

    /**
     * Starts the state given by the low byte of the action code.
     * While the timer runs, waits in state 130 instead.
     */
    public final void dispatchAction() {
        // Only the low byte selects the state; setState(130) reads the same byte to choose the
        // waiting action.
        int code = actionCode & 255;
        // Code 2 skips the wait because its own state, 210, counts the timer down.
        if (timer != 0 && code != 2) {
            setState(130);
            return;
        }
        switch (code) {
            case 0:
                setState(0);
                return;
            case 1:
            case 12:
            case 13:
            case 14:
            case 18:
                setState(1);
                return;
            case 2:
                setState(210);
                return;
            case 4:
                velY = 0;
                velX = 0;
                Actor actor;
                // Code 4 sends event 25 with arg to an actor of kind 21 in action 0 and clears
                // targetIndex; otherwise the state stays unchanged.
                if (targetIndex != -1 && (actor = Actor.actors[targetIndex]).kind == 21 && actor.action == 0) {
                    actor.handleEvent(25, posX, posY, arg);
                    targetIndex = -1;
                    return;
                }
                break;
            case 17:
                setState(11);
                return;
            case 20:
                // Code 20 clears facingLeft and then shares code 21's move to state 7.
                facingLeft = false;
                // fallthrough
            case 21:
                setState(7);
                break;
            case 23:
            case 24:
            case 25:
                // Codes 23 and 24 set the facing, and 25 keeps the current one, before all three
                // enter state 6.
                if (code == 24) {
                    facingLeft = false;
                } else if (code == 23) {
                    facingLeft = true;
                }
                setState(6);
                return;
            case 26:
                setState(12);
                return;
            case 190:
                velY = 0;
                velX = 0;
                setState(21);
                return;
            case 191:
                setState(15);
                return;
            case 192:
                setState(23);
                return;
            // Codes not listed leave the state unchanged.
            default:
                break;
        }
    }

    // =========================================================================
    // STATE RESET / TERMINAL TRANSITION
    // =========================================================================

    /**
     * Returns to idle mode and walks back to the route or the last home position.
     */
    private void resetState() {
        // isBlockedAhead and isBlockedBehind both test for tile 16, and restoreState clears the
        // same spot above the feet.
        if (Game.tileAt(posX, posY - 2) == 16) {
            Game.setTile(posX, posY - 2, 1, 1, (byte) 0);
        }
        // mode is written directly, so setMode's Game.setAlert call is skipped here.
        mode = 0;
        // Fighters that started in state 3 return to looking around in state 11 instead of walking
        // home.
        if (homeState == 3) {
            setState(11);
            return;
        }
        // Flag 0x10 is kept only when baseFlags has it; setState(3) and onHit set it on the live
        // flags.
        if ((baseFlags & 0x10) == 0) {
            flags &= 0xffffffef;
        }
        // With a route in slotIds[0], the route restarts from step 0 with flag 8 set. velX is 0
        // within 6 units of the goal and ±512 otherwise.
        if (slotIds[0] != -1) {
            pathStep = 0;
            flags |= 8;
            setRoute(route);
            timer = 0;
            queued = false;
            velX = isWithin(goalX, goalY, 6) ? 0 : goalX > posX ? 512 : -512;
            if (Game.isPlayer) {
                setAction(1);
            } else if (velX != 0) {
                setAction(1);
            } else {
                setAction(0);
            }
        } else {
            // Without a route the fighter walks back to the last spot recorded in lastX and lastY
            // and resumes its starting state there.
            goalX = (short) lastX;
            goalY = (short) lastY;
            resumeState = homeState;
        }
        // setState(86) recomputes the walk. In player mode it moves a tenth of the offset: 30
        // units away gives velX 768.
        setState(86);
    }

    // =========================================================================
    // HEALTH & DAMAGE
    // =========================================================================

    /**
     * @return true if enemy health > 0
     */
    public final boolean isAlive() {
        // Zero counts as down, so two weaker 50-point hits are enough.
        return health <= 0 ? false : true;
    }

    /**
     * Checks if enemy can see and reach a target.
     *
     * @return true if on the same floor, in reach, facing it and with a clear line
     */
    private boolean canTarget(Unit target) {
        // Outside player mode and without the alarm, the target must stand on the same floor as the
        // fighter, compared at the target's mid-height.
        if (!Game.isPlayer && !Game.alarm && Game.tileAtFloor(posX, posY) != Game.tileAtFloor(target.posX, target.posY + ((target.hitBox[1] + target.hitBox[3]) >> 1))) {
            return false;
        }
        // A target with a non-zero phase or no strength left is never targeted.
        int phase = target.getPhase();
        boolean blocking = target.isBlocking();
        if (phase != 0 || target.strength <= 0) {
            return false;
        }
        boolean inReach;
        if (!Game.alarm) {
            boolean facing;
            // Action 38, the one setState(12) starts, counts as facing outside player mode.
            if (Game.isPlayer
                    || action != 38) {
                facing = isFacing(target);
            } else {
                facing = true;
            }
            // Within 40 units of the target's foot, the angle checks are skipped; only player mode
            // still requires facing.
            if (!isWithin(target.posX, target.posY + target.hitBox[3], 40)) {
                int angle = Game.angleTo(target.posX - posX, (target.posY + target.hitBox[3]) - posY);
                if (Game.isPlayer) {
                    if (action == 13 && !facing) {
                        return false;
                    }
                    // target behind
                    if (!facingLeft) {
                        // In player mode, facing right rejects angles 141 to 309, and facing left
                        // rejects angles above 230 or below 40; an angle of 180 fails while facing
                        // right.
                        if (angle > 140 && angle < 310) {
                            return false;
                        }
                    } else if (angle > 230 || angle < 40) {
                        return false;
                    }
                } else if (Math.abs(angle - 90) < 15
                        || Math.abs(angle - 270) < 15) {
                    // An angle of 80 is rejected as too close to 90, while 70 passes.
                    return false;
                }
            } else if (Game.isPlayer && !facing) {
                return false;
            }

            // The reach is 100 in player mode, 42 for a blocking target, 310
            // otherwise.
            if (Game.isPlayer) {
                reach = 100;
            } else if (blocking) {
                // Both branches give 42, so the mode does not change the reach.
                if (mode == 0) {
                    reach = 42;
                } else {
                    reach = 42;
                }
            } else {
                reach = 310;
            }
            if (!Game.isPlayer) {
                inReach = isWithin(target.posX, target.posY + target.hitBox[3], reach) && facing;
            } else {
                inReach = isWithin(target.posX, target.posY, reach);
            }
        } else if (blocking) {
            // Under the alarm a blocking target must be within alarmReaches for the level, and a
            // non-blocking one is always in reach.
            inReach = isWithin(target.posX, target.posY + target.hitBox[3], alarmReaches[Game.level]);
        } else {
            inReach = true;
        }
        int side1, side2, corner;
        // For these target actions, outside the alarm, stepBack is called and the template hit-box
        // rows replace the target's own as sight points, with a 20-unit offset.
        if (!Game.isPlayer && !Game.alarm
                && (target.action == 15 || target.action == -29 || target.action == 10 || target.action == 72)) {
            target.stepBack();
            side1 = target.posY + Actor.hitBoxTemplate[3];
            side2 = target.posY + Actor.hitBoxTemplate[1];
            corner = 20;
        } else {
            side1 = target.posY + target.hitBox[3];
            side2 = target.posY + target.hitBox[1];
            corner = Game.isPlayer ? 0 : 20;
        }
        // Visible when either sweep from the fighter's head to the target's foot row, or to its
        // top row plus the offset, returns 0.
        return inReach
                && (Actor.sweepHit(posX, posY + hitBox[1], target.posX, side1, 100) == 0
                        || Actor.sweepHit(posX, posY + hitBox[1], target.posX, side2 + corner, 100) == 0);
    }

    // =========================================================================
    // TARGETING
    // =========================================================================

    /**
     * Checks whether a fallen actor is visible from here.
     */
    private boolean isValidTarget(Actor target) {
        // Bodies more than 40 units above the fighter are ignored.
        if (target.posY < posY - 40) {
            return false;
        }
        // Only a fallen, non-blocking actor outside action 16 and near the camera qualifies, and
        // the fighter must face it or be in range of it.
        if (target.action == 16 || target.isAlive() || target.isBlocking() || !isFacing(target) && !isInRange(target) || !target.isNear(Game.cameraX, Game.cameraY)) {
            return false;
        }
        // Both sweeps run from the head to the body's left and right edges at its posY, and either
        // one clear is enough.
        if (Actor.sweepHit(posX, posY + hitBox[1], target.posX + target.hitBox[0],
                target.posY, -128) != 0
                && Actor.sweepHit(posX, posY + hitBox[1], target.posX + target.hitBox[2],
                        target.posY, -128) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Looks for a visible fallen fighter in slots 6 and 1.
     *
     * @return that fighter or null
     */
    private Actor findTarget() {
        // Slot 6 is tried before slot 1, and each must hold a kind-33 actor before the cast. A
        // slot-6 actor of another kind ends the search without trying slot 1.
        if (slotIds[6] == -1) {
            return null;
        }
        if (Actor.actors[slotIds[6]].kind != 33) {
            return null;
        }
        Fighter slot6 = (Fighter) Actor.actors[slotIds[6]];
        if (isValidTarget(slot6)) {
            return slot6;
        }
        if (slotIds[1] == -1) {
            return null;
        }
        if (Actor.actors[slotIds[1]].kind != 33) {
            return null;
        }
        Fighter slot1 = (Fighter) Actor.actors[slotIds[1]];
        if (isValidTarget(slot1)) {
            return slot1;
        }
        return null;
    }

    /**
     * Sets the player as target if it can be targeted, otherwise clears the target.
     */
    private void updateTarget() {
        // Only the player is ever considered as a target.
        if (canTarget(Actor.player)) {
            target = Actor.player;
            return;
        }
        target = null;
    }

    // =========================================================================
    // EVENT & INTERACTION
    // =========================================================================

    /**
     * Responds to game events (noise, attacks, triggers).
     */
    public final void handleEvent(int kind, int x, int y, int arg) {
        // Events are dropped while the same lock that freezes update is active.
        if (lockTime >= 0 && Game.lockFrame >= 0) {
            return;
        }
        // While knocked down, only event 30, or any event during action 15, gets through.
        if (kind != 30
                && state == 70
                && action != 15) {
            return;
        }
        switch (kind) {
            // Event 50 acts like event 1, but only within 60 units of x, y.
            case 50:
                if (!isWithin(x, y, 60)) {
                    return;
                }
                // fallthrough
            case 1:
                // Events 1 and 50 put a living fighter on alert in state 40 unless it is already
                // fighting or investigating in state 80.
                if (isAlive() && mode != 2 && state != 80) {
                    setMode(1);
                    setState(40);
                    return;
                }
                break;
            case 2:
            case 10:
                // Events 2 and 10 only turn the fighter toward x.
                facingLeft = x < posX;
                return;
            case 7:
                // Event 7 freezes the fighter in state 180, which update and canAct then honour.
                setState(180);
                return;
            case 8:
                setMode(0);
                setState(0);
                return;
            case 13:
                // attack from the front
                if (state != 8
                        && action != 38
                        && (!facingLeft && x > posX || facingLeft && x < posX)
                        && isWithin(x, y, 50)) {
                    // A frontal event 13 within 50 units starts combat in state 40, except in
                    // state 8 or during action 38.
                    setMode(2);
                    setState(40);
                    return;
                }
                break;
            case 15:
                // Event 15 turns toward x and starts combat unless the fighter is already in mode
                // 2.
                if (mode != 2) {
                    setMode(2);
                    facingLeft = x < posX;
                    setState(40);
                    return;
                }
                break;
            case 30:
                // Event 30 passes the state-70 filter, so it can restart action 9 on a
                // knocked-down body.
                setAction(9);
                return;
            case 31:
                // Event 31 starts action 59 with the player's facing; handleState turns a finished
                // 59 into 15.
                setAction(59);
                facingLeft = Actor.player.facingLeft;
                return;
            case 49:
                // The goal is set after setState(80), which has no case of its own; state 80 in
                // updateBehavior walks toward it.
                setMode(1);
                setState(80);
                goalX = (short) x;
                goalY = (short) y;
                break;
            default:
                break;
        }
    }

    // =========================================================================
    // STATE MANAGEMENT
    // =========================================================================

    /**
     * Sets the FSM state with its animation and velocity.
     */
    public final void setState(int newState) {
        // State 70 is left only through direct writes to state, as in handleState's action 74 and
        // in restoreState.
        if (state == 70) {
            return;
        }
        state = newState;
        // Clearing counter here means every state's frame counts start at 0.
        counter = 0;
        switch (newState) {
            case 0:
            case 180:
                velX = 0;
                velY = 0;
                if (Game.isPlayer) {
                    setAction(13);
                    return;
                }
                setAction(0);
                return;
            case 1:
                if (Game.isPlayer) {
                    setAction(1);
                    return;
                }
                // Speed depends on mode and action code: 256 in mode 1, 1024 for code 1, 512
                // otherwise. The sign keeps a positive velX positive, and zero or negative velX
                // becomes negative, so velX 0 gives -512.
                if (mode == 1) {
                    setAction(9);
                    velX = velX > 0 ? 256 : -256;
                } else if ((actionCode & 0xff) == 1) {
                    setAction(6);
                    velX = velX > 0 ? 1024 : -1024;
                } else {
                    setAction(1);
                    velX = velX > 0 ? 512 : -512;
                }
                velY = 0;
                return;
            case 3:
                // Flag 0x40 also hides the fighter in paint, and collisions are switched off.
                flags |= 0x10;
                flags |= 0x40;
                setCollidable(false);
                return;
            case 6:
                velY = 0;
                velX = 0;
                setAction(36);
                return;
            case 7:
                velY = 0;
                velX = 0;
                setAction(42);
                return;
            case 8:
                setAction(40);
                return;
            case 11:
                velX = 0;
                velY = 0;
                if (Game.isPlayer) {
                    setAction(13);
                    return;
                }
                setAction(0);
                return;
            case 12:
                // State 12 first moves onto the actor named by targetIndex, when set.
                if (targetIndex != -1) {
                    placeAt(Actor.actors[targetIndex].posX, Actor.actors[targetIndex].posY);
                }
                velY = 0;
                velX = 0;
                setAction(38);
                return;
            case 17:
                setAction(22);
                return;
            case 18:
                setAction(0);
                break;
            case 21:
                setAction(41);
                return;
            case 23:
                // homeState becomes 0, so later resets treat state 0 as home.
                homeState = 0;
                velY = 0;
                velX = 0;
                setAction(57);
                return;
            case 40:
                velY = 0;
                velX = 0;
                if (Game.isPlayer) {
                    setAction(26);
                    return;
                }
                setAction(11);
                return;
            case 70:
                // mode is set directly; flag 0x10 is cleared unless baseFlags keeps it, and onHit
                // sets it again right after.
                mode = 0;
                if ((baseFlags & 0x10) == 0) {
                    flags &= 0xffffffef;
                    return;
                }
                break;
            case 81:
                timer = 0;
                velY = 0;
                velX = 0;
                return;
            case 86:
                if (Game.isPlayer) {
                    // Player mode covers a tenth of the offset per step in the shifted-by-8 scale:
                    // goalY - posY of -50 gives velY -1280.
                    velX = ((goalX - posX) << 8) / 10;
                    velY = ((goalY - posY) << 8) / 10;
                    setAction(1);
                    return;
                }
                // Outside player mode the fighter walks at 512 and faces its motion, or stays put
                // within 2 units.
                if (isWithin(goalX, goalY, 2)) {
                    velY = 0;
                    velX = 0;
                    return;
                }
                velX = goalX > posX ? 512 : -512;
                facingLeft = velX < 0;
                setAction(1);
                return;
            case 90:
                velY = 0;
                velX = 0;
                timer = 0;
                return;
            case 100:
                velY = 0;
                velX = 0;
                // The look action follows the attack just made: 4 becomes 19, 5 becomes 20, and
                // any other becomes 12.
                if (action == 4) {
                    setAction(19);
                    return;
                }
                if (action == 5) {
                    setAction(20);
                    return;
                }
                setAction(12);
                return;
            case 130:
                if (Game.isPlayer) {
                    setAction(13);
                    return;
                }
                // The waiting pose matches the action of the state the code will later start: 42
                // as in state 7, 36 as in state 6, 38 as in state 12, and 41 as in state 21.
                switch (actionCode & 255) {
                    case 20:
                        facingLeft = false;
                        // fallthrough
                    case 21:
                        setAction(42);
                        return;
                    case 22:
                        setAction(9);
                        return;
                    case 23:
                    case 24:
                    case 25:
                        if ((actionCode & 255) == 24) {
                            facingLeft = false;
                        } else if ((actionCode & 255) == 23) {
                            facingLeft = true;
                        }
                        setAction(36);
                        return;
                    case 26:
                        setAction(38);
                        return;
                    case 190:
                        setAction(41);
                        return;
                    default:
                        setAction(0);
                        return;
                }
            case 170:
                setAction(22);
                velY = 0;
                velX = 0;
                return;
            case 210:
                velY = 0;
                velX = 0;
                setAction(53);
                return;
            case 220:
                velY = 0;
                velX = 0;
                // Same standstill as state 40, whose action is also 26 in player mode and 11
                // otherwise.
                if (Game.isPlayer) {
                    setAction(26);
                    return;
                }
                setAction(11);
                return;
            case 240:
                setAction(11);
                return;
            default:
                break;
        }
    }

    // =========================================================================
    // DAMAGE & COMBAT RESPONSE
    // =========================================================================

    /**
     * Applies damage and triggers hit reactions.
     * Handles health reduction, knock-back and knock-down transitions.
     */
    public final void onHit(Actor attacker, int attackType, int damage) {
        // A body lying in action 68 or 69 skips damage and drops to the short reaction at the end.
        if (action != 69 && action != 68) {
            // A fighter already down takes no more hits unless it is in action 15, 59 or 74.
            if (action != 15 && action != 59 && action != 74 && health <= 0) {
                return;
            }
            // weaker hit when struck low while alert
            if (attackType == 5 && !((Actor.cameraYFixed >> 8) < posY + hitBox[1] + 10) && mode != 0) {
                health -= 50;
            } else {
                health -= 100;
            }
            timer = 0;
            velY = 0;
            velX = 0;
            // The default reaction is 3 in player mode and 2 otherwise, for attack types without a
            // case.
            int reaction = Game.isPlayer ? 3 : 2;
            switch (attackType) {
                case 32:
                    // Type 32 marks hitKind 2, which makes handleState's action 18 end in action
                    // 48, and then shares type 1's reaction 18.
                    hitKind = 2;
                    // fallthrough
                case 1:
                    reaction = 18;
                    break;
                case 2:
                    reaction = 17;
                    break;
                case 4:
                    reaction = 54;
                    // Type 4 sets facingLeft when the attacker moves with positive velX.
                    facingLeft = attacker.velX > 0;
                    break;
                case 29:
                    if (action == 15) {
                        Actor.player.handleEvent(51, posX, posY, 0);
                    }
                    // fallthrough
                case 5:
                    // Types 5 and 29 rumble on a first knockdown and slide the body at 1024 away
                    // from the attacker; a hit that leaves the fighter standing starts combat in
                    // state 40.
                    if (health <= 0 && (flags & 0x100000) == 0) {
                        Game.rumble(1);
                    }
                    if (health <= 0) {
                        reaction = 61;
                        velX = posX < attacker.posX ? -4 : 4;
                        velX <<= 8;
                        break;
                    }
                    setMode(2);
                    setState(40);
                    break;
                case 7:
                    reaction = 15;
                    break;
                case 8:
                    reaction = 16;
                    break;
                case 9:
                    reaction = 15;
                    break;
                case 11:
                    reaction = 2;
                    break;
                case 31:
                    // Type 31 turns a fighter that faces the attacker, then shares type 12's
                    // reaction 32 and goal. handleState's action 32 moves posX to that goal.
                    if (isFacing(attacker)) {
                        facingLeft = !facingLeft;
                    }
                    // fallthrough
                case 12:
                    reaction = 32;
                    goalX = (short) attacker.posX;
                    Game.setAlert(0);
                    break;
                case 14:
                    reaction = 63;
                    if (health <= 0) {
                        // find space to step back
                        int step;
                        // Tries offsets 5, 10, 15, 20 and 25 and stops at the first where
                        // tileAt(step, 4) is 0. If none is free, step ends at 30 and the body
                        // moves 30 units.
                        for (step = 5; step <= 25 && tileAt(step, 4) != 0; step += 5) {
                        }
                        placeAt(posX + (facingLeft ? -step : step), posY);
                        velX = 0;
                        facingLeft = !facingLeft;
                    }
                    Game.setAlert(0);
                    break;
                case 16:
                    if (homeState == 18) {
                        reaction = 26;
                        facingLeft = attacker.posX < posX;
                        break;
                    }
                    if (!isFacing(attacker)) {
                        facingLeft = !facingLeft;
                    }
                    reaction = 13;
                    break;
                case 18:
                    reaction = 39;
                    Game.setAlert(0);
                    break;
                case 19:
                    if (health <= 0) {
                        Game.rumble(1);
                    }
                    // fallthrough
                case 23:
                    Game.setAlert(0);
                    reaction = 22;
                    velY = -512;
                    break;
                case 20:
                    if (health <= 0) {
                        Game.rumble(1);
                    }
                    reaction = 19;
                    break;
                case 22: {
                    // Knocked away at magnitude 1024: an offset of (30, 40) at distance 50 gives
                    // velX 614 and velY 819.
                    int dist = Game.distance(posX - attacker.posX, posY - attacker.posY);
                    velX = (posX - attacker.posX) * 1024 / dist;
                    velY = (posY - attacker.posY) * 1024 / dist;
                    reaction = 34; // tumble
                    break;
                }
                case 24:
                    reaction = 23;
                    velY = -512;
                    Game.setAlert(0);
                    break;
                case 28:
                case 30:
                case 40:
                    // hitKind keeps 28, 30 or 40 for handleState: 28 and 40 count as thrown in
                    // action 61, and 40 picks the slide direction in action 66.
                    hitKind = attackType;
                    if (attackType != 40 && health <= 0 && (flags & 0x100000) == 0) {
                        Game.rumble(1);
                    }
                    reaction = 66;
                    Game.setAlert(0);
                    break;
                default:
                    break;
            }
            // knocked down
            if (health <= 0) {
                // Flag 0x100000 is set below, so this rumble and the type 5, 28 and 30 rumbles
                // fire only on the first knockdown.
                if ((flags & 0x100000) == 0) {
                    Game.rumble(0);
                }
                setAction(reaction);
                // Reaction 26 slides at 8 << 8 = 2048 against the facing.
                if (action == 26) {
                    velX = facingLeft ? 8 : -8;
                    velX <<= 8;
                    velY = 0;
                }
                // The landing spot at goalX is probed with action 33's hit box; a solid tile under
                // its middle flips the facing, and then position and action are restored.
                if (attackType == 12) {
                    goalX = (short) attacker.posX;
                    if (isFacing(attacker)) {
                        facingLeft = !facingLeft;
                    }
                    int restoreX = posX;
                    int restoreAction = action;
                    // probe the landing spot
                    placeAt(goalX, posY);
                    setAction(33);
                    if ((tileAt((hitBox[0] + hitBox[2]) >> 1, hitBox[3])
                            & 0xffffff80) != 0) {
                        facingLeft = !facingLeft;
                    }
                    placeAt(restoreX, posY);
                    setAction(restoreAction);
                }
                // setState(70) also forces mode 0; the call order matters because after it
                // setState ignores further calls.
                setMode(0);
                setState(70);
                flags |= 0x10;
                flags |= 0x100000; // knocked down already counted
                // For types 18 and 2 the resting hit box of action 69 or 8 is tested. If a foot
                // corner is open, turning shifts posX, and that shift becomes velX: 16 units give
                // (16 << 8) / 8 = 512. Position and action are then restored.
                if (attackType == 18 || attackType == 2) {
                    int restoreX = posX;
                    int restoreAction = action;
                    if (attackType == 18) {
                        setAction(69);
                    } else if (attackType == 2) {
                        setAction(8);
                    }
                    boolean slides = false;
                    if (tileAt(hitBox[2], hitBox[3] + 2) == 0) {
                        slides = true;
                        if (!facingLeft) {
                            turnRight();
                        } else {
                            turnLeft();
                        }
                    } else if (tileAt(hitBox[0], hitBox[3] + 2) == 0) {
                        slides = true;
                        if (facingLeft) {
                            turnRight();
                        } else {
                            turnLeft();
                        }
                    }
                    if (slides) {
                        velX = ((posX - restoreX) << 8) / 8;
                    }
                    placeAt(restoreX, posY);
                    setAction(restoreAction);
                }
            }
            // Every hit that gets past the health check plays sound 13.
            playSound(13);
            return;
        }
        // A lying body restarts action 68 with counter 0, except for types 29, 5 and 30, which set
        // action 8.
        if (attackType != 29 && attackType != 5 && attackType != 30) {
            setAction(68);
            counter = 0;
            return;
        }
        setAction(8);
    }

    // =========================================================================
    // NAVIGATION / OBSTACLE AVOIDANCE
    // =========================================================================

    /**
     * @return true when the way ahead is blocked by a wall, a drop or a living fighter
     */
    private boolean isBlockedAhead() {
        // Other fighters only block outside mode 0, and only when alive, in range and on the side
        // the fighter faces.
        if (mode != 0) {
            for (int i = 0; i < Actor.actorList.size(); i++) {
                Actor other = (Actor) Actor.actorList.elementAt(i);
                if (other.kind == 33 && other != this && other.isAlive() && isInRange(other)
                        && (!facingLeft && other.posX > posX || facingLeft && other.posX < posX)) {
                    return true;
                }
            }
        }
        // A wall is tile 16 just above the foot, or a solid head or foot tile, 8 units past
        // hitBox[2].
        int wall = (tileAt(hitBox[2] + 8, hitBox[3] - 2) != 16
                && (tileAt(hitBox[2] + 8, hitBox[1]) & 0xffffff80) == 0
                && (tileAt(hitBox[2] + 8, hitBox[3]) & 0xffffff80) == 0) ? 0 : 1;
        int below = tileAt(hitBox[2] + 8, hitBox[3] + 8);
        // Open ground 8 units below that point, or tile 2 there, also blocks, so the fighter does
        // not walk off edges.
        return wall != 0 || (below & 0xffffff80) == 0 || below == 2;
    }

    /**
     * @return true when the way behind is blocked, off screen or has no floor
     */
    private boolean isBlockedBehind() {
        // Checks 8 units past hitBox[0]. edgeX outside the 240-wide view starting at cameraX also
        // counts as blocked.
        int foot = tileAt(hitBox[0] - 8, hitBox[3]);
        int edgeX = facingLeft ? posX - hitBox[0] + 4 : posX + hitBox[0] - 4;
        int blocked = ((tileAt(hitBox[0] - 8, hitBox[1]) & 0xffffff80) == 0
                && (foot & 0xffffff80) == 0
                && foot != 16
                && edgeX >= Game.cameraX
                && edgeX <= Game.cameraX + 240) ? 0 : 1;
        int below = tileAt(hitBox[0] - 8, hitBox[3] + 8);
        // Unlike isBlockedAhead, a tile 2 below counts as floor here and does not block.
        return blocked != 0 || (below & 0xffffff80) == 0 && below != 2;
    }

    /**
     * Runs toward x.
     *
     * @return true once arrived or blocked
     */
    private boolean moveTo(int x) {
        // Arrival is within 5 units; the check looks behind, the side moveTo runs toward when
        // backing off in updateTactics.
        if (Math.abs(posX - x) < 5 || isBlockedBehind()) {
            velX = 0;
            return true;
        }
        setAction(7);
        velX = x > posX ? 1024 : -1024;
        return false;
    }

    /**
     * @return false in state 180, otherwise the result of the base class
     */
    public final boolean canAct() {
        if (state == 180) {
            return false;
        }
        return super.canAct();
    }

    /**
     * @return true when the target is out of close range and not straight above or below
     */
    private boolean isPathClear(Actor target) {
        // Within 30 units, or within 30 degrees of straight up or down, there is no clear path:
        // 100 fails while 130 passes.
        if (isWithin(target.posX, target.posY, 30)) {
            return false;
        }
        int angle = Game.angleTo(target.posX - posX, (target.posY + target.hitBox[3]) - posY);
        if (Math.abs(angle - 90) < 30 || Math.abs(angle - 270) < 30) {
            return false;
        }
        return true;
    }

    /**
     * Sets the enemy's current operational mode (affects behavior).
     */
    public final void setMode(int mode) {
        // Only mode 1 changes the alert level; direct writes to mode in resetState and
        // setState(70) skip this.
        this.mode = mode;
        switch (mode) {
            case 1:
                Game.setAlert(-1);
                break;
            default:
                break;
        }
    }

    /**
     * Moves to a free spot 40 units around the target, searching in 45 degree steps.
     */
    private void retreatFrom(Actor target) {
        int startAngle;
        // Close to the target, the search starts at 180 if the target moves with positive velX and
        // at 0 otherwise. Farther away it starts at the angle rounded down to 45, so 100 gives 90.
        if (isWithin(target.posX, target.posY, 30)) {
            startAngle = target.velX > 0 ? 180 : 0;
        } else {
            int angle = Game.angleTo(target.posX - posX, target.posY - posY);
            startAngle = (angle / 45) * 45;
        }
        // These locals shadow the goalX and goalY fields, which this method leaves unchanged.
        int goalX = target.posX;
        int goalY = target.posY;
        for (int stepAngle = startAngle; stepAngle < startAngle + 360; stepAngle += 45) {
            // Up to eight 45-degree steps are tried, skipping step values 90 and 270; each
            // candidate lies at (40 * trig) >> 8 from the target.
            if (stepAngle != 90 && stepAngle != 270) {
                goalX = target.posX + ((40 * Game.trig(stepAngle, false)) >> 8);
                goalY = target.posY + ((40 * Game.trig(stepAngle, true)) >> 8);

                // A candidate is taken when its tile is open and sweeps from both hit-box sides at
                // mid-height reach it with 0.
                if ((Game.tileAt(goalX, goalY) & 0xffffff80) == 0
                        && Actor.sweepHit(posX + mirrorX(hitBox[0]),
                                posY + ((hitBox[1] + hitBox[3]) / 2), goalX, goalY,
                                -128) == 0
                        && Actor.sweepHit(posX + mirrorX(hitBox[2]),
                                posY + ((hitBox[1] + hitBox[3]) / 2), goalX, goalY,
                                -128) == 0) {
                    break;
                }
            }
        }
        // If no candidate passes, the last one tried is used; the velocity has magnitude 1024
        // toward the chosen point.
        int length = Game.distance(posX - goalX, posY - goalY);
        velX = (1024 * (goalX - posX)) / length;
        velY = (1024 * (goalY - posY)) / length;
        setAction(1);
    }

    /**
     * Rotates enemy to face target position.
     */
    private void faceTarget(Actor target) {
        facingLeft = target.posX < posX;
    }

    // =========================================================================
    // RENDERING
    // =========================================================================

    /**
     * Renders the sprite, the mode indicator and special overlays.
     */
    public final void paint(Graphics g, int xOff, int yOff) {
        // Flag 0x40, set by setState(3) and by a finished action 16, hides the fighter completely.
        if ((flags & 0x40) != 0) {
            return;
        }

        super.paint(g, xOff, yOff);

        if (action == 66) {
            Animation anim = Animation.all[8];
            frameIndex %= anim.frameCount(0);
            int frame = anim.frameAt(0, frameIndex);
            // The overlay is drawn into Game.sprites at posX - Game.cameraX and posY - yOff,
            // unlike the marker, which uses g and xOff.
            anim.draw(Game.sprites, posX - Game.cameraX + 0, posY - yOff,
                    facingLeft, flipY, frame, 0, false);
            ++frameIndex;
        } else {
            frameIndex = 0;
        }

        // Each living fighter near the camera adds to Game.foes on every paint.
        if (isAlive() && isNear(Game.cameraX, Game.cameraY)) {
            ++Game.foes;
        }

        // While locked, the fighter is drawn but gets no mode marker.
        if (lockTime >= 0 && Game.lockFrame >= 0) {
            return;
        }

        // draw mode indicator
        int marker = -1;
        // Mode 1 shows marker 9 (8 in player mode). Mode 2 shows 10 while attacking, and 9 in
        // state 230, in player mode, or in state 100 without a target.
        if (mode == 1 && health > 0) {
            marker = Game.isPlayer ? 8 : 9;
        } else if (mode == 2 && health > 0) {
            if (Game.isPlayer) {
                marker = 9;
            } else if (state != 230 && (state != 100 || target != null)) {
                marker = 10;
            } else {
                marker = 9;
            }
        }
        if (marker != -1) {
            drawSprite(g, posX - xOff - 1, posY - yOff + hitBox[1] - 3, false, flipY,
                    animation.frameAt(marker, 0), 0);
        }

        // On stage 3, a body falling in action 64 or 33 with tile 6 at its mid-width gets an
        // overlay. The row steps up through 20-unit rows of tile 6 (head at y 85 starts at row 4),
        // and the animation frame follows Game.timeTick.
        if (Game.stage == 3) {
            if (tileAt((hitBox[0] + hitBox[2]) / 2, 0) == 6
                    && (action == 64 || action == 33)) {
                int row = (posY + hitBox[1]) / 20;
                while (Game.tileAt(posX, row * 20) == 6) {
                    --row;
                }
                Animation anim = Animation.all[22];
                anim.draw(g, posX + (hitBox[0] + hitBox[2]) / 2 - xOff,
                        row * 20 + 20 - yOff, facingLeft, flipY,
                        anim.frameAt(5,
                                (int) (Game.timeTick % anim.frameCount(5))),
                        0, false);
            }
        }

    }

    // =========================================================================
    // SAVE/STATE SERIALIZATION
    // =========================================================================

    /**
     * Serializes fighter state for checkpoint restoration.
     */
    public final void saveState() {
        // base marks the health slot; base + 1 is the slot right after it, where the base class
        // writes next, and it is overwritten below for fighters that are down.
        int base = Actor.savedCount;
        Actor.saved[Actor.savedCount++] = health;
        super.saveState();
        // Living fighters are stored unchanged.
        if (isAlive()) {
            return;
        }
        if (Game.isPlayer) {
            Actor.saved[base + 1] = 3;
        } else {
            // A fighter that is down is stored in a resting action: 15 and 59 become 69, actions
            // 34, 35, 37, 68 and 69 are kept, and any other becomes 8 (3 in player mode).
            switch (action) {
                case 15:
                case 59:
                    Actor.saved[base + 1] = 69;
                    break;
                case 34:
                case 35:
                case 37:
                case 68:
                case 69:
                    break;
                default:
                    Actor.saved[base + 1] = 8;
                    break;
            }
        }
        // A fighter that is down is stored with health 0 however far below zero it went.
        Actor.saved[base] = 0;
    }

    /**
     * Restores fighter from checkpoint state.
     */
    public final void restoreState() {
        // Same clearing of tile 16 above the feet as in resetState.
        if (Game.tileAt(posX, posY - 2) == 16) {
            Game.setTile(posX, posY - 2, 1, 1, (byte) 0);
        }
        // Written directly so that even a fighter saved in state 70 starts from its home state.
        state = homeState;
        // Reads in the order saveState wrote: health first, then the base-class data.
        health = Actor.saved[Actor.savedCount++];
        super.restoreState();
        boolean acting = false;
        // A fighter restored in mode 1 or 2 is sent home at once.
        if (mode != 0) {
            resetState();
            acting = true;
        }
        // Only living fighters are clamped; bodies that are down keep their restored position.
        if (isAlive()) {
            clampPosition();
        }
        if (!Game.isPlayer) {
            snapToFloor();
        }
        // Flag 8 is set by resetState when a route restarts; without it or a reset, horizontal
        // speed is dropped.
        if (!acting && (flags & 8) == 0) {
            velX = 0;
        }
    }

}
