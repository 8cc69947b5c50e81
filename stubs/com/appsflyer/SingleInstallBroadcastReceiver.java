// Stand-in for the AppsFlyer attribution SDK, an ad-attribution service that can't be reached here.
package com.appsflyer;

import android.content.BroadcastReceiver;

/** The receiver of the store's INSTALL_REFERRER broadcast that the app extends. */
public abstract class SingleInstallBroadcastReceiver extends BroadcastReceiver {
}
