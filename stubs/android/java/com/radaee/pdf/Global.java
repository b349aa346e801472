// Stand-in for the PDF library's global settings (com.radaee.pdf.Global): plain fields, nothing to load.
package com.radaee.pdf;

import android.app.Activity;

public class Global {
    public static int thumbViewHeight = 100;
    public static int selColor = 0xFFFF8F00;
    public static int thumbViewBgColor = 0xFFE0E0E0;
    public static int def_view = 3;

    public static boolean Init(Activity act) {
        return true;
    }
}
