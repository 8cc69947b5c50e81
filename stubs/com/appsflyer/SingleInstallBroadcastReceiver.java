// Stand-in for the AppsFlyer attribution SDK, an ad-attribution service that can't be reached here.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The store's INSTALL_REFERRER receiver that the app extends; the SDK's handling of the referrer isn't here. */
public abstract class SingleInstallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
