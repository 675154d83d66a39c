package com.ixrolor.app

import android.app.Activity
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java,
        org.robolectric.RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.ixrolor.app")
    ).setup()

    private fun web(a: Activity) = a.findViewById<WebView>(R.id.webView)

    private fun bridge(a: Activity): MainActivity.NativeBridge =
        shadowOf(web(a)).getJavascriptInterface("IxroLorNative") as MainActivity.NativeBridge

    @Test
    fun startsFromLauncherWithLayoutAndSiteUrl() {
        val a = launch().get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.offlineView).visibility)
        assertEquals("https://primary-host.example/", shadowOf(web(a)).lastLoadedUrl)
    }

    @Test
    fun pushTokenIsCachedForTheBridge() {
        val a = launch().get()
        ShadowLooper.idleMainLooper()
        val token = bridge(a).getFcmToken()
        assertTrue(token.isNotEmpty())
        assertEquals(token, bridge(launch().get()).getFcmToken())
    }

    @Test
    fun bridgeStartsAndStopsAudioService() {
        val controller = launch()
        val a = controller.get()
        bridge(a).startBackgroundAudio()
        ShadowLooper.idleMainLooper()
        val app = shadowOf(a.application)
        val started = app.nextStartedService
        assertEquals(AudioService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(AudioService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.ic_live_audio, notification.smallIcon.resId)
        assertEquals(a.getString(R.string.live_audio_playing), shadowOf(notification).contentTitle)
        controller.destroy()
        assertEquals(AudioService::class.java.name, app.nextStoppedService.component!!.className)
    }
}
