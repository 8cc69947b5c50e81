// Stand-in for the AppsFlyer attribution SDK, an ad-attribution service that can't be reached here.
package com.appsflyer;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/** Stands in for the attribution server's look-up of a deep link: its attribution is the link's query parameters. */
final class q {
    interface e {
        void ॱ(Map<String, String> map);

        void ˋ(String str);
    }

    static void lookUp(Uri link, e answer) {
        Map<String, String> attribution = new HashMap<>();
        if (link.isHierarchical()) {
            for (String name : link.getQueryParameterNames()) {
                attribution.put(name, link.getQueryParameter(name));
            }
        }
        if (attribution.isEmpty()) {
            answer.ˋ("No attribution parameters in " + link);
        } else {
            answer.ॱ(attribution);
        }
    }
}
