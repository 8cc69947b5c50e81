/*
 * A single, process-wide Observable that carries each install-referrer intent from
 * ReferrerReceiver to its observers. updateValue calls setChanged first, because notifyObservers
 * sends nothing otherwise.
 */
package com.jalritec.luvli

import java.util.Observable

class ReferrerObservable : Observable() {

    fun updateValue(data: Any) {
        synchronized(this) {
            setChanged()
            notifyObservers(data)
        }
    }

    companion object {
        val instance = ReferrerObservable()
    }
}
