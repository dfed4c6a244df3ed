/*
 * Runs fighters through spawning, alarm and combat, patrol routes, events, hits, bodies, drawing
 * and the checkpoint. Each test loads its own stage with Play.stage and advances the game with
 * Play.frames or single ticks. Fighter.slots, Actor.links, Game.alarm and Game.effects are read
 * back as shared static state. Because every stage load replaces the actors, tests stay
 * independent however they are ordered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What the fighter does, each part run through the Game's loop on a small stage.
 */
public class FighterTest {

    /**
     * The player's line. Every stage in this file lists it first, so fighters start at index 1.
     */
    static final String PLAYER = "actor 1 40 39 0 0 -1 -1 0 0 0 0 -1 0";

    // two floors: an upper one (feet y 39) over x 200..419 and the ground (feet y 99)
    static final String TWO_FLOORS = "row ..............................\nrow ..............................\n"
            + "row ..........###########.........\nrow ..............................\n"
            + "row ..............................\nrow ##############################\n";

    @Test
    public void spawn() {
        Play.stage("stage 3 0 0", Play.FLAT, PLAYER,
                "actor 33 100 5 1 0 -1 -1 0 20 11 0 -1 0",
                "actor 33 300 39 0 0 -1 -1 0 20 3 0 -1 0",
                "actor 33 310 39 0 0 -1 -1 0 20 3 0 -1 0",
                "actor 33 320 39 0 0 -1 -1 0 20 3 0 -1 0",
                "actor 33 330 39 0 0 -1 -1 0 20 3 0 -1 0");
        Fighter f = Play.fighter(1);
        // The fighter is given as y 5 but already stands on the floor at y 39 after the load,
        // before any frame has run.
        assertEquals(39, f.posY);
        assertEquals(11, f.state);
        assertEquals(11, f.homeState);
        assertEquals(100, f.health);
        assertEquals(2, f.layer);
        // The four fighters in state 3 fill Fighter.slots in the order they are listed: the second
        // fighter goes to slot 0 and the fourth to slot 2.
        assertSame(Play.fighter(2), Fighter.slots[0]);
        assertSame(Play.fighter(4), Fighter.slots[2]);
        assertTrue((Play.fighter(5).flags & 0x40) != 0);
        assertFalse(Play.fighter(2).isInRange(Play.fighter(3))); // hidden ones do not collide
    }

    int sinceRequest; // frames since the last request of the alarm

    /**
     * The count drops to 0 on any frame where Game.alarmRequested is set and grows by one on every
     * other frame. When the alarm ends it therefore holds the number of frames since the last
     * request.
     */
    void frame() {
        Play.frames(1);
        sinceRequest = Game.alarmRequested ? 0 : sinceRequest + 1;
    }

    @Test
    public void spottingAndCombat() {
        Play.stage("stage 1 1 0", TWO_FLOORS, "actor 1 250 99 0 0 -1 -1 0 0 0 0 -1 0",
                "actor 33 150 99 0 0 -1 -1 0 20 0 0 -1 0");
        Fighter f = Play.fighter(1);
        Unit player = Actor.player;
        Play.frames(1);
        // The player is at x 250 and the fighter at x 150 on the same ground. One frame puts the
        // fighter in state 40, and the alarm is raised only on the second frame, which moves it to
        // state 90.
        assertEquals(40, f.state);
        assertFalse(Game.alarm);
        Play.frames(1);
        assertTrue(Game.alarm);
        assertEquals(90, f.state);
        while (player.strength == Unit.maxStrength) {
            Play.frames(1);
        }
        // The first hit takes exactly hitStrengths[1] off the player's full strength.
        assertEquals(Unit.maxStrength - Fighter.hitStrengths[1], player.strength);
        assertEquals(100, f.state);
        assertFalse(Actor.links.isEmpty());
        // the player goes up, out of sight: the fighter searches below it, then gives up 200
        // frames after the last request of the alarm
        player.placeAt(300, 39);
        while (f.state != 230) {
            frame();
        }
        // Search state 230 gives way to home state 11, while the alarm still outlasts the search.
        while (f.state == 230) {
            frame();
        }
        assertEquals(11, f.state);
        while (Game.alarm) {
            frame();
        }
        // A count of 201 means the alarm ended 201 frames after the last frame with a request, at
        // which point the links are emptied and the fighter drops to mode 0 in state 86.
        assertEquals(201, sinceRequest);
        assertTrue(Actor.links.isEmpty());
        assertEquals(0, f.mode);
        assertEquals(86, f.state);
    }

