package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KeyMapper {
    /** True if the device should perform a getGameAction conversion, otherwise false */
    public static boolean useNativeGameAction = false;

    public static void initDisplay(MIDlet mid) {
        Display.getDisplay(mid);
    }

    public static int toGameAction(Canvas canvas, int keyCode) {
        int i;
        if (useNativeGameAction) {
            try {
                return canvas.getGameAction(keyCode);
            } catch (Exception e) {
                System.out.println("invalid getGameAction key");
                // 999 is returned as a no-action result, so callers must not treat it as a real
                // game action.
                return 999;
            }
        } else {
        	// fixed table of {key code, game action}: negative codes are device-specific keys,
        	// the rest are the number keys, '*' and '#'
            int[][] map = {{-1, 1}, {-4, 5}, {-2, 6}, {-3, 2}, {-6, 2}, {-7, 5}, {-5, 8}, {-10, 8}, {49, 0}, {50, 1},
                    {51, 0}, {52, 2}, {53, 8}, {54, 5}, {55, 9}, {56, 6}, {57, 10}, {48, 0}, {42, 11}, {35, 12}};
            // Linear scan, first matching key code wins.
            for (i = 0; i < map.length; i++) {
                if (map[i][0] == keyCode) {
                    return map[i][1];
                }
            }
            // Codes missing from the table fall back to the platform mapping; if that throws, the
            // 999 result is kept.
            int action = 999;
            try {
                action = canvas.getGameAction(keyCode);
            } catch (Exception e2) {
            }
            return action;
        }
    }
}
