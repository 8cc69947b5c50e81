/*
 * Sets up the attribution SDK when the process starts: onCreate gives the SDK's shared instance
 * the dev key, a conversion listener whose four callbacks are empty, and the application context,
 * and then starts tracking. Because startTracking is given the Application itself, the SDK can
 * follow each activity the process creates, such as one opened by a deep link.
 */
package com.jalritec.luvli

import android.app.Application

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib

class App : Application() {
    private val APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"



    override fun onCreate() {
        super.onCreate()
        // Attribution callbacks are required by the SDK but not used
        val conversionDataListener = object : AppsFlyerConversionListener {
            override fun onAppOpenAttribution(attributionData: Map<String, String>) {
            }

            override fun onAttributionFailure(errorMessage: String) {
            }

            override fun onInstallConversionDataLoaded(conversionData: Map<String, String>) {
            }

            override fun onInstallConversionFailure(errorMessage: String) {
            }
        }
        // The SDK is set up with the key and listener here, before tracking begins on the next
        // line.
        AppsFlyerLib.getInstance().init(APPSFLYER_DEV_KEY,conversionDataListener,applicationContext)
        // Tracking starts in onCreate, so it runs once per process launch before any activity
        // opens.
        AppsFlyerLib.getInstance().startTracking(this)
    }
}
