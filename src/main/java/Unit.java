import javax.microedition.lcdui.Canvas;

/**
 * The player, steered from the phone's keys as the Game hands them on: left and right walk,
 * down blocks while held, fire strikes.
 *
 * Actions: 0 stand, 1 walk, 2 block, 3 strike, 4 beaten, 5 held.
 */
public final class Unit extends Actor {

    public static final int unitSize = 25; // a unit of strength: the fighters' damage is a share of it
    public static final int maxStrength = 4 * unitSize;

    public int strength = maxStrength; // 0: beaten until the checkpoint is restored
    public Actor owner; // the actor holding the player, or null
    public int keys; // held game actions: bit 1 << Canvas.LEFT and so on

    /**
     * Walks, blocks or strikes; held, the player moves with the holder until it leaves combat or
     * goes down.
     */
    public void update() {
        if (owner != null && (owner.mode != 2 || !owner.isAlive())) {
            owner = null;
        }
        velX = 0;
        if (owner != null) {
            velX = owner.velX;
            setAction(5);
        } else if (strength <= 0) {
            setAction(4);
        } else if (action == 3) {
            if (actionDone) {
                // the strike lands at its end on the actors in front within reach
                for (int i = 0; i < actorList.size(); i++) {
                    Actor other = (Actor) actorList.elementAt(i);
                    if (other != this && isFacing(other) && isWithin(other.posX, other.posY, 30)) {
                        other.onHit(this, 5, unitSize);
                    }
                }
                setAction(0);
            }
        } else if ((keys & 1 << Canvas.FIRE) != 0) {
            keys &= ~(1 << Canvas.FIRE);
            setAction(3);
            // attack from the front: the actors in front hear it first
            for (int i = 0; i < actorList.size(); i++) {
                Actor other = (Actor) actorList.elementAt(i);
                if (other != this && isFacing(other)) {
                    other.handleEvent(13, posX, posY, 0);
                }
            }
        } else if ((keys & 1 << Canvas.DOWN) != 0) {
            setAction(2);
        } else {
            if ((keys & 1 << Canvas.LEFT) != 0) {
                velX = -512;
            } else if ((keys & 1 << Canvas.RIGHT) != 0) {
                velX = 512;
            }
            if (velX != 0) {
                facingLeft = velX < 0;
            }
            setAction(velX == 0 ? 0 : 1);
        }
        stepPhysics();
    }

    public void onHit(Actor attacker, int attackType, int damage) {
        strength = Math.max(0, strength - damage);
    }

    /**
     * @return 0 while the player can be targeted, 1 while beaten
     */
    public int getPhase() {
        return strength > 0 ? 0 : 1;
    }

    public boolean isBlocking() {
        return action == 2;
    }

    public boolean isAirborne() {
        return !Game.isFloor(tileAt(0, 1));
    }

    /**
     * Back to the standard box.
     */
    public void stepBack() {
        System.arraycopy(hitBoxTemplate, 0, hitBox, 0, 4);
    }
}