    @Test
    public void idlePatrol() {
        Play.stage("stage 1 0 0", Play.FLAT, "actor 1 20 39 0 0 -1 -1 0 0 0 0 -1 0",
                "actor 33 480 39 1 8 0 -1 0 6 1 0 -1 0",
                "actor 33 580 39 1 8 1 -1 0 6 1 0 -1 1",
                "route", "wp 440 39 1 0 0 -1", "wp 540 39 0 0 5 -1", "wp 480 39 2 0 4 0", "wp 460 39 17 0 0 -1",
                "route", "wp 580 39 24 0 3 -1");
        Fighter walker = Play.fighter(1);
        String states = "";
        int lastFlip = -1;
        // Over 200 frames the test records every state change, checks that effects stay live while
        // state 210 holds, and times the look-around flips while state 11 holds.
        for (int frame = 0; frame < 200; frame++) {
            int state = walker.state;
            boolean facing = walker.facingLeft;
            Play.frames(1);
            if (walker.state != state) {
                states += " " + walker.state;
            }
            if (state == 210 && walker.state == 210) {
                assertFalse(Game.effects.isEmpty());
            }
            if (walker.state == 11 && state == 11 && walker.facingLeft != facing) {
                // look around: facing flips once slotIds[3] frames have passed
                if (lastFlip >= 0) {
                    // The frame indices of two successive flips differ by slotIds[3] + 1.
                    assertEquals(walker.slotIds[3] + 1, frame - lastFlip);
                }
                lastFlip = frame;
            }
        }
        // The walker's route takes it through states 130, 1, 210, 1 and then 11, and the effects
        // are all cleared by the end.
        assertEquals(" 130 1 210 1 11", states);
        assertTrue(Game.effects.isEmpty());
        assertTrue(lastFlip > 0);
        Fighter facer = Play.fighter(2);
        // The second fighter's route has a single waypoint, so it settles in state 6 facing right.
        assertEquals(6, facer.state);
        assertFalse(facer.facingLeft);
        // after an alert it walks back to the route's first waypoint and takes it up again
        walker.handleEvent(1, 0, 0, 0);
        while (walker.state != 86) {
            Play.frames(1);
        }
        while (walker.state == 86) {
            Play.frames(1);
        }
        // After alert event 1, the walker passes through state 86 and resumes its route in state 1
        // near the first waypoint at x 440.
        assertEquals(1, walker.state);
        assertTrue(walker.isWithin(440, 39, 4));
    }

    @Test
    public void playerModeGrab() {
        Play.stage("stage 1 0 1", Play.FLAT, PLAYER, "actor 33 120 39 1 0 -1 -1 0 20 0 0 -1 0");
        Fighter f = Play.fighter(1);
        Unit player = Actor.player;
        // The fighter starts facing the player at x 40. Within 50 frames it takes hold of the
        // player and enters mode 2.
        for (int i = 0; i < 50 && player.owner == null; i++) {
            Play.frames(1);
        }
        assertSame(f, player.owner);
        assertEquals(2, f.mode);
        player.keys = 1 << javax.microedition.lcdui.Canvas.RIGHT;
        Play.frames(5);
        // While held, Unit.update copies the holder's velX and ignores the keys, so five frames of
        // RIGHT leave the player at x 40.
        assertEquals(40, player.posX);
        // let go once the holder leaves combat
        f.handleEvent(8, 0, 0, 0);
        // Event 8 takes the fighter out of mode 2, so on the next frame Unit.update clears the
        // owner.
        Play.frames(1);
        assertNull(player.owner);
    }

