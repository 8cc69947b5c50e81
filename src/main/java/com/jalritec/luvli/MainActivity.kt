/*
 * Hosts one WebView that loads a remote page whose URL is built from a stored referrer string, the
 * AppsFlyer device ID and a stored token. It switches the screen between that page, a GIF progress
 * view and a no-connection label. ReferrerObservable notifications drive update(), which builds
 * the URL and loads it. onCreate also schedules a 2-second fallback that forces a load if no
 * notification has loaded the page yet. Merlin callbacks, bound in onResume and unbound in
 * onPause, toggle the offline label, and tapping that label rechecks connectivity through
 * MerlinsBeard before forcing a reload. The chrome client opens a camera-or-file chooser whose
 * result returns through onActivityResult to the stored WebView callback.
 */
package com.jalritec.luvli

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.appsflyer.AppsFlyerLib
import com.novoda.merlin.Bindable
import com.novoda.merlin.Merlin
import com.novoda.merlin.MerlinsBeard
import com.novoda.merlin.NetworkStatus
import java.io.File
import java.io.IOException
import java.util.Observable
import java.util.Observer
import pl.droidsonroids.gif.GifImageView

/**
 * Implements java.util.Observer to receive referrer notifications and Merlin's Bindable to receive
 * the current network status each time it is bound.
 */
class MainActivity : AppCompatActivity(), Observer, Bindable {

    lateinit var wvMain: WebView
    lateinit var progressIv: GifImageView
    private lateinit var tvNoInet: TextView
    /**
     * Null means no page has reached 100% progress since start or since the last disconnect; only
     * its nullness is ever checked, not the "1" it is set to.
     */
    var pageLoaded: String? = null
    private lateinit var merlin: Merlin
    /**
     * Ends with '?' so update() can append the referrer and its own parameters directly as a query
     * string.
     */
    val address = "https://www.service.example/1?"

    private val REQUEST_SELECT_FILE = 1
    private val PERMISION_CODE = 2
    /**
     * Holds at most one pending chooser callback from onShowFileChooser; onActivityResult answers
     * it and then clears it.
     */
    private var filePath: ValueCallback<Array<Uri>>? = null
    /**
     * Path with a "file:" prefix for the image file prepared for camera capture; it is used as the
     * result when the chooser returns neither clipData nor data.
     */
    private var cameraPhotoPath: String? = null
    private var results: Array<Uri>? = null
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Set once update() actually loads a URL, which tells the 2-second fallback in onCreate not to
     * fire.
     */
    private var callbackReceived = false
    /**
     * When true, update() loads even if the referrer or token is empty; the fallback timer and the
     * retry tap set it, and the final back press clears it.
     */
    private var forceLoad = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        wvMain = findViewById(R.id.wvMain)
        progressIv = findViewById(R.id.progressIv)
        tvNoInet = findViewById(R.id.tvNoInet)

        val settings: WebSettings = wvMain.settings
        settings.javaScriptEnabled = true
        settings.builtInZoomControls = true
        settings.allowFileAccess = true
        settings.allowFileAccessFromFileURLs = true

