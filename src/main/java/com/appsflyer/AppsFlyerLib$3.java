/*
 * Callback holding a shared map and a weakly held context: on success it merges the received
 * entries into that map, saves it as JSON and passes it to AppsFlyerLib.access$2500; on failure it
 * saves the map unchanged and reports the message to AppsFlyerLib.ˏॱ.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements q.e {
    private AppsFlyerLib ˋ;
    private Map ॱ;
    private WeakReference ˊ;

    AppsFlyerLib$3(AppsFlyerLib appsFlyerLib, Map map, WeakReference weakReference) {
        this.ˋ = appsFlyerLib;
        this.ॱ = map;
        this.ˊ = weakReference;
    }

    @Override
    public final void ॱ(Map<String, String> map) {
        // Received values overwrite existing keys in the shared map.
        for (String str : map.keySet()) {
            this.ॱ.put(str, map.get(str));
        }
        ˎ(this.ॱ);
        AppsFlyerLib.access$2500(this.ॱ);
    }

    @Override
    public final void ˋ(String str) {
        // With no listener set, the failure is dropped and nothing is saved.
        if (AppsFlyerLib.ˏॱ != null) {
            ˎ(this.ॱ);
            AppsFlyerLib.ˏॱ.onAttributionFailure(str);
        }
    }

    // Stores the attribution data as JSON while the context is still alive.
    private void ˎ(Map<String, String> map) {
        if (this.ˊ.get() != null) {
            String jSONObject = new JSONObject(map).toString();
            AppsFlyerLib.access$1700((Context) this.ˊ.get(), "deeplinkAttribution", jSONObject);
        }
    }
}
