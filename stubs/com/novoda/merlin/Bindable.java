// Stand-in for Novoda's Merlin library (com.novoda:merlin), which no registry here serves.
package com.novoda.merlin;

public interface Bindable {
    void onBind(NetworkStatus networkStatus);
}