        wvMain.webViewClient = object : WebViewClient() {
            @TargetApi(23)
            @RequiresApi(23)
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Subresource failures are ignored and only main-frame errors change the screen; a
                // null request is not equal to false, so it falls through.
                if (request?.isForMainFrame == false) return
                view!!.clearHistory()
                // These three descriptions leave the current view as it is; any other main-frame
                // error hides the WebView and shows the offline label.
                if (error != null && error.description != "net::ERR_CACHE_MISS" && error.description != "net::ERR_NAME_NOT_RESOLVED"
                    && error.description != "net::ERR_CONNECTION_REFUSED") {
                    wvMain.setVisibility(View.GONE)
                    tvNoInet.setVisibility(View.VISIBLE)
                }
            }
        }

        wvMain.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The spinner is shown on every progress tick until the first full load, so later
                // navigations show no spinner until pageLoaded is reset.
                if (pageLoaded == null) {
                    progressIv.setVisibility(View.VISIBLE)
                }
                // Reaching 100 reveals the WebView and hides the label, which reverses what
                // onReceivedError hid during the same load.
                if (newProgress == 100) {
                    progressIv.setVisibility(View.GONE)
                    wvMain.setVisibility(View.VISIBLE)
                    tvNoInet.setVisibility(View.GONE)
                    if (pageLoaded == null) pageLoaded = "1"
                }
            }

            // Legacy file chooser, its result is handled below API 21
            override fun openFileChooser(
                uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String
            ) {
                // Kept so the below-21 branch of onActivityResult can answer it with the picked
                // Uri.
                uploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"

                startActivityForResult(Intent.createChooser(i, getString(R.string.file_chooser)), REQUEST_SELECT_FILE)
            }

            @TargetApi(21)
            @RequiresApi(21)
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Storage (code 2) and camera (code 3) must both be granted. Otherwise the missing
                // ones are requested and false is returned without storing the callback, so the
                // user must open the chooser again.
                return if (grantedPermission(2) && grantedPermission(3)) {
                    // Double check that we don't have any existing callbacks
                    if (filePath != null) {
                        filePath!!.onReceiveValue(null)
                    }
                    filePath = filePathCallback
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                    // The camera option is offered only when some app can handle image capture.
                    if (takePictureIntent!!.resolveActivity(packageManager) != null) {

                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            photoFile = Util.createImage()
                            takePictureIntent.putExtra("PhotoPath", cameraPhotoPath)
                        } catch (ex: IOException) {
                            // Error occurred while creating the File
                            Log.d("ERROR ", ex.toString())
                        }

                        // If creating the file failed, the camera intent is dropped and the
                        // chooser offers only the content picker.
                        if (photoFile != null) {
                            // The "file:" prefix lets Uri.parse in onActivityResult turn this path
                            // back into a file Uri.
                            cameraPhotoPath = "file:" + photoFile.absolutePath
                            takePictureIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile)
                            )
                        } else takePictureIntent = null
                    }
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "*/*"
                    // Allows several files to be picked; those results arrive through clipData.
                    contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

                    // The camera intent, when present, is added as an extra initial choice beside
                    // the content picker.
                    val intentArray: Array<Intent> =
                        if (takePictureIntent != null) arrayOf(takePictureIntent)
                        else arrayOf()
                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.file_chooser))
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                    startActivityForResult(chooserIntent, REQUEST_SELECT_FILE)
                    true
                } else {
                    requestPermissions()
                    false
                }
            }

            @TargetApi(21)
            @RequiresApi(21)
            override fun onPermissionRequest(request: PermissionRequest?) {
                // Only the audio-capture resource is ever granted, and only when the page's
                // request includes it.
                val requestedResources = request?.resources!!
                if (requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    request!!.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                }
            }
        }

        // Registers for referrer notifications on the shared instance, which onDestroy later
        // removes this activity from.
        ReferrerObservable.instance.addObserver(this)
        ReferrerObservable().addObserver(this)

        // With bindable callbacks, Merlin calls onBind with the current status once bind and
        // registerBindable run in onResume.
        merlin = Merlin.Builder().withBindableCallbacks().build(this)
        tvNoInet.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                progressIv.visibility = View.VISIBLE
                tvNoInet.visibility = View.GONE
                // Waits 2 seconds after showing the spinner before asking MerlinsBeard, which
                // onCreate initializes before any tap can happen.
                Handler().postDelayed({
                    if (merlinsBeard.isConnected) {
                        onConnect()
                        // forceLoad is set before updateValue so that update() skips its
                        // empty-referrer and empty-token checks.
                        forceLoad = true
                        ReferrerObservable.instance.updateValue(intent)
                    } else {
                        tvNoInet.visibility = View.VISIBLE
                        wvMain.visibility = View.GONE
                        progressIv.visibility = View.GONE
                    }
                }, 2000)
            }
        })

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val referrerStringSh: String = prefs.getString("referrer_string", "")

        // This if governs only the updateValue call; the delayed block below runs on every
        // onCreate.
        if (referrerStringSh.isNotEmpty())
            ReferrerObservable.instance.updateValue(getIntent())


            // Fallback: if update() has not loaded anything after 2 seconds, a load is forced. For
            // example, with empty prefs the first notification returns early, callbackReceived
            // stays false, and this timer loads the URL with empty values.
            Handler().postDelayed({
                if (!callbackReceived) {
                    forceLoad = true
                    ReferrerObservable.instance.updateValue(getIntent())
                }
            },2000)



        // Initialized last; only the delayed retry block reads it, and it runs later.
        merlinsBeard = MerlinsBeard.Builder().build(this)
    }

    /**
     * Requests only the missing permissions among storage and camera, all under PERMISION_CODE.
     */
    fun requestPermissions() {
        val permmisions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
        if (!grantedPermission(2) && (!grantedPermission(3))) {
            ActivityCompat.requestPermissions(this, permmisions, PERMISION_CODE)

        } else if (!grantedPermission(2)) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), PERMISION_CODE
            )

        } else if (!grantedPermission(3)) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.CAMERA
                ), PERMISION_CODE
            )
        }
    }

    /**
     * Maps code 2 to storage and code 3 to camera; any other code reports false.
     */
    fun grantedPermission(permission: Int): Boolean {
        return when (permission) {
            2 -> ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            3 -> ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            else -> false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both branches handle only REQUEST_SELECT_FILE; the SDK level decides which callback
        // style is answered.
        if (Build.VERSION.SDK_INT >= 21) {
            if (requestCode == REQUEST_SELECT_FILE) {
                // With no pending callback there is nothing to answer.
                if (filePath == null) return
                results = null
                if (resultCode == RESULT_OK) {
                    val dataString = data?.dataString
                    val clipData = data?.clipData
                    // Several picks arrive as clipData with one Uri per item, a single pick as
                    // dataString, and a camera capture as neither. Two picked files give an array
                    // of 2, while a cancel leaves results null.
                    if (clipData != null) results = Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                    else if (dataString != null) results = arrayOf(Uri.parse(dataString)) else {
                        if (cameraPhotoPath != null) results = arrayOf(Uri.parse(cameraPhotoPath))
                    }
                }
                // The callback is answered, even with null, and then cleared so the next chooser
                // starts fresh.
                filePath?.onReceiveValue(results)
                filePath = null
            }
        } else {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null) return
                // A cancel or an empty intent yields null and a toast, and the callback still
                // receives that null.
                val result = if ((data == null || resultCode != RESULT_OK)) null else data.data
                if (result == null) Toast.makeText(this, "Error no upload de arquivo", Toast.LENGTH_LONG).show()
                uploadMessage!!.onReceiveValue(result)
                uploadMessage = null
            }
        }
    }

    /**
     * Builds address + referrer + "&did=" + AppsFlyer UID + "&fid=" + token. For example, referrer
     * "a=1", UID "U" and token "T" give address followed by "a=1&did=U&fid=T". Without forceLoad,
     * both stored values must be non-empty.
     */
    override fun update(o: Observable?, arg: Any?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val referrerStringSh: String = prefs.getString("referrer_string", "")
        val firebaseToken: String = prefs.getString("firebase_token", "")
        if (!forceLoad) {
            if (referrerStringSh.isEmpty()) return
            if (firebaseToken.isEmpty()) return
        }

        // Marks the load as done so the onCreate fallback timer does nothing.
        callbackReceived = true
        progressIv.setVisibility(View.GONE)
        tvNoInet.setVisibility(View.GONE)
        val uid = AppsFlyerLib.getInstance().getAppsFlyerUID(this)
        val newAddress = address + referrerStringSh + "&did=" + uid + "&fid=" + firebaseToken
        wvMain.loadUrl(newAddress)
    }

    override fun onResume() {
        super.onResume()
        // bind comes before registerBindable, after which onBind reports the current status.
        merlin.bind();
        merlin.registerBindable(this);
    }

    override fun onPause() {
        // Unbinding before super.onPause pairs with the bind in onResume.
        merlin.unbind();
        super.onPause()
    }

    override fun onBind(networkStatus: NetworkStatus) {
        // A disconnect hides the WebView. A connect only hides the label, and the WebView
        // reappears on the next 100% progress.
        if (!networkStatus.isAvailable) {
            onDisconnect();
        } else {
            onConnect()
        }
    }

    private lateinit var merlinsBeard: MerlinsBeard

    //Internet available...
    fun onConnect() {
        tvNoInet.visibility = View.GONE
    }

    private fun onDisconnect() {
        tvNoInet.visibility = View.VISIBLE
        wvMain.visibility = View.GONE
        // Resetting this makes the spinner show again during the next load.
        pageLoaded = null
    }

    override fun onBackPressed() {
        // WebView history is consumed first, but onReceivedError clears that history, so after a
        // main-frame error back leaves the activity.
        if (wvMain.canGoBack()) {
            wvMain.goBack()
        } else {
            merlin.unbind()
            // Clearing forceLoad means a later update() again requires both stored values.
            forceLoad = false
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Removes this activity from the shared instance so notifications stop reaching it after
        // destruction.
        ReferrerObservable.instance.deleteObserver(this)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // WebView state goes into the same bundle and is restored in onRestoreInstanceState.
        wvMain.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        wvMain.restoreState(savedInstanceState)
    }

}
