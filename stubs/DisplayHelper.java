import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the "more games" promotion helper, a device and network service that is not part
 * of this game. It offers no promotion: isTouchDevice() is false, so MenuScreen3 keeps the promo
 * row out of the main menu, and the promo screen (MenuScreen3 state 7) ends at once if reached.
 */
final class DisplayHelper
{
    static void init(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    static boolean isTouchDevice() {
        return false;
    }

    static int getDeviceType() {
        return 0;
    }

    static void showMessage(String text, int type) {
    }

    static boolean isCompleted(int key) {
        return true;
    }

    static void drawHud(Graphics g) {
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }
}