    @Test
    public void events() {
        Play.stage("stage 1 0 0", Play.FLAT, "actor 1 20 39 0 0 -1 -1 0 0 0 0 -1 0",
                "actor 33 300 39 0 0 -1 -1 0 20 0 0 -1 0");
        Fighter f = Play.fighter(1);
        // Event 50 at x 400, 100 px away, changes nothing. At x 320, 20 px away, it puts the
        // fighter in mode 1 and state 40.
        f.handleEvent(50, 400, 39, 0);
        assertEquals(0, f.mode);
        f.handleEvent(50, 320, 39, 0);
        assertEquals(1, f.mode);
        assertEquals(40, f.state);
        f.handleEvent(8, 0, 0, 0);
        assertEquals(0, f.mode);
        assertEquals(0, f.state);
        // The fighter faces right, so an event 13 from x 200 comes from behind and is ignored,
        // while one from x 330 starts combat in mode 2.
        f.handleEvent(13, 200, 39, 0); // from behind
        assertEquals(0, f.mode);
        f.handleEvent(13, 330, 39, 0);
        assertEquals(2, f.mode);
        assertEquals(40, f.state);
        f.handleEvent(8, 0, 0, 0);
        // Event 15 from x 200, behind the fighter, also starts combat and turns the fighter toward
        // x 200.
        f.handleEvent(15, 200, 39, 0);
        assertEquals(2, f.mode);
        assertTrue(f.facingLeft);
        f.handleEvent(8, 0, 0, 0);
        // Event 10 at x 400 turns the fighter right, and event 2 then turns it left.
        f.handleEvent(10, 400, 0, 0);
        assertFalse(f.facingLeft);
        f.handleEvent(2, 0, 0, 0);
        assertTrue(f.facingLeft);
        f.handleEvent(10, 400, 0, 0);
        // investigate: walks there, looks around, gives up
        f.handleEvent(49, 360, 39, 0);
        assertEquals(80, f.state);
        while (f.state == 80) {
            Play.frames(1);
        }
        // After investigate event 49 at x 360, state 80 ends with the fighter within 5 px of that
        // point and back in mode 0.
        assertTrue(f.isWithin(360, 39, 5));
        assertEquals(0, f.mode);
        f.handleEvent(7, 0, 0, 0);
        assertEquals(180, f.state);
        assertFalse(f.canAct());
        // In state 180 the fighter cannot act, and three frames at velX 512 still leave it in
        // state 180. Event 8 releases it.
        f.velX = 512;
        Play.frames(3);
        assertEquals(180, f.state);
        f.handleEvent(8, 0, 0, 0);
        assertTrue(f.canAct());
        f.handleEvent(30, 0, 0, 0);
        assertEquals(9, f.action);
        Actor.player.facingLeft = true;
        // Event 31 sets action 59 and gives the fighter the same facing as the player, which here
        // is left.
        f.handleEvent(31, 0, 0, 0);
        assertEquals(59, f.action);
        assertTrue(f.facingLeft);
    }

    @Test
    public void hits() {
        // a strike knocks an idle fighter down to lie in action 8
        Play.stage("stage 1 0 0", Play.FLAT, PLAYER, "actor 33 100 39 0 0 -1 -1 0 20 0 0 -1 0");
        Fighter f = Play.fighter(1);
        // A strike of type 5 for unitSize on an idle fighter knocks it down at once. Ten frames
        // later it lies in action 8 with deathStage 2.
        f.onHit(Actor.player, 5, Unit.unitSize);
        assertEquals(70, f.state);
        assertFalse(f.isAlive());
        Play.frames(10);
        assertEquals(8, f.action);
        assertEquals(2, f.deathStage);
        // high up on the screen, an alert fighter takes the weaker hit and fights
        Play.stage("stage 1 0 0", "row ..............................", "row ##############################",
                PLAYER, "actor 33 100 19 0 0 -1 -1 0 20 0 0 -1 0");
        f = Play.fighter(1);
        f.handleEvent(1, 0, 0, 0);
        f.onHit(Actor.player, 5, Unit.unitSize);
        // This fighter stands on a floor with feet at y 19. Alerted, it loses only half its 100
        // health to the same strike and turns to combat in mode 2, state 40.
        assertEquals(50, f.health);
        assertEquals(2, f.mode);
        assertEquals(40, f.state);
        // at level 2 a fighter knocked down gets up after timeouts[2] frames, at level 0 it stays down
        for (int level = 0; level <= 2; level += 2) {
            Play.stage("stage 1 " + level + " 0", Play.FLAT, PLAYER, "actor 33 300 39 0 0 -1 -1 0 20 0 0 -1 0");
            f = Play.fighter(1);
            // A type 1 hit for 100 leaves the fighter in action 69 at level 0 and at level 2
            // alike.
            f.onHit(Actor.player, 1, 100);
            Play.frames(10);
            assertEquals(69, f.action);
            Play.frames(Fighter.timeouts[2] + 10);
            // After timeouts[2] + 10 more frames, only at level 2 is it alive again in state 240.
            // At level 0 it stays in state 70.
            assertEquals(level == 2, f.isAlive());
            assertEquals(level == 2 ? 240 : 70, f.state);
        }
        // a body falls off the ledge into the pit and knocks down the fighter below
        Play.stage("stage 1 0 0", "row ..............................", "row ..............................",
                "row ##########...#################", "row ##########...#################",
                "row ##############################", "actor 1 150 39 0 0 -1 -1 0 0 0 0 -1 0",
                "actor 33 195 39 1 0 -1 -1 0 20 0 0 -1 0", "actor 33 215 79 1 0 -1 -1 0 20 0 0 -1 0");
        f = Play.fighter(1);
        Fighter below = Play.fighter(2);
        f.onHit(Actor.player, 5, Unit.unitSize);
        Play.frames(30);
        // The pit spans x 200 to 259. The fighter at x 195 is knocked into it and lands at y 79,
        // and the fighter already standing there ends in state 70.
        assertEquals(79, f.posY);
        assertEquals(70, below.state);
        assertFalse(below.isAlive());
    }

