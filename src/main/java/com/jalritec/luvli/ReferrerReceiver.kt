/*
 * Handles the install-referrer broadcast. The SDK's receiver handles it first; then the referrer
 * string is saved in the default shared preferences under REFERRER_STRING, and the whole intent is
 * passed to ReferrerObservable. The saved value outlasts the process, but the notification reaches
 * only the observers registered at that moment.
 */
package com.jalritec.luvli

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log

import com.appsflyer.SingleInstallBroadcastReceiver

class ReferrerReceiver : SingleInstallBroadcastReceiver() {
    companion object {
        const val REFERRER_STRING = "referrer_string"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        // This is null both when the intent is null and when it has no referrer extra.
        val referrer = intent?.getStringExtra("referrer")

        // A referrer is stored only when the extra is present; otherwise any saved value stays.
        if (referrer != null) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // apply writes in the background, and a new referrer replaces the one under this key.
            sharedPreferences.edit().putString(REFERRER_STRING, referrer).apply()
            Log.i("MyApp", "Received the following intent $referrer")
            // Observers get the whole Intent, not the string. apply has already updated the
            // in-memory preferences, so an observer that reads REFERRER_STRING now gets the new
            // value.
            ReferrerObservable.instance.updateValue(intent)
        }
    }
}
