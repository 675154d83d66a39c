/*
 * Drives MainActivity under Robolectric from its launcher intent and checks what it does through
 * shadows of the activity, application and WebView. The areas covered are start URL choice, link
 * routing, offline view, pull-to-refresh, back handling, file chooser and camera, page media
 * permissions, fullscreen video, downloads, the script bridge and the audio service. Each test
 * builds a fresh activity with launch(), then reaches the WebView's clients and download listener
 * through its shadow. It calls their callbacks directly, as WebView itself would. Permission
 * prompts are started as activities for a result, and answerPermissions feeds back the reply the
 * system would give.
 */
package com.ixrolor.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A getter rather than a stored value, so each read returns the application of the test that
     * is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    // FileProvider caches its roots in a static map, and each test gets a new cache folder.
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    /**
     * edit is applied to the launcher intent before the activity is built, so tests can add extras
     * or data. setup() then carries the activity through create, start, resume and visible.
     */
    private fun launch(edit: Intent.() -> Unit = {}) = Robolectric.buildActivity(
        MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage("com.ixrolor.app")!!.apply(edit)
    ).setup()

    private fun web(a: Activity) = a.findViewById<WebView>(R.id.webView)

    /**
     * Fails with a cast error unless the activity has registered a MainActivity.NativeBridge under
     * the name IxroLorNative.
     */
    private fun bridge(a: Activity): MainActivity.NativeBridge =
        shadowOf(web(a)).getJavascriptInterface("IxroLorNative") as MainActivity.NativeBridge

    /**
     * mainFrame defaults to true. Passing false makes the request look like a subresource, such as
     * an image, whose failure must not affect the page.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Only the accept types vary. The mode is always single open, and createIntent gives a generic
     * GET_CONTENT for any type.
     */
    private fun params(vararg accept: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * Records that the callback ran as well as its value, so an answer of null can be told apart
     * from no answer at all.
     */
    private class Answer : ValueCallback<Array<Uri>> {
        var called = false
        var value: Array<Uri>? = null
        override fun onReceiveValue(v: Array<Uri>?) { called = true; value = v }
    }

    /**
     * Records whatever the activity grants or whether it denies, so a test can check which
     * resources were passed back.
     */
    private class Media(private val origin: String, vararg val wanted: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    // Answers the latest permission prompt as the system's permission controller does.
    private fun answerPermissions(a: Activity, result: Int) {
        // Drains started-for-result intents until it meets a permission request; any earlier ones
        // are consumed and lost. first() throws if no request was started, because the sequence
        // ends at the first null.
        val asked = generateSequence { shadowOf(a).nextStartedActivityForResult }
            .first { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }.intent
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Every requested name gets the same result, so one call grants or denies all permissions
        // in that prompt.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent(asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
    }

    @Test
    fun startsFromLauncherWithLayoutAndSiteUrl() {
        // With no extras or data, the site root is loaded and the offline view starts hidden.
        val a = launch().get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.offlineView).visibility)
        assertEquals("https://primary-host.example/", shadowOf(web(a)).lastLoadedUrl)
    }

    @Test
    fun startUrlFollowsPushLinkThenDeepLinkThenSavedState() {
        val deep = "https://m.legacy-host.example/item/7"
        assertEquals("https://primary-host.example/inbox", shadowOf(web(launch {
            putExtra("link", "/inbox"); data = Uri.parse(deep)
        }.get())).lastLoadedUrl)
        assertEquals(deep, shadowOf(web(launch { data = Uri.parse(deep) }.get())).lastLoadedUrl)
        // A push link and data that both point off the site are ignored, and loading falls back to
        // the root.
        assertEquals("https://primary-host.example/", shadowOf(web(launch {
            putExtra("link", "https://other.example/x"); data = Uri.parse("https://other.example/x")
        }.get())).lastLoadedUrl)

        val controller = launch()
        web(controller.get()).loadUrl("https://primary-host.example/settings")
        // After recreate, the activity must reload the last page from its saved state rather than
        // the start URL.
        controller.recreate()
        assertEquals("https://primary-host.example/settings", shadowOf(web(controller.get())).lastLoadedUrl)
        // A new intent with a push link loads in the existing activity without recreating it.
        controller.newIntent(Intent().putExtra("link", "/news"))
        assertEquals("https://primary-host.example/news", shadowOf(web(controller.get())).lastLoadedUrl)
    }

    @Test
    fun linksStayInsideOnlyForHttpsOnTheSiteHosts() {
        val a = launch().get()
        val client = shadowOf(web(a)).webViewClient
        // Returning false keeps the page in the WebView: here a subdomain of the primary host, and
        // the legacy host.
        assertFalse(client.shouldOverrideUrlLoading(web(a), request("https://shop.primary-host.example/a")))
        assertFalse(client.shouldOverrideUrlLoading(web(a), request("https://legacy-host.example/b")))
        // A plain http URL, a lookalike host and a tel: URI all leave the app as ACTION_VIEW
        // intents carrying the same URL.
        for (url in listOf("http://primary-host.example/", "https://notprimary-host.example/", "tel:123")) {
            assertTrue(client.shouldOverrideUrlLoading(web(a), request(url)))
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
        // With activity checking on, starting an intent that no app handles throws. The client
        // must still return true for mailto: without letting that exception escape.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web(a), request("mailto:a@b.example")))
    }

    @Test
    fun mainFrameErrorShowsOfflineViewAndRetryReloads() {
        val a = launch().get()
        val client = shadowOf(web(a)).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        val offline = a.findViewById<View>(R.id.offlineView)
        val swipe = a.findViewById<View>(R.id.swipeRefresh)
        // A failed subresource (mainFrame false) must leave the offline view hidden; only a main
        // frame failure swaps the page for it.
        client.onReceivedError(web(a), request("https://primary-host.example/a.png", false), error)
        assertEquals(View.GONE, offline.visibility)
        client.onReceivedError(web(a), request("https://primary-host.example/"), error)
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(View.GONE, swipe.visibility)
        // Retry undoes the swap and calls reload exactly once.
        a.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(View.VISIBLE, swipe.visibility)
        assertEquals(1, shadowOf(web(a)).reloadInvocations)
    }

    @Test
    fun pullToRefreshNeedsPageAtTopAndRunsHookOrReloads() {
        val a = launch().get()
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh gesture stays blocked until the page, through the bridge, reports that it is
        // scrolled to the top.
        assertTrue(swipe.canChildScrollUp())
        bridge(a).setAtTop(true)
        assertFalse(swipe.canChildScrollUp())

        // The refresh listener is only reachable through SwipeRefreshLayout's private mListener
        // field, read by reflection.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        swipe.isRefreshing = true
        listener.onRefresh()
        // evaluateJavascript hands back JSON, so the page hook's reply arrives quoted. A reply of
        // "ok" means the page refreshed itself, so the spinner is cleared within 900 ms and no
        // reload happens.
        shadowOf(web(a)).lastEvaluatedJavascriptCallback.onReceiveValue("\"ok\"")
        ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertFalse(swipe.isRefreshing)
        assertEquals(0, shadowOf(web(a)).reloadInvocations)
        listener.onRefresh()
        // Any other reply falls back to a WebView reload.
        shadowOf(web(a)).lastEvaluatedJavascriptCallback.onReceiveValue("\"no\"")
        assertEquals(1, shadowOf(web(a)).reloadInvocations)
    }

    @Test
    fun backUsesHistoryThenDashboardThenDoublePressExit() {
        val a = launch().get()
        // Back goes through WebView history first, when there is any.
        shadowOf(web(a)).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web(a)).goBackInvocations)
        shadowOf(web(a)).setCanGoBack(false)
        // With no history on a page other than the dashboard, back loads /dashboard instead of
        // leaving.
        web(a).loadUrl("https://primary-host.example/settings")
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://primary-host.example/dashboard", shadowOf(web(a)).lastLoadedUrl)
        // On the dashboard, the first press only shows a toast, and a second press finishes the
        // activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(a.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun fileChooserOffersCameraAndCopiesPickedContent() {
        // Camera permission is granted beforehand, so the chooser opens at once with no permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = launch().get()
        val answer = Answer()
        assertTrue(shadowOf(web(a)).webChromeClient.onShowFileChooser(web(a), answer, params("image/*")))
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val extras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).action }
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE), extras)

        val picked = Uri.parse("content://other.app/doc/1")
        shadowOf(a.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        // Content picked from another app is copied into cache/picked and returned to the page as
        // a URI under the app's FileProvider authority. The three bytes in the stream become a
        // three-byte file.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        val copy = answer.value!!.single()
        assertEquals("com.ixrolor.app.fileprovider", copy.authority)
        assertEquals(3, File(a.cacheDir, "picked").listFiles()!!.single().length())
    }

    @Test
    fun fileChooserAcceptTypesPickCameraIntentsAndEmptyPhotoIsDropped() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = launch().get()
        val chrome = shadowOf(web(a)).webChromeClient
        fun offered(vararg accept: String): List<String?> {
            chrome.onShowFileChooser(web(a), Answer(), params(*accept))
            @Suppress("DEPRECATION")
            return shadowOf(a).nextStartedActivityForResult.intent
                .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).action }
        }
        // The ".MP4" accept type is matched without regard to case as video, so only video capture
        // is offered.
        assertEquals(listOf(MediaStore.ACTION_VIDEO_CAPTURE), offered(".MP4"))
        // An empty accept type restricts nothing, so both photo and video capture are offered, in
        // that order.
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE), offered(""))

        val answer = Answer()
        chrome.onShowFileChooser(web(a), answer, params("image/*"))
        // An OK result with no data still answers the page, with null, so its file input is not
        // left waiting.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(answer.called)
        assertNull(answer.value)
    }

    @Test
    fun fileChooserAsksForCameraThenOffersItOrAnswersNullWhenNothingLaunches() {
        val a = launch().get()
        // This clears the prompt made at launch, so the next permission request seen is the
        // chooser's own.
        answerPermissions(a, PackageManager.PERMISSION_DENIED)
        val chrome = shadowOf(web(a)).webChromeClient
        assertTrue(chrome.onShowFileChooser(web(a), Answer(), params("image/*")))
        // Without the camera permission, the chooser first asks for CAMERA alone and launches only
        // once it is answered.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(a, PackageManager.PERMISSION_GRANTED)
        // Once CAMERA is granted, the chooser is started with camera intents among its initial
        // intents.
        assertTrue(shadowOf(a).nextStartedActivityForResult.intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS))

        val answer = Answer()
        chrome.onShowFileChooser(web(a), answer, params("image/*"))
        // Activity checking is on, so the chooser that follows a denial cannot be started. The
        // page must still get a null answer instead of a callback left hanging.
        shadowOf(app).checkActivities(true)
        answerPermissions(a, PackageManager.PERMISSION_DENIED)
        assertTrue(answer.called)
        assertNull(answer.value)
    }

    @Test
    fun pageMediaIsGrantedOnlyToSiteOriginsForCaptureAfterPermission() {
        val a = launch().get()
        // This answers the launch-time prompt before the page asks for media.
        answerPermissions(a, PackageManager.PERMISSION_GRANTED)
        val chrome = shadowOf(web(a)).webChromeClient
        val camera = Media("https://primary-host.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(camera)
        // A site origin asking for video capture makes the activity request CAMERA. Once it is
        // granted, exactly the requested resource is handed back.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(a, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), camera.granted!!.toList())

        // Capture from a foreign origin, and protected media IDs even from the site, are denied
        // outright.
        for (other in listOf(
            Media("https://other.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE),
            Media("https://primary-host.example", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID),
        )) {
            chrome.onPermissionRequest(other)
            assertTrue(other.denied)
        }
    }

    @Test
    fun fullscreenVideoCoversDecorAndRestoresPortrait() {
        val a = launch().get()
        val chrome = shadowOf(web(a)).webChromeClient
        val video = View(a)
        var hidden = false
        chrome.onShowCustomView(video) { hidden = true }
        // Fullscreen video is laid over the whole decor view, with the fullscreen flag set and
        // rotation freed to follow the sensor.
        assertEquals(a.window.decorView, video.parent)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.requestedOrientation)
        // Hiding detaches the view, runs the callback the WebView passed in, and locks the screen
        // back to portrait.
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertTrue(hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
    }

    @Test
    fun httpsDownloadIsQueuedAndBlobIsReadByPageScript() {
        val a = launch().get()
        val downloads = shadowOf(web(a)).downloadListener
        android.webkit.CookieManager.getInstance().setCookie("https://primary-host.example", "sid=1")
        // An HTTPS download is queued in DownloadManager with the page's user agent and the cookie
        // stored for that URL. The toast names the file after the URL's last path segment.
        downloads.onDownloadStart("https://primary-host.example/r.pdf", "UA", "", "application/pdf", 3)
        val manager = shadowOf(a.getSystemService(DownloadManager::class.java))
        val headers = shadowOf(manager.getRequest(manager.requestCount - 1L)).requestHeaders.map { it.first to it.second }
        assertTrue(("User-Agent" to "UA") in headers)
        assertTrue(("Cookie" to "sid=1") in headers)
        assertEquals(a.getString(R.string.download_started, "r.pdf"), ShadowToast.getTextOfLatestToast())

        // DownloadManager cannot fetch a blob: URL, so page script is run instead to read the blob
        // and pass it to saveFile on the bridge.
        downloads.onDownloadStart("blob:https://primary-host.example/1", "UA", "", "text/plain", 3)
        assertTrue(shadowOf(web(a)).lastEvaluatedJavascript.contains("IxroLorNative.saveFile("))
        // A plain http URL is not queued, so the count stays at the one earlier request.
        downloads.onDownloadStart("http://primary-host.example/r.pdf", "UA", "", "application/pdf", 3)
        assertEquals(1, manager.requestCount)
    }

    @Test
    fun saveFileSanitisesNameAndReportsFailure() {
        val a = launch().get()
        // Slashes and colons in the name become underscores, both in the toast and in the
        // MediaStore Downloads row that is inserted.
        bridge(a).saveFile("a/b:c.txt", "text/plain", "aGk=")
        assertEquals(a.getString(R.string.download_saved, "a_b_c.txt"), ShadowToast.getTextOfLatestToast())
        val row = shadowOf(a.contentResolver).insertStatements.last()
        assertEquals("a_b_c.txt", row.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        // Content that is not valid base64 ends in the failure toast.
        bridge(a).saveFile("x.txt", "text/plain", "not base64!")
        assertEquals(a.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pushTokenIsCachedForTheBridgeAfterAskingForNotifications() {
        val a = launch().get()
        // Notification permission is requested as part of launch.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
        // Idling the main looper lets the token result reach the activity before the bridge is
        // asked for it.
        ShadowLooper.idleMainLooper()
        val token = bridge(a).getFcmToken()
        assertTrue(token.isNotEmpty())
        // A second activity returns the same token, so it persists past the first activity.
        assertEquals(token, bridge(launch().get()).getFcmToken())
    }

    @Test
    fun bridgeStartsAndStopsAudioService() {
        val controller = launch()
        val a = controller.get()
        bridge(a).startBackgroundAudio()
        // Idling lets any work the bridge posts to the main thread run before the started service
        // is looked up.
        ShadowLooper.idleMainLooper()
        val shadowApp = shadowOf(a.application)
        val started = shadowApp.nextStartedService
        assertEquals(AudioService::class.java.name, started.component!!.className)
        // The service is built from the very intent that was started, and its command run, to
        // check the foreground notification it posts.
        val service = Robolectric.buildService(AudioService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("live_audio_channel", notification.channelId)
        assertEquals(R.drawable.ic_live_audio, notification.smallIcon.resId)
        assertEquals(a.getString(R.string.live_audio_playing), shadowOf(notification).contentTitle)
        bridge(a).stopBackgroundAudio()
        assertEquals(AudioService::class.java.name, shadowApp.nextStoppedService.component!!.className)
        // Destroying the activity stops the service again, even after an explicit stop.
        controller.destroy()
        assertEquals(AudioService::class.java.name, shadowApp.nextStoppedService.component!!.className)
    }
}
