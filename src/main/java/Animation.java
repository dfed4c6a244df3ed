import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The frame sequences of one actor kind or effect, read from /anim.txt: for each action the
 * frame numbers it plays, and for each frame a rectangle on the sheet with the point it is drawn
 * from. The art is missing: /sheet.png is one blank placeholder image, so frames show as plain
 * blocks of their size.
 */
public final class Animation {

    public static Animation[] all = new Animation[64]; // every animation by number
    static Image sheet;

    int[][] sequences = new int[75][]; // per action: its frame numbers
    Vector rects = new Vector(); // per frame: x, y, width, height, drawn-from x, drawn-from y

    /**
     * Reads the sheet and every animation.
     */
    static void load() throws IOException {
        sheet = Image.createImage(Animation.class.getResourceAsStream("/sheet.png"));
        Vector records = Game.records(Game.read("/anim.txt"));
        Animation anim = null;
        for (int r = 0; r < records.size(); r++) {
            String[] w = (String[]) records.elementAt(r);
            int[] numbers = new int[w.length - 1];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(w[1 + i]);
            }
            if (w[0].equals("anim")) {
                anim = all[numbers[0]] = new Animation();
            } else if (w[0].equals("frame")) {
                anim.rects.addElement(numbers);
            } else if (w[0].equals("seq")) {
                anim.sequences[numbers[0]] = new int[numbers.length - 1];
                System.arraycopy(numbers, 1, anim.sequences[numbers[0]], 0, numbers.length - 1);
            }
        }
    }

    public int frameCount(int seq) {
        return sequences[seq].length;
    }

    public int frameAt(int seq, int i) {
        return sequences[seq][i];
    }

    /**
     * Draws a frame with its drawn-from point at (x, y), mirrored by flipX and flipY.
     */
    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int n, boolean b) {
        int[] r = (int[]) rects.elementAt(frame);
        int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        g.drawRegion(sheet, r[0], r[1], r[2], r[3], transform, x - (flipX ? r[2] - r[4] : r[4]),
                y - (flipY ? r[3] - r[5] : r[5]), Graphics.TOP | Graphics.LEFT);
    }
}
