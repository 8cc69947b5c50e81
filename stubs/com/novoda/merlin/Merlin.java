// Stand-in for Novoda's Merlin library (com.novoda:merlin), which no registry here serves.
package com.novoda.merlin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/** Listens to the system's connectivity changes while bound and tells each registered Bindable. */
public class Merlin extends BroadcastReceiver {
    private final Context context;
    private final MerlinsBeard merlinsBeard;
    private final List<Bindable> bindables = new ArrayList<>();
    private boolean bound;

    private Merlin(Context context) {
        this.context = context;
        merlinsBeard = new MerlinsBeard.Builder().build(context);
    }

    public void bind() {
        if (!bound) {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            bound = true;
        }
    }

    public void unbind() {
        if (bound) {
            context.unregisterReceiver(this);
            bound = false;
        }
    }

    public void registerBindable(Bindable bindable) {
        if (!bindables.contains(bindable)) {
            bindables.add(bindable);
        }
        bindable.onBind(currentStatus());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkStatus status = currentStatus();
        for (Bindable bindable : new ArrayList<>(bindables)) {
            bindable.onBind(status);
        }
    }

    private NetworkStatus currentStatus() {
        return new NetworkStatus(merlinsBeard.isConnected());
    }

    public static class Builder {
        /**
         * In this stub it returns the builder unchanged and bindables work without it; in Merlin
         * this call is what turns on Bindable callbacks.
         */
        public Builder withBindableCallbacks() {
            return this;
        }

        public Merlin build(Context context) {
            return new Merlin(context);
        }
    }
}
