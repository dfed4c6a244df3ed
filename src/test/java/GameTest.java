/*
 * Checks Game's static helpers and the full start-up. angleTo returns screen angles in degrees;
 * tileAtFloor reads floor tiles under a point, which decides who a fighter can target. The last
 * test builds a real Game on the shipped stage and drives it with key events.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {

    @Test
    public void angleToRunsCounterclockwiseFromPlusXWithNinetyUpTheScreen() {
        // Screen y grows downward, so (0, -10) points up the screen at 90 and the angles grow
        // counterclockwise as seen on screen.
        assertEquals(0, Game.angleTo(10, 0));
        assertEquals(45, Game.angleTo(10, -10));
        assertEquals(90, Game.angleTo(0, -10));
        assertEquals(135, Game.angleTo(-10, -10));
        assertEquals(180, Game.angleTo(-10, 0));
        assertEquals(225, Game.angleTo(-10, 10));
        assertEquals(270, Game.angleTo(0, 10));
        assertEquals(315, Game.angleTo(10, 10));
    }

    @Test
    public void aFighterTargetsOnlyAPlayerOnItsOwnFloor() {
        // over the ground: a column (not a floor) and an upper floor of floor pieces
        Play.stage("stage 1 0 0", "row ..............................", "row ..............................",
                "row ..........~~~~~======.........", "row ..............................",
                "row ..............................", "row ##############################",
                "actor 1 500 99 0 0 -1 -1 0 0 0 0 -1 0", "actor 33 400 39 0 0 -1 -1 0 20 0 0 -1 0");
        Fighter f = Play.fighter(1);
        // The fighter at x 400 stands on the floor pieces and the player at x 500 on the ground,
        // so one frame leaves the fighter in mode 0. Moved down to y 99, it reaches state 40.
        assertEquals(2, Game.tileAtFloor(400, 39));
        assertEquals(5, Game.tileAtFloor(250, 39));
        assertEquals(5, Game.tileAtFloor(500, 84));
        Play.frames(1);
        assertEquals(39, f.posY);
        assertEquals(0, f.mode);
        f.placeAt(400, 99);
        Play.frames(1);
        assertEquals(40, f.state);
    }

    @Test
    public void theGameStartsOnTheShippedStageAndHandsTheKeysToThePlayer() throws Exception {
        Game game = new Game();
        assertTrue(Actor.actors[1] instanceof Fighter);
        int x = Actor.player.posX;
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        Play.frames(5);
        game.keyReleased(game.getKeyCode(Canvas.RIGHT));
        Play.frames(1);
        // A velX of 512 is 2 px a frame in 8-bit fixed point, so five frames with RIGHT held move
        // the player 10 px. The frame after the release adds nothing.
        assertEquals(x + 10, Actor.player.posX);
    }
}
