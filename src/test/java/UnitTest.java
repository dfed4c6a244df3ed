/*
 * Tests the player's side of combat: how being beaten, blocking and striking change what a fighter
 * sees and does. Each stage places the player at x 100 on a flat floor and one fighter nearby,
 * then runs ticks or calls update directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class UnitTest {

    static final String PLAYER = "actor 1 100 39 0 0 -1 -1 0 0 0 0 -1 0";

    @Test
    public void aBeatenPlayerIsNoTarget() {
        Play.stage("stage 1 0 0", Play.FLAT, PLAYER, "actor 33 200 39 1 0 -1 -1 0 20 0 0 -1 0");
        Fighter f = Play.fighter(1);
        Unit player = Actor.player;
        Play.frames(1);
        // The fighter at x 200 faces the player and targets it after one frame.
        assertEquals(player, f.target);
        player.onHit(f, 5, Unit.maxStrength);
        assertEquals(1, player.getPhase());
        f.update();
        // Damage of maxStrength takes the player's phase to 1, and a single direct update drops
        // the target.
        assertNull(f.target);
    }

    @Test
    public void aBlockingPlayerIsSeenOnlyCloseAndGoesThroughTheChargeUp() {
        Play.stage("stage 1 0 0", Play.FLAT, PLAYER, "actor 33 160 39 1 0 -1 -1 0 20 0 0 -1 0");
        Fighter f = Play.fighter(1);
        Actor.player.keys = 1 << Canvas.DOWN;
        Play.frames(2);
        assertTrue(Actor.player.isBlocking());
        // Blocking at x 100, the player goes unseen by the fighter 60 px away. Moved to 42 px
        // away, the fighter sees the player and charges up in state 220.
        assertEquals(0, f.mode);
        f.placeAt(142, 39);
        Play.frames(1);
        assertEquals(1, f.mode);
        assertEquals(220, f.state);
        Play.frames(Fighter.chargeTimes[0]);
        // The alarm is still off after chargeTimes[0] frames and is on two frames later, with the
        // fighter in state 90.
        assertFalse(Game.alarm);
        Play.frames(2);
        assertTrue(Game.alarm);
        assertEquals(90, f.state);
    }

    @Test
    public void aStrikeFromBehindKnocksDownAndFromTheFrontFirstTurnsToCombat() {
        for (int facing = 0; facing <= 1; facing++) {
            // the player stands in a column, out of the fighter's sight
            Play.stage("stage 1 0 0", "row ..............................", "row ....~~........................",
                    "row ##############################", PLAYER, "actor 33 125 39 " + facing + " 0 -1 -1 0 20 0 0 -1 0");
            Fighter f = Play.fighter(1);
            Actor.player.keys = 1 << Canvas.FIRE;
            Play.frames(1);
            // Tiles 4 and 5 of the middle row hide the player at x 80 to 119. The fighter stands
            // 25 px away, within the strike's 30 px reach. On the first frame Unit sends event 13
            // only to actors it faces; a fighter facing left meets the strike head-on and turns to
            // mode 2, while one facing right is struck from behind.
            assertEquals(facing == 1 ? 2 : 0, f.mode);
            // The strike lands only when its action ends, so health is still 100 here.
            assertEquals(100, f.health);
            while (Actor.player.action == 3) {
                Play.frames(1);
            }
            assertEquals(70, f.state);
        }
    }
}
