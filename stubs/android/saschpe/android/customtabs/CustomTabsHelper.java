package saschpe.android.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CustomTabsHelper of the saschpe "android-customtabs" library, which no registry
 * serves. Opens a uri in a Custom Tab through androidx.browser when an installed browser offers
 * the Custom Tabs service, and hands it to a {@link CustomTabFallback} otherwise.
 */
public final class CustomTabsHelper {
    /**
     * Extra of the Custom Tabs protocol: an intent for a service the browser binds to, keeping
     * the app's process alive while the tab is shown.
     */
    private static final String EXTRA_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE";

    private CustomTabsHelper() {
    }

    /**
     * Opens a uri when no Custom Tabs provider is installed.
     */
    public interface CustomTabFallback {
        void openUri(Context context, Uri uri);
    }

    /**
     * Adds to the Custom Tab intent the keep-alive extra that points the browser at
     * {@link KeepAliveService}.
     */
    public static void addKeepAliveExtra(Context context, Intent intent) {
        Intent keepAliveIntent = new Intent().setClassName(context.getPackageName(), KeepAliveService.class.getName());
        intent.putExtra(EXTRA_KEEP_ALIVE, keepAliveIntent);
    }

    /**
     * Launches the uri in a Custom Tab of the preferred provider (the default browser when it
     * offers Custom Tabs, else any installed browser that does). Without a provider the fallback,
     * when given, opens the uri instead.
     */
    public static void openCustomTab(Context context, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        String packageName = CustomTabsClient.getPackageName(context, getBrowserPackages(context));
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(context, uri);
            }
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(context, uri);
        }
    }

    private static List<String> getBrowserPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        List<String> packages = new ArrayList<String>();
        for (ResolveInfo info : packageManager.queryIntentActivities(browserIntent, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }
}
