// Stand-in for the Android support library's MultiDexApplication (not served here): an Application
// that installs MultiDex when it attaches.
package android.support.multidex;

import android.app.Application;
import android.content.Context;

public class MultiDexApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
