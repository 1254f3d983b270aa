// Stand-in for the support library's android.support.v4.hardware.display.DisplayManagerCompat
// (the support library is not served here; an Android build's jetifier points ACRA 4.9.2 at
// AndroidX instead). ACRA lists the displays in every crash report through it.
package android.support.v4.hardware.display;

import android.content.Context;
import android.view.Display;

public final class DisplayManagerCompat {

    private final androidx.core.hardware.display.DisplayManagerCompat mDisplays;

    private DisplayManagerCompat(Context context) {
        mDisplays = androidx.core.hardware.display.DisplayManagerCompat.getInstance(context);
    }

    public static DisplayManagerCompat getInstance(Context context) {
        return new DisplayManagerCompat(context);
    }

    public Display[] getDisplays() {
        return mDisplays.getDisplays();
    }
}
