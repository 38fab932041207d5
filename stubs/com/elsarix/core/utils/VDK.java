// Stand-in for the maker's core library (com.elsarix.core): the developer-key (licence) check. The
// maker's key server and library can't be had here, so this stand-in refuses every key.
package com.elsarix.core.utils;

import android.app.Activity;

public class VDK
{
    public static boolean v( Activity activity, String key, int extensionId )
    {
        return false;
    }
}
