package com.jalritec.luvli

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

// The README's start command: Robolectric hosts the app, and this does the phone's part. It is no
// test (surefire's default names don't match it); run it with -Dtest=AppLauncher [-Dreferrer=...].
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // As the store does after an install.
        System.getProperty("referrer")?.let {
            app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", it))
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        for (name in listOf("wvMain", "progressIv", "tvNoInet")) {
            val view = activity.findViewById<View>(activity.resources.getIdentifier(name, "id", app.packageName))
            println(name + ": " + if (view.isShown) "shows" else "hidden")
        }
        println("URL: " + shadowOf(activity.findViewById<WebView>(R.id.wvMain)).lastLoadedUrl)
    }
}
