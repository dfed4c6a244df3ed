import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world and the frame loop, on the canvas the MIDlet shows.
 *
 * The stage comes from /stage.txt: the header, the tile rows (20 units a tile), the actors and
 * their routes. Each frame runs the alarm and lock counters, every actor, the camera and the
 * checkpoint, then paints the tiles, the actors by layer and the HUD. All world state is static,
 * as the actors read it.
 */
public final class Game extends Canvas implements Runnable {

    // === STAGE ===
    public static int stage;
    public static int level; // difficulty 0..3
    public static boolean isPlayer; // player mode
    public static int mapWidth; // in tiles
    public static int mapHeight;
    static byte[] map;
    static int[][][] routes; // per route its waypoints: x, y, code, argument, wait, target actor

    // Tile rows are written with these characters: nothing, floor piece, column, solid
    static final String TILE_CHARS = ".=~#";
    static final byte[] TILE_VALUES = {0, 2, 6, -1};

    // sin 0..90 degrees with 8 fractional bits
    static final int[] SINE = {0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79,
        83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158,
        161, 165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215,
        217, 219, 222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248,
        249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256};

    // === WORLD STATE ===
    public static int cameraX; // top left of the 240 x 320 view
    public static int cameraY;
    public static boolean alarm;
    static boolean alarmRequested;
    static int alarmTime; // frames of alarm left after the last request
    static int alert; // frames of alert left
    static int meter;
    public static int lockFrame = -1; // the lock counter: -1 when no lock runs
    public static boolean saveDirty; // take a checkpoint at the end of the frame
    public static int foes; // living fighters near the camera, counted as they paint
    public static long timeTick;
    public static Graphics sprites; // the off-screen buffer the actors paint into
    static Image buffer;
    static Display display; // where the rumble is felt
    static Vector effects = new Vector(); // type, sequence, x, y, flipped, frames left

    public Game() throws IOException {
        setFullScreenMode(true);
        Animation.load();
        load(read("/stage.txt"));
        buffer = Image.createImage(240, 320);
        sprites = buffer.getGraphics();
    }

    // =========================================================================
    // STAGE DATA
    // =========================================================================

    static String read(String name) throws IOException {
        InputStream in = Game.class.getResourceAsStream(name);
        StringBuffer text = new StringBuffer();
        for (int c = in.read(); c != -1; c = in.read()) {
            text.append((char) c);
        }
        in.close();
        return text.toString();
    }

