import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start: shows the Game canvas and sets its frame loop going.
 */
public final class GameMIDlet extends MIDlet {

    private Game game; // made on the first start; a resume goes on with it

    protected void startApp() throws MIDletStateChangeException {
        if (game != null) {
            return;
        }
        try {
            game = new Game();
            Game.display = Display.getDisplay(this);
            Game.display.setCurrent(game);
            new Thread(game).start();
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.toString());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
