// Stand-in for Novoda's Merlin library (com.novoda:merlin), which no registry here serves.
package com.novoda.merlin;

/** Told the network status when it is registered and on each connectivity change. */
public interface Bindable {
    void onBind(NetworkStatus networkStatus);
}
