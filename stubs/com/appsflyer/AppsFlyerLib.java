// Stand-in for the AppsFlyer attribution SDK, an ad-attribution service that can't be reached here.
// It holds no anonymous classes: javac would name the third AppsFlyerLib$3, the project's own class.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/** Keeps the app's listener, gives the install its id and attributes the links that open activities. */
public class AppsFlyerLib implements Application.ActivityLifecycleCallbacks {
    private static final String UID = "uid";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    static AppsFlyerConversionListener ˏॱ;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * This stub keeps only the listener and ignores the dev key and context; the SDK uses the key
     * to identify the app to AppsFlyer.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        ˏॱ = listener;
        return this;
    }

    /**
     * This stub only registers for activity callbacks, while the SDK also reports the launch to
     * AppsFlyer's servers.
     */
    public void startTracking(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /** Made once, from the time and a random part, and kept for later starts. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = preferences(context);
        String uid = preferences.getString(UID, null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Long.toHexString(new SecureRandom().nextLong());
            preferences.edit().putString(UID, uid).apply();
        }
        return uid;
    }

    static void access$2500(Map<String, String> map) {
        if (ˏॱ != null) {
            ˏॱ.onAppOpenAttribution(map);
        }
    }

    static void access$1700(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Uri link = activity.getIntent().getData();
        if (link != null) {
            Map<String, String> attribution = new HashMap<>();
            attribution.put("link", link.toString());
            q.lookUp(link, new AppsFlyerLib$3(this, attribution, new WeakReference<>(activity)));
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
