/*
 * Picks one of six fixed colors from a number string parsed by Integer.decode, using the value
 * modulo six.
 */
package de.syralio.assist.android.ui.activity.overlay;

import android.graphics.Color;
import android.util.Log;

public class ColorUtil {

    private static int[] colors = {Color.YELLOW,Color.GREEN,Color.RED,Color.BLUE,Color.CYAN,Color.MAGENTA};

    public static int pickColor(String hex){
        int id = 0;
        try {
            id = Integer.decode(hex);
        } catch (NumberFormatException e){
            Log.e("ColorUtil", e.getMessage());
        }
        // Example: "0x07" decodes to 7, and 7 % 6 = 1 gives green; text that does not parse leaves
        // id at 0, which gives yellow.
        id = id % colors.length;
        return colors[id];
    }
}
