import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the portal's modal box run by screen 13. It shows the message given to
 * DeviceInfo.showMessage until the player selects or goes back; the online portal itself is not
 * rebuilt.
 */
final class OptionsMenu {

    /** Command codes the game passes: 25 select and 26 back close the box. */
    static final int SELECT = 25;
    static final int BACK = 26;

    /** Returns true once no box is shown, so the game goes back to its menu. */
    static boolean handleKey(int cmd) {
        // Any other command leaves the box open.
        if (cmd == SELECT || cmd == BACK) {
            DeviceInfo.clearMessage();
        }
        // This is also true when no box was shown before the key.
        return DeviceInfo.message == null;
    }

    static void paint(Graphics g) {
        if (DeviceInfo.message == null) {
            return;
        }
        int w = DeviceInfo.width;
        int h = DeviceInfo.height;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        // One line with its top at mid-height, centred. Nothing wraps, so long text runs past the
        // screen edges.
        g.drawString(DeviceInfo.message, w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
