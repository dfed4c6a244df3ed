/*
 * Gives the tests an lcdui runtime with no window. The static block builds an EmulatorContext,
 * installs a J2SEDevice with the default device description and then loads the shipped animations
 * once per class load. The stage and frames methods let tests load a level from text and tick
 * Game's loop, and fighter reads back the resulting actors.
 */
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's device without a window, the shipped animations, and stages loaded
 * and run by the Game.
 */
final class Play {

    // three rows: two of air over a floor, feet at y 39
    static final String FLAT = "row ..............................\nrow ..............................\n"
            + "row ##############################\n";

    static {
        // getDisplayComponent returns null, so no window is created. Display, fonts and input come
        // from MicroEmulator's J2SE classes.
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            final InputMethod input = new J2SEInputMethod();

            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resources, including the game's data, are read from the test classpath.
            public java.io.InputStream getResourceAsStream(String name) {
                return Play.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        J2SEDevice device = new J2SEDevice();
        // The device must be installed with DeviceFactory.setDevice before any lcdui object is
        // made, so this runs before the animations load.
        device.init(context, "org/microemu/device/default/device.xml");
        DeviceFactory.setDevice(device);
        try {
            Animation.load();
        } catch (java.io.IOException e) {
            // A static initializer cannot throw a checked exception, so the failure is rethrown
            // unchecked and the class fails to load.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads a stage from its lines.
     */
    static void stage(String... lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            // Every line gets its newline. Multi-row strings that already end in one therefore
            // leave an empty line in the text.
            text.append(line).append('\n');
        }
        Game.load(text.toString());
    }

    /**
     * Runs frames of the game loop.
     */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Game.tick();
        }
    }

    static Fighter fighter(int index) {
        // The cast fails with ClassCastException if the actor at that index is not a Fighter.
        // Index 1 is the first actor listed after the player.
        return (Fighter) Actor.actors[index];
    }
}
