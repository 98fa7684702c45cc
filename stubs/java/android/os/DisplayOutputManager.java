/*
 * Stand-in for the device vendor's display output manager, which SDK 35 lacks: it drives no
 * display, it only keeps the mode of each screen and the mirror state so that what is set reads
 * back.
 */
package android.os;

public class DisplayOutputManager {
    public static final int SCREEN_0 = 0;
    public static final int SCREEN_1 = 1;
    public static final int DISPLAY_TYPE_HDMI = 4;

    private static final String[] sModes = {"1920x1080p-60", "1920x1080p-60"};
    private static int sMirror = 0;

    public DisplayOutputManager() {
    }

    public String getCurrentMode(int screen, int type) {
        synchronized (sModes) {
            return sModes[screen];
        }
    }

    public void setMode(int screen, int type, String mode) {
        synchronized (sModes) {
            sModes[screen] = mode;
        }
    }

    public void saveConfig() {
    }

    public int getMirror() {
        return sMirror;
    }

    public int setMirror(int mirror) {
        sMirror = mirror;
        return 0;
    }
}