    @Test
    public void fallenComrade() {
        Play.stage("stage 1 0 0", "row ............................................................",
                "row ............................................................",
                "row ############################################################",
                "actor 1 480 39 0 0 -1 -1 0 0 0 0 -1 0", "actor 33 330 39 0 0 -1 -1 0 20 0 0 -1 0",
                "actor 33 400 39 1 0 -1 -1 0 20 0 0 1 0");
        Unit player = Actor.player;
        // The player holds DOWN and blocks throughout, so the player plays no part in what the
        // comrade does.
        player.keys = 1 << javax.microedition.lcdui.Canvas.DOWN;
        Fighter down = Play.fighter(1);
        Fighter comrade = Play.fighter(2);
        down.onHit(player, 1, 100);
        Play.frames(2);
        // Two frames after the fighter at x 330 goes down, the comrade at x 400 has noticed it, in
        // state 81 and mode 1.
        assertEquals(81, comrade.state);
        assertEquals(1, comrade.mode);
        // The loop waits, for at most 100 frames, until flag 0x400000 is set. By then the comrade
        // stands at the body and the alarm is up.
        for (int i = 0; i < 100 && (comrade.flags & 0x400000) == 0; i++) {
            Play.frames(1);
        }
        assertTrue(comrade.isWithin(330, 39, 5));
        assertTrue(Game.alarm);
        // the player goes away until the alarm is over and the comrade is home; seen again, the
        // body sends it straight to state 83
        player.placeAt(1100, 39);
        // With the player moved to x 1100, the loop runs until the alarm is over and the comrade
        // is back in state 0 near x 400.
        for (int i = 0; i < 1000 && (Game.alarm || comrade.state != 0); i++) {
            Play.frames(1);
        }
        assertTrue(comrade.isWithin(400, 39, 2));
        player.placeAt(480, 39);
        Play.frames(2);
        // Two frames after the player reappears at x 480, the comrade goes straight to state 83.
        assertEquals(83, comrade.state);
    }

    @Test
    public void drawing() {
        Play.stage("stage 1 0 0", TWO_FLOORS, "actor 1 20 99 0 0 -1 -1 0 0 0 0 -1 0",
                "actor 33 100 99 0 0 -1 -1 0 20 0 0 -1 0", "actor 33 160 99 0 0 -1 -1 0 20 3 0 -1 0",
                "actor 33 580 99 0 0 -1 -1 0 20 0 0 -1 0");
        // The game draws into a 240 by 320 image, so pixels can be read back after Game.draw.
        Game.buffer = javax.microedition.lcdui.Image.createImage(240, 320);
        Game.sprites = Game.buffer.getGraphics();
        Fighter f = Play.fighter(1);
        // Event 15 puts the first fighter in combat, and action 66 gives it the overlay that pixel
        // (109, 64) checks.
        f.handleEvent(15, 200, 99, 0);
        f.setAction(66);
        Game.draw();
        // Of the three fighters here, Game.foes comes to 1 after drawing.
        assertEquals(1, Game.foes);
        assertEquals(0xc0c0c0, pixel(100, 80)); // the body
        assertEquals(0xc0c0c0, pixel(100, 60)); // the combat marker above the head
        assertEquals(0xc0c0c0, pixel(109, 64)); // the overlay of action 66
        assertEquals(0, pixel(160, 80)); // hidden in state 3
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Game.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so the result compares directly with RGB values such as
        // 0xc0c0c0.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void checkpoint() {
        Play.stage("stage 1 0 0", Play.FLAT, PLAYER, "actor 33 70 39 0 0 -1 -1 0 20 0 0 -1 0",
                "actor 33 300 39 0 0 -1 -1 0 20 11 0 -1 0");
        Fighter downed = Play.fighter(1);
        Fighter standing = Play.fighter(2);
        Actor.player.keys = 1 << javax.microedition.lcdui.Canvas.FIRE;
        // Twenty frames of FIRE make the player strike the fighter 30 px away until it lies in
        // action 8.
        Play.frames(20);
        assertEquals(8, downed.action);
        standing.handleEvent(1, 0, 0, 0);
        Play.frames(1);
        assertEquals(1, standing.mode);
        Actor.player.strength = 0;
        Play.frames(1);
        // With strength at 0, one frame restores the checkpoint: the player returns to full
        // strength, and the downed fighter stays down with flag 0x100000 set.
        assertEquals(Unit.maxStrength, Actor.player.strength);
        assertEquals(0, downed.health);
        assertEquals(8, downed.action);
        assertEquals(70, downed.state);
        assertTrue((downed.flags & 0x100000) != 0);
        // The alerted fighter is dropped to mode 0, and one more frame returns it to its home
        // state 11.
        assertEquals(0, standing.mode);
        Play.frames(1);
        assertEquals(11, standing.state);
    }
}
