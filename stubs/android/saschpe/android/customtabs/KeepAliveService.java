package saschpe.android.customtabs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for the keep-alive service of the saschpe "android-customtabs" library, which no
 * registry serves. The browser binds to it while a Custom Tab opened with
 * {@link CustomTabsHelper#addKeepAliveExtra} is shown; the binding keeps the app's process alive.
 */
public class KeepAliveService extends Service {
    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
