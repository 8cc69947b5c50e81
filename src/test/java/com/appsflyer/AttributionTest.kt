package com.appsflyer

import android.content.Intent
import android.net.Uri
import com.jalritec.luvli.Apapapacc
import com.jalritec.luvli.MainActivity
import com.jalritec.luvli.OObpapacc
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AttributionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val saved = app.getSharedPreferences("appsflyer-data", 0)

    @Before
    fun forgetEarlierScreens() = OObpapacc.instance.deleteObservers()

    private fun openWith(link: String): JSONObject? {
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        return saved.getString("deeplinkAttribution", null)?.let { JSONObject(it) }
    }

    @Test
    fun startRegistersTheListenerAndTracksTheLinksThatOpenScreens() {
        assertEquals(Apapapacc::class.java, AppsFlyerLib.ˏॱ.javaClass.enclosingClass)
        val attribution = openWith("https://www.service.example/open?campaign=spring")!!
        assertEquals("https://www.service.example/open?campaign=spring", attribution.getString("link"))
        assertEquals("spring", attribution.getString("campaign"))
    }

    @Test
    fun answersGoToTheListenerAndFailuresAreSavedOnlyWithOne() {
        val heard = mutableListOf<Pair<String, Any>>()
        AppsFlyerLib.ˏॱ = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AppsFlyerConversionListener::class.java)) { _, method, args ->
            heard += method.name to args[0]
            null
        } as AppsFlyerConversionListener
        openWith("https://www.service.example/open?campaign=spring")
        openWith("https://www.service.example/open")
        assertEquals(listOf(
            "onAppOpenAttribution" to mapOf("link" to "https://www.service.example/open?campaign=spring", "campaign" to "spring"),
            "onAttributionFailure" to "No attribution parameters in https://www.service.example/open"), heard)
        assertEquals("{\"link\":\"https:\\/\\/www.service.example\\/open\"}", saved.getString("deeplinkAttribution", null))
        saved.edit().clear().commit()
        AppsFlyerLib.ˏॱ = null
        assertNull(openWith("https://www.service.example/open"))
    }
}
