/*
 * Runs the app in Robolectric as a launcher would and prints what the screen shows. If the
 * referrer system property is set, an install-referrer broadcast carrying it goes out first. Then
 * the manifest's launcher activity is built and the main looper runs for three seconds. Finally it
 * prints whether the web view, the progress image and the no-internet text are shown, and which
 * URL the web view last loaded.
 */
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

// The README's start command, no test: Robolectric hosts the app and this does the phone's part.
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Set with -Dreferrer=..., the value reaches any receiver the manifest registers for this
        // action before the activity exists.
        System.getProperty("referrer")?.let {
            app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", it))
        }
        // The !! is there because a package with no launcher activity gets null here.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // Three seconds covers work posted with a delay, such as the page load that
        // MainActivityTest sees two seconds after start.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        for (id in listOf(R.id.wvMain, R.id.progressIv, R.id.tvNoInet)) {
            val view = activity.findViewById<View>(id)
            // isShown also needs every parent to be visible, so it is stricter than the visibility
            // check in MainActivityTest.
            println(activity.resources.getResourceEntryName(id) + ": " + if (view.isShown) "shows" else "hidden")
        }
        println("URL: " + shadowOf(activity.findViewById<WebView>(R.id.wvMain)).lastLoadedUrl)
    }
}
