/*
 * Tests Actor's movement helpers on one fighter standing beside a wall: stepPhysics against the
 * wall and the floor, probes and turns under a mirrored facing, sweepHit along a line, and when an
 * attack action counts as done. Each test rebuilds the stage through fighter(), so no state
 * carries over from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActorTest {

    // a wall over x 200..219 on a floor, feet y 39
    static final String WALL = "row ..........#...................\nrow ..........#...................\n"
            + "row ##############################\n";

    /**
     * The box text is appended to the fighter's line, so an empty string leaves that line
     * unchanged. Index 1 is that fighter, listed after the player.
     */
    static Fighter fighter(String box) {
        Play.stage("stage 1 0 0", WALL, "actor 1 20 39 0 0 -1 -1 0 0 0 0 -1 0",
                "actor 33 150 39 0 0 -1 -1 0 20 0 0 -1 0" + box);
        return Play.fighter(1);
    }

    @Test
    public void stepPhysicsStopsAtAWallAndLandsOnTheFloor() {
        Fighter f = fighter("");
        f.velX = 1024;
        for (int i = 0; i < 20; i++) {
            f.stepPhysics();
        }
        assertEquals(0, f.velX);
        // At velX 1024, which is 4 px a frame in 8-bit fixed point, the right edge must stop
        // within 4 px short of the wall at x 200, and the speed must be cleared.
        assertTrue(f.posX + f.hitBox[2] < 200 && f.posX + f.hitBox[2] >= 196);
        // Lifted to y 0 in open air, the fighter falls for up to 20 steps and must land with feet
        // at y 39 and no vertical speed.
        f.placeAt(100, 0);
        for (int i = 0; i < 20; i++) {
            f.stepPhysics();
        }
        assertEquals(39, f.posY);
        assertEquals(0, f.velY);
    }

    @Test
    public void probesMirrorWithTheFacingAndATurnKeepsTheBoxInPlace() {
        Fighter f = fighter(" -12 -30 4 0");
        f.placeAt(190, 39);
        // Facing right, the probe lands at x 202, y 29, inside the wall, and reads -1. Mirrored,
        // it lands at x 178 and reads 0.
        assertEquals(-1, f.tileAt(12, -10));
        f.facingLeft = true;
        assertEquals(0, f.tileAt(12, -10));
        f.facingLeft = false;
        f.turnLeft();
        assertTrue(f.facingLeft);
        // The first turn shifts posX from 190 to 182. A second turnLeft changes nothing, and
        // turnRight restores 190 in both the whole and the fixed-point position.
        assertEquals(182, f.posX);
        f.turnLeft();
        assertEquals(182, f.posX);
        f.turnRight();
        assertEquals(190, f.posX);
        assertEquals(190 << 8, f.posXFixed);
    }

    @Test
    public void sweepHitFindsTheWallOnTheLine() {
        fighter("");
        // A line from x 150 to 250 crosses the wall and gives -1. A line from x 20 to 190 ends
        // short of it and gives 0.
        assertEquals(-1, Actor.sweepHit(150, 20, 250, 20, -128));
        assertEquals(0, Actor.sweepHit(20, 20, 190, 30, -128));
    }

    @Test
    public void anAttackFromTheShippedDataIsDoneOnlyAfterItsLastFrame() {
        Fighter f = fighter("");
        f.setAction(3);
        int frames = f.animation.frameCount(3);
        assertTrue(frames > 1);
        while (!f.actionDone) {
            f.stepPhysics();
        }
        // The loop ends only when actionDone is set, and by then the frame index sits on the
        // action's last frame.
        assertEquals(frames - 1, f.actionFrame);
        // Setting the running action again keeps it done. Only a different action resets the frame
        // to 0 and clears actionDone.
        f.setAction(3);
        assertTrue(f.actionDone);
        f.setAction(4);
        assertFalse(f.actionDone);
        assertEquals(0, f.actionFrame);
    }
}
