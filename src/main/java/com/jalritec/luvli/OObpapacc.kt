package com.jalritec.luvli

import java.util.Observable

class OObpapacc : Observable() {

    fun updateValue(data: Any) {
        synchronized(this) {
            setChanged()
            notifyObservers(data)
        }
    }

    companion object {
        val instance = OObpapacc()
    }
}
