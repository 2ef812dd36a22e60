/*
 * Shared static screen size, UI scale factors (1 by default) and the UILoader.
 */
package elvitia.statics;

import elvitia.utility.UILoader;

public class Resolution {
    public static double Width, Height;
    public static double scaleX = 1, scaleY = 1;
    public static UILoader uiLoader;
}
