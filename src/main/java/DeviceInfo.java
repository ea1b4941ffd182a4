import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the platform helper the game asks about the device: touch screen, menu layout,
 * which portal links the main menu shows, pointer notifications and the portal's message box.
 * The online portal behind those links is a service that is not rebuilt here: the message box
 * only shows its text until the player closes it (see OptionsMenu).
 */
final class DeviceInfo {

    static MIDlet midlet;
    static Canvas canvas;
    static int width;
    static int height;
    /** Last pointer position reported by the canvas, in the game's portrait coordinates. */
    static int pointerX;
    static int pointerY;
    static boolean pointerDown;
    /** Text of the portal message box, or null while none is shown. */
    static String message;
    /**
     * Kept as given; clearMessage leaves it unchanged.
     */
    static int messageType;

    /**
     * Until this runs canvas is null, and isTouchDevice reports a keypad phone.
     */
    static void init(MIDlet m, Canvas c, int w, int h) {
        midlet = m;
        canvas = c;
        width = w;
        height = h;
    }

    /** The alternative main menu (with the second portal link, entry 16) is not used. */
    static boolean isAltLayout() {
        return false;
    }

    /** 1 on a touch screen, 0 on a keypad phone. */
    static int getDeviceType() {
        return isTouchDevice() ? 1 : 0;
    }

    /** Main-menu entry 15, the first portal link, is shown. */
    static boolean hasSoftKeyLeft() {
        return true;
    }

    /** Main-menu entry 16 exists only in the alternative layout, which is not used. */
    static boolean hasSoftKeyRight() {
        return isAltLayout();
    }

    static boolean isLargeMenu() {
        return false;
    }

    static boolean isTouchDevice() {
        return canvas != null && canvas.hasPointerEvents();
    }

    static void trackPointer(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDown = true;
    }

    static void releasePointer(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDown = false;
    }

    /**
     * A non-null text makes OptionsMenu paint the box and keeps its handleKey returning false.
     */
    static void showMessage(String s, int type) {
        message = s;
        messageType = type;
    }

    static void clearMessage() {
        message = null;
    }
}