    /**
     * @return the words of each line that is neither empty nor a # comment
     */
    static Vector records(String text) {
        Vector records = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            Vector words = new Vector();
            for (int i = start; i < end; ) {
                int j = text.indexOf(' ', i);
                j = j < 0 || j > end ? end : j;
                if (j > i) {
                    words.addElement(text.substring(i, j).trim());
                }
                i = j + 1;
            }
            start = end + 1;
            if (words.size() > 0 && !((String) words.elementAt(0)).startsWith("#")) {
                String[] record = new String[words.size()];
                words.copyInto(record);
                records.addElement(record);
            }
        }
        return records;
    }

    /**
     * Loads a stage: header, tile rows, actors and routes. Creates the player and the actors,
     * enters them and takes the first checkpoint.
     */
    static void load(String text) {
        Vector records = records(text);
        Vector rows = new Vector();
        Vector list = new Vector();
        Vector routeList = new Vector();
        Actor.actorList.removeAllElements();
        Actor.links.removeAllElements();
        effects.removeAllElements();
        Fighter.slots = new Fighter[3];
        for (int r = 0; r < records.size(); r++) {
            String[] w = (String[]) records.elementAt(r);
            if (w[0].equals("stage")) {
                // stage number, difficulty level, player mode
                stage = Integer.parseInt(w[1]);
                level = Integer.parseInt(w[2]);
                isPlayer = !w[3].equals("0");
            } else if (w[0].equals("row")) {
                rows.addElement(w[1]);
            } else if (w[0].equals("route")) {
                routeList.addElement(new Vector());
            } else if (w[0].equals("wp")) {
                // x y code argument wait target
                int[] waypoint = new int[6];
                for (int i = 0; i < 6; i++) {
                    waypoint[i] = Integer.parseInt(w[1 + i]);
                }
                ((Vector) routeList.lastElement()).addElement(waypoint);
            } else if (w[0].equals("actor")) {
                // kind x y facingLeft baseFlags slotIds[0..6] route [back top front bottom]
                int kind = Integer.parseInt(w[1]);
                Actor a = kind == 1 ? new Unit() : kind == 33 ? new Fighter() : new Actor();
                a.kind = kind;
                a.placeAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                a.facingLeft = w[4].equals("1");
                a.baseFlags = Integer.parseInt(w[5]);
                for (int i = 0; i < 7; i++) {
                    a.slotIds[i] = Short.parseShort(w[6 + i]);
                }
                a.route = Integer.parseInt(w[13]);
                if (w.length > 14) {
                    a.hitBox = new int[4];
                    for (int i = 0; i < 4; i++) {
                        a.hitBox[i] = Integer.parseInt(w[14 + i]);
                    }
                }
                if (kind == 1) {
                    Actor.player = (Unit) a;
                }
                list.addElement(a);
            }
        }
        mapWidth = ((String) rows.elementAt(0)).length();
        mapHeight = rows.size();
        map = new byte[mapWidth * mapHeight];
        for (int i = 0; i < map.length; i++) {
            map[i] = TILE_VALUES[TILE_CHARS.indexOf(((String) rows.elementAt(i / mapWidth)).charAt(i % mapWidth))];
        }
        routes = new int[routeList.size()][][];
        for (int i = 0; i < routes.length; i++) {
            Vector waypoints = (Vector) routeList.elementAt(i);
            routes[i] = new int[waypoints.size()][];
            waypoints.copyInto(routes[i]);
        }
        alarm = false;
        alarmRequested = false;
        alarmTime = 0;
        meter = 100;
        Actor.actors = new Actor[list.size()];
        list.copyInto(Actor.actors);
        for (int i = 0; i < Actor.actors.length; i++) {
            Actor.actors[i].enter();
            Actor.actors[i].activate();
        }
        checkpoint(false);
    }

    // =========================================================================
    // FRAME LOOP
    // =========================================================================

    public void run() {
        while (true) {
            tick();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame of the world.
     */
    static void tick() {
        timeTick++;
        // a request of the last frame holds the alarm, which ends 200 frames after the last one
        if (alarmRequested) {
            alarmTime = 200;
        }
        alarmRequested = false;
        alarm = alarmTime > 0;
        if (alarm) {
            alarmTime--;
        }
        if (lockFrame >= 0) {
            lockFrame--;
        }
        if (alert > 0) {
            alert--;
        }
        for (int i = 0; i < Actor.actorList.size(); i++) {
            ((Actor) Actor.actorList.elementAt(i)).update();
        }
        cameraX = Math.max(0, Math.min(Actor.player.posX - 120, mapWidth * 20 - 240));
        cameraY = Math.max(0, Math.min(Actor.player.posY - 200, mapHeight * 20 - 320));
        Actor.cameraYFixed = cameraY << 8;
        age(effects);
        age(Actor.links);
        if (Actor.player.strength <= 0) {
            // beaten: back to the checkpoint, with the strength and no alarm
            checkpoint(true);
            Actor.player.strength = Unit.maxStrength;
            alarmRequested = false;
            alarmTime = 0;
        } else if (saveDirty) {
            checkpoint(false);
        }
    }

    /**
     * Saves or restores every stage actor, in stage order.
     */
    static void checkpoint(boolean restore) {
        Actor.savedCount = 0;
        for (int i = 0; i < Actor.actors.length; i++) {
            if (restore) {
                Actor.actors[i].restoreState();
            } else {
                Actor.actors[i].saveState();
            }
        }
        saveDirty = false;
    }

    /**
     * Counts down the frames left, the last entry of each item, and drops the items run out.
     */
    static void age(Vector items) {
        for (int i = items.size() - 1; i >= 0; i--) {
            int[] item = (int[]) items.elementAt(i);
            if (--item[item.length - 1] < 0) {
                items.removeElementAt(i);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        Actor.player.keys |= 1 << getGameAction(keyCode);
    }

    protected void keyReleased(int keyCode) {
        Actor.player.keys &= ~(1 << getGameAction(keyCode));
    }

    protected void paint(Graphics g) {
        draw();
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the tiles, the actors by layer, the effects, the attack traces and the HUD into the
     * off-screen buffer.
     */
    static void draw() {
        Graphics g = sprites;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int y = cameraY / 20 * 20; y < cameraY + 320; y += 20) {
            for (int x = cameraX / 20 * 20; x < cameraX + 240; x += 20) {
                int tile = tileAt(x, y);
                if (tile != 0) {
                    g.setColor(tile == 6 ? 0x204080 : tile == 2 ? 0x806040 : 0x505050);
                    g.fillRect(x - cameraX, y - cameraY, 20, 20);
                }
            }
        }
        foes = 0;
        for (int layer = 0; layer < 4; layer++) {
            for (int i = 0; i < Actor.actorList.size(); i++) {
                Actor a = (Actor) Actor.actorList.elementAt(i);
                if (a.layer == layer) {
                    a.paint(g, cameraX, cameraY);
                }
            }
        }
        for (int i = 0; i < effects.size(); i++) {
            int[] fx = (int[]) effects.elementAt(i);
            Animation anim = Animation.all[fx[0]];
            anim.draw(g, fx[2] - cameraX, fx[3] - cameraY, fx[4] != 0, false,
                    anim.frameAt(fx[1], anim.frameCount(fx[1]) - 1 - fx[5] / 2), 0, false);
        }
        g.setColor(0xffff00);
        for (int i = 0; i < Actor.links.size(); i++) {
            int[] link = (int[]) Actor.links.elementAt(i);
            g.drawLine(link[0] - cameraX, link[1] - cameraY, link[2] - cameraX, link[3] - cameraY);
        }
        g.setColor(0xffffff);
        g.drawString("STR " + Actor.player.strength + "  METER " + meter + "  FOES " + foes, 2, 2,
                Graphics.TOP | Graphics.LEFT);
        if (alarm || alert > 0) {
            g.setColor(alarm ? 0xff0000 : 0xffff00);
            g.drawString(alarm ? "ALARM" : "ALERT", 2, 18, Graphics.TOP | Graphics.LEFT);
        }
    }

    // =========================================================================
    // THE ALARM AND WHAT IS SEEN OR FELT
    // =========================================================================

    /**
     * Requests the alarm: Game.alarm reads true from the next frame on.
     */
    public static void raiseAlarm() {
        alarmRequested = true;
    }

    /**
     * -1 raises the alert; other values set its frames left.
     */
    public static void setAlert(int frames) {
        alert = frames < 0 ? 100 : frames;
    }

    public static void adjustMeter(int amount) {
        meter += amount;
    }

    public static void rumble(int strength) {
        if (display != null) {
            display.vibrate(100 + 200 * strength);
        }
    }

    /**
     * Shows sequence param of animation type at a point, once through.
     */
    public static void spawnFx(int type, int param, int x, int y, int dir, int n) {
        effects.addElement(new int[] {type, param, x, y, dir, Animation.all[type].frameCount(param) * 2 - 1});
    }

    // =========================================================================
    // TILES
    // =========================================================================

    /**
     * @return the tile at a world point, 0 outside the stage
     */
    public static int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth * 20 || y >= mapHeight * 20) {
            return 0;
        }
        return map[y / 20 * mapWidth + x / 20];
    }

    /**
     * Sets w x h tiles from the tile at (x, y).
     */
    public static void setTile(int x, int y, int w, int h, byte value) {
        for (int row = y / 20; row < y / 20 + h; row++) {
            for (int column = x / 20; column < x / 20 + w; column++) {
                map[row * mapWidth + column] = value;
            }
        }
    }

    /**
     * A solid tile or a floor piece 2 holds an actor up.
     */
    static boolean isFloor(int tile) {
        return (tile & 0xffffff80) != 0 || tile == 2;
    }

    /**
     * @return the row of the first floor at or below the point: the floor it stands on
     */
    public static int tileAtFloor(int x, int y) {
        int row = Math.max(0, y / 20);
        while (row < mapHeight && !isFloor(tileAt(x, row * 20))) {
            row++;
        }
        return row;
    }

    // =========================================================================
    // MATHS
    // =========================================================================

    /**
     * @return the direction of an offset in degrees 0..359: 0 is +x, 90 up the screen
     */
    public static int angleTo(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // the first-quadrant angle is the largest whose tangent is at most ay / ax
        int angle = 0;
        while (angle < 90 && SINE[angle + 1] * ax <= ay * SINE[89 - angle]) {
            angle++;
        }
        if (dx < 0) {
            angle = 180 - angle;
        }
        if (dy > 0) {
            angle = 360 - angle;
        }
        return angle % 360;
    }

    /**
     * @return sin or cos of an angle in degrees, with 8 fractional bits
     */
    public static int trig(int angle, boolean sin) {
        angle = ((sin ? angle : angle + 90) % 360 + 360) % 360;
        int v = SINE[angle % 180 <= 90 ? angle % 180 : 180 - angle % 180];
        return angle >= 180 ? -v : v;
    }

    /**
     * @return the length of an offset, rounded down
     */
    public static int distance(int dx, int dy) {
        int n = dx * dx + dy * dy;
        int x = n;
        for (int y = (x + 1) / 2; y < x; y = (x + n / x) / 2) {
            x = y;
        }
        return x;
    }
}
