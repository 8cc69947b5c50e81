/*
 * Drives MainActivity inside Robolectric and checks its behaviour from outside. It covers the page
 * URL built from the saved referrer, the install id and a token; the progress and no-internet
 * views; file picking with a camera option; web permission requests; back handling; and
 * recreation. Helpers open the activity, run the main looper, read the web view's last URL through
 * its shadow, and fake connectivity changes by setting the shadow ConnectivityManager's network
 * and broadcasting CONNECTIVITY_ACTION. ReferrerObservable and the AppsFlyer singleton are static
 * and outlive a test, while each test's App.onCreate sets the SDK listener again.
 */
package com.jalritec.luvli

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the same preferences ReferrerReceiver writes, so tests can save a referrer or
     * token before opening the activity.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)

    /**
     * ReferrerObservable is a static singleton, so without this step the activities of earlier
     * tests would still observe it, and the count of one in rotationKeepsThePage would fail.
     */
    @Before
    fun forgetEarlierScreens() = ReferrerObservable.instance.deleteObservers()

    /**
     * setup() runs create, start, resume and visible, so whatever the activity registers there is
     * live when this returns.
     */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    /**
     * With 0 it runs only tasks already due; with n it moves the clock n seconds ahead and runs
     * whatever falls due.
     */
    private fun idle(seconds: Long = 0) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
    private fun page(referrer: String, token: String = "") =
        "https://www.service.example/1?$referrer&did=${AppsFlyerLib.getInstance().getAppsFlyerUID(app)}&fid=$token"
    /**
     * This is null until the activity calls loadUrl.
     */
    private fun MainActivity.url() = shadowOf(wvMain).lastLoadedUrl
    /**
     * It checks only the view's own visibility, not its parents'.
     */
    private fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.chrome() = shadowOf(wvMain).webChromeClient
    /**
     * A null network means offline. The broadcast reaches receivers registered for
     * CONNECTIVITY_ACTION, such as the Merlin stub while bound, and idle() runs what they post.
     */
    private fun setNetwork(network: NetworkInfo?) {
        shadowOf(connectivity).setActiveNetworkInfo(network)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    /**
     * A VIEW intent carries the link as its data, which the AppsFlyer stub looks up when the
     * activity is created. This returns what was then saved under deeplinkAttribution, or null if
     * nothing was saved.
     */
    private fun attributionOf(link: String): String? {
        open(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        return app.getSharedPreferences("appsflyer-data", 0).getString("deeplinkAttribution", null)
    }

    @Test
    fun startRegistersTheListenerAndTracksTheLinksThatOpenScreens() {
        // A failed look-up is saved only while a listener is registered.
        assertEquals("{\"link\":\"app:\\/\\/open\"}", attributionOf("app://open"))
    }

    @Test
    fun linkAttributionIsSavedAndPassedToTheListenerAndFailuresOnlyWithOne() {
        val heard = mutableListOf<Pair<String, Any>>()
        // A dynamic proxy implements all four callbacks at once and records each method name with
        // its first argument. Returning null fits their void return type.
        AppsFlyerLib.getInstance().init("", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AppsFlyerConversionListener::class.java)) { _, method, args ->
            heard += method.name to args[0]
            null
        } as AppsFlyerConversionListener, app)
        // The stub turns the query into campaign=spring and adds the link, and the saved JSON
        // keeps both.
        assertEquals("spring", JSONObject(attributionOf("app://open?campaign=spring")!!).getString("campaign"))
        attributionOf("app://open")
        // The success callback gets the map with link and campaign; the failing link gets q's
        // message naming the link.
        assertEquals(listOf("onAppOpenAttribution" to mapOf("link" to "app://open?campaign=spring", "campaign" to "spring"),
            "onAttributionFailure" to "No attribution parameters in app://open"), heard)
        // Without this clear, the earlier campaign result would still be stored and the null check
        // below could not pass.
        app.getSharedPreferences("appsflyer-data", 0).edit().clear().commit()
        AppsFlyerLib.getInstance().init("", null, app)
        assertNull(attributionOf("app://open"))
    }

    /**
     * Opening from the launcher intent leaves the URL null at first, and the page appears after
     * two seconds. With referrer utm_source=x and no token, the page is
     * ...1?utm_source=x&did=<id>&fid=.
     */
    @Test
    fun startedFromTheManifestLoadsThePageAfterTheFallback() {
        prefs.edit().putString("referrer_string", "utm_source=x").commit()
        val activity = open(app.packageManager.getLaunchIntentForPackage(app.packageName)).get()
        // This confirms the manifest names App as the application, so the SDK set-up in its
        // onCreate has run.
        assertTrue(app is App)
        assertNull(activity.url())
        idle(2)
        assertEquals(page("utm_source=x"), activity.url())
    }

    @Test
    fun pageLoadsAtOnceWithReferrerAndToken() {
        prefs.edit().putString("referrer_string", "r").putString("firebase_token", "t").commit()
        // With both the referrer and the token saved in advance, the page is already loaded when
        // setup returns, with no wait.
        assertEquals(page("r", "t"), open().get().url())
    }

    @Test
    fun installReferrerIsSavedAndHeardOnlyWhenGiven() {
        prefs.edit().putString("firebase_token", "t").commit()
        val activity = open().get()
        // The receiver saves a=1 and notifies the open activity through ReferrerObservable; idle()
        // runs the queued delivery and the reload.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "a=1"))
        idle()
        assertEquals(page("a=1", "t"), activity.url())
        // Without the extra the receiver saves nothing, so a=1 stays stored.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER"))
        idle()
        assertEquals("a=1", prefs.getString(ReferrerReceiver.REFERRER_STRING, null))
    }

    @Test
    fun progressShowsUntilThePageIsLoaded() {
        val activity = open().get()
        // The image is hidden first, so the next check proves that a progress of 40 shows it
        // again.
        activity.progressIv.visibility = View.GONE
        activity.chrome().onProgressChanged(activity.wvMain, 40)
        assertTrue(activity.shows(R.id.progressIv))
        activity.chrome().onProgressChanged(activity.wvMain, 100)
        assertFalse(activity.shows(R.id.progressIv))
        assertTrue(activity.shows(R.id.wvMain))
    }

    @Test
    fun pageErrorsShowNoInternetButThreeListedOnes() {
        val activity = open().get()
        // The request proxy gives an empty URL and answers mainFrame to the other calls, such as
        // isForMainFrame. The error carries only its description.
        fun fail(description: String, mainFrame: Boolean = true) = shadowOf(activity.wvMain).webViewClient.onReceivedError(activity.wvMain,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ -> if (method.name == "getUrl") Uri.EMPTY else mainFrame } as WebResourceRequest,
            object : WebResourceError() {
                override fun getErrorCode() = 0
                override fun getDescription() = description
            })
        // ERR_CACHE_MISS is among the descriptions that don't switch to the no-internet text, and
        // a disconnection outside the main frame is ignored.
        fail("net::ERR_CACHE_MISS")
        fail("net::ERR_INTERNET_DISCONNECTED", mainFrame = false)
        assertFalse(activity.shows(R.id.tvNoInet))
        // A disconnection in the main frame hides the web view and shows the text.
        fail("net::ERR_INTERNET_DISCONNECTED")
        assertFalse(activity.shows(R.id.wvMain))
        assertTrue(activity.shows(R.id.tvNoInet))
    }

    @Test
    fun networkLossShowsNoInternetAndATapRetriesAfterTwoSecondsOnlyWhenConnected() {
        val activity = open().get()
        // This is kept so the same network can be restored later.
        val network = connectivity.activeNetworkInfo
        // The two-second load finishes first. The URL is then replaced, so a later reload can be
        // told apart from it.
        idle(2)
        activity.wvMain.loadUrl("about:blank")
        setNetwork(null)
        assertTrue(activity.shows(R.id.tvNoInet))
        assertFalse(activity.shows(R.id.wvMain))
        // A tap while offline hides the text at once and retries two seconds later; since the
        // device is still offline, the text comes back.
        activity.findViewById<View>(R.id.tvNoInet).performClick()
        assertFalse(activity.shows(R.id.tvNoInet))
        idle(2)
        assertTrue(activity.shows(R.id.tvNoInet))
        // Reconnecting hides the text but loads nothing by itself: the URL is still about:blank.
        setNetwork(network)
        assertFalse(activity.shows(R.id.tvNoInet))
        assertEquals("about:blank", activity.url())
        // Once connected, a tap reloads after two seconds. No referrer or token is saved, so the
        // URL is page(""), ending in 1?&did=<id>&fid=.
        activity.findViewById<View>(R.id.tvNoInet).performClick()
        idle(2)
        assertEquals(page(""), activity.url())
    }

    // The phone's media provider, which gives the camera a content: URI for the file: one.
    class PhoneMediaProvider : ContentProvider() {
        override fun call(method: String, arg: String?, extras: Bundle?) =
            Bundle().apply { putParcelable(Intent.EXTRA_STREAM, Uri.Builder().scheme("content").authority("media").path(arg).build()) }
        override fun onCreate() = true
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
    }

    /**
     * These are the parameters a page's file input would pass: open mode, any type, no capture.
     * createIntent gives null, and the test expects the activity to build its own GET_CONTENT
     * intent.
     */
    private val chooserParams = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = null
    }

    @Test
    fun fileInputOffersFilesAndACameraPhotoAndGetsThePick() {
        // Both permissions are granted, so the chooser opens instead of a permission request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA)
        Robolectric.setupContentProvider(PhoneMediaProvider::class.java, MediaStore.AUTHORITY)
        // This makes ACTION_IMAGE_CAPTURE resolve to an activity, which the test needs for the
        // chooser to carry exactly one camera intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        val activity = open().get()
        var picked: Array<Uri>? = null
        // Each call opens a new chooser and answers it with the given result. It returns the path
        // of the photo file named by the camera intent's EXTRA_OUTPUT.
        fun pick(resultCode: Int, data: Intent?): String {
            // True means the activity took the callback, which must later get the pick, or null on
            // cancel.
            assertTrue(activity.chrome().onShowFileChooser(activity.wvMain, { picked = it }, chooserParams))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
            return camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!
        }
        val file = Uri.parse("content://files/1")
        // A result with data returns that URI as the only pick. The photo file was still made, as
        // a .jpg on disk.
        val photo = pick(Activity.RESULT_OK, Intent().setData(file))
        assertTrue(photo.endsWith(".jpg") && File(photo).isFile)
        assertArrayEquals(arrayOf(file), picked)
        // Cancelling gives the callback null.
        pick(Activity.RESULT_CANCELED, null)
        assertNull(picked)
        // RESULT_OK without data counts as a camera shot, so the pick is the photo file as a file:
        // URI built from the same path.
        assertEquals("file:" + pick(Activity.RESULT_OK, null), picked!!.single().toString())
        val other = Uri.parse("content://files/2")
        // When clipData is present, every item is returned in order, here file and then other.
        pick(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, file).apply { addItem(ClipData.Item(other)) } })
        assertArrayEquals(arrayOf(file, other), picked)
    }

    @Test
    fun fileInputWithoutPermissionAsksForTheMissingOne() {
        shadowOf(app).grantPermissions(CAMERA)
        val activity = open().get()
        // Only CAMERA was granted, so the chooser doesn't open and only the storage permission is
        // requested.
        assertFalse(activity.chrome().onShowFileChooser(activity.wvMain, {}, chooserParams))
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun pageGetsTheMicrophoneAndNothingElse() {
        val activity = open().get()
        val granted = mutableListOf<String>()
        fun ask(vararg wanted: String) = activity.chrome().onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.EMPTY
            override fun getResources() = arrayOf(*wanted)
            override fun grant(resources: Array<String>) { granted += resources }
            override fun deny() {}
        })
        // Video alone is not granted. With audio added, only audio is granted, so the list ends up
        // holding just the microphone.
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
    }

    @Test
    fun backGoesBackInThePageElseLeaves() {
        val activity = open().get()
        // When the web view has history, back calls goBack once and keeps the activity; without
        // history, the activity finishes.
        shadowOf(activity.wvMain).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.wvMain).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.wvMain).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rotationKeepsThePage() {
        val screen = open()
        shadowOf(screen.get().wvMain).pushEntryToHistory("https://www.service.example/2")
        // After recreation exactly one activity observes ReferrerObservable, and the rebuilt web
        // view's current page must be the pushed entry.
        screen.recreate()
        assertEquals(1, ReferrerObservable.instance.countObservers())
        assertEquals("https://www.service.example/2", screen.get().wvMain.copyBackForwardList().currentItem!!.url)
    }
}
