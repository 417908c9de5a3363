// Stand-in for the Android support library's MultiDex (not served here). The platforms this build
// runs on (API 21 and up) load every dex file themselves, so installing has nothing left to do.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    /**
     * This is empty on every API level; the library's install loads secondary dex files below API
     * 21.
     */
    public static void install(Context context) {
    }
}
