/*
 * Wraps the site in a single-activity WebView shell. It keeps https links on a fixed set of hosts
 * inside the view and hands every other link to outside apps. WebChromeClient callbacks turn page
 * requests for file inputs, camera or microphone access and fullscreen video into Activity Result
 * launches. The pending callback, request or params wait in fields until the matching launcher
 * result arrives. Downloads take one of two routes: https URLs go to DownloadManager, while blob:
 * and data: URLs are read by injected page script and passed back through NativeBridge.saveFile.
 */
package com.ixrolor.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var offlineView: LinearLayout

    /**
     * The page's open file input. Each value set here gets exactly one onReceiveValue, either the
     * picked URIs or null, and the field is cleared when it does, so the page is never left
     * waiting.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the WebView media request while the system permission dialog is open.
     * mediaPermissionLauncher reads it and clears it.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    /**
     * FileProvider URI of the empty temp file given to the camera app. The chooser result checks
     * it and clears it.
     */
    private var cameraPhotoUri: Uri? = null
    /**
     * Chooser params kept while the camera permission prompt is open. launchChooser clears them.
     */
    private var pendingChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * Time in milliseconds of the last back press on the home page, used for the double-press
     * exit.
     */
    private var lastBackAt = 0L
    /**
     * Volatile because JavascriptInterface methods run on the WebView bridge thread, while the
     * swipe layout reads the value on the UI thread.
     */
    @Volatile private var pageAtTop = false

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = fileChooserCallback ?: return@registerForActivityResult
            // The callback is cleared before it is answered, so a later onShowFileChooser never
            // resolves it a second time.
            fileChooserCallback = null
            val photoUri = cameraPhotoUri
            cameraPhotoUri = null

            var uris: Array<Uri>? =
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)

            // Fallback for when parseResult finds nothing on RESULT_OK. Multi-select items come
            // from clipData and a single pick from data, and a URI already taken from clipData is
            // not added twice.
            if (uris.isNullOrEmpty() && result.resultCode == Activity.RESULT_OK) {
                val picked = arrayListOf<Uri>()
                result.data?.clipData?.let { clip ->
                    for (i in 0 until clip.itemCount) clip.getItemAt(i)?.uri?.let { picked.add(it) }
                }
                result.data?.data?.let { if (!picked.contains(it)) picked.add(it) }
                if (picked.isNotEmpty()) uris = picked.toTypedArray()
            }

            // A camera app can return RESULT_OK without writing anything, and createTempFile has
            // already made the file. So the photo counts only if it can be opened and holds more
            // than zero bytes.
            val photoHasData = photoUri != null && try {
                contentResolver.openFileDescriptor(photoUri, "r")?.use { it.statSize > 0 } == true
            } catch (_: Exception) { false }
            // The captured photo is used only when no picked file was found.
            if (uris.isNullOrEmpty() && result.resultCode == Activity.RESULT_OK && photoHasData) {
                uris = arrayOf(photoUri)
            }

            // Each URI is replaced by a local copy where one can be made; if the copy fails, the
            // original URI is passed on.
            val safe = uris?.map { localCopy(it) ?: it }?.toTypedArray()
            callback.onReceiveValue(safe)
        }

    // Copies foreign content URIs into the cache and exposes them through the app's own FileProvider.
    private fun localCopy(src: Uri): Uri? {
        // Returns null for non-content URIs and for URIs already served by this app's provider, so
        // the caller keeps the original.
        if (src.scheme != "content" || src.authority == "${packageName}.fileprovider") return null
        return try {
            val type = contentResolver.getType(src) ?: "application/octet-stream"
            // The extension comes from the MIME type, for example image/png gives
            // pick_<random>.png. If the lookup fails, "bin" is used.
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: "bin"
            val dir = File(cacheDir, "picked").apply { mkdirs() }
            val dest = File.createTempFile("pick_", ".$ext", dir)
            val copied = contentResolver.openInputStream(src)?.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            } ?: 0L
            // A missing input stream or an empty copy deletes the temp file. Any exception also
            // ends in null.
            if (copied <= 0) { dest.delete(); return null }
            FileProvider.getUriForFile(this, "${packageName}.fileprovider", dest)
        } catch (_: Exception) { null }
    }

    /**
     * Runs after the camera permission prompt. The chooser offers camera options only if
     * permission was granted, and the page gets null if no chooser app can be launched.
     */
    private val chooserCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val params = pendingChooserParams ?: return@registerForActivityResult
            val callback = fileChooserCallback
            if (!launchChooser(params, cameraGranted = granted)) {
                callback?.onReceiveValue(null)
                fileChooserCallback = null
            }
        }

    /**
     * Grants every resource the page asked for only when all missing permissions were granted;
     * otherwise the whole request is denied.
     */
    private val mediaPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val request = pendingPermissionRequest ?: return@registerForActivityResult
            pendingPermissionRequest = null
            // all() is true for an empty results map, so an empty result grants.
            if (results.values.all { it }) {
                request.grant(request.resources)
            } else {
                request.deny()
            }
        }

    /**
     * The result is ignored: if permission is refused, notifications are simply not shown.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // SplashScreen installation has to come before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        offlineView = findViewById(R.id.offlineView)

        findViewById<Button>(R.id.retryButton).setOnClickListener { reload() }

        // Returning true means the child can still scroll up, which blocks pull-to-refresh. A pull
        // is allowed only when the native scroll is at 0 and the page has reported being at the
        // top through setAtTop. pageAtTop starts false, so pulling stays disabled until the page
        // reports.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            webView.scrollY > 0 || !pageAtTop
        }
        // The page's own refresh hook is tried first. evaluateJavascript passes a JSON string such
        // as "ok" with its quotes, hence contains(). If the hook ran, the spinner stops after 900
        // ms; otherwise a full reload happens and onPageFinished stops it.
        swipeRefresh.setOnRefreshListener {
            webView.evaluateJavascript(
                "(function(){try{if(window.__pimoraRefresh){window.__pimoraRefresh();return 'ok'}}catch(e){}return 'no'})()"
            ) { result ->
                if (result != null && result.contains("ok")) {
                    swipeRefresh.postDelayed({ swipeRefresh.isRefreshing = false }, 900)
                } else {
                    webView.reload()
                }
            }
        }

        // Must run before loadUrl so the clients, bridge and settings apply to the first page.
        configureWebView()
        registerBackNavigation()
        askForNotificationPermission()

        // The token is cached in preferences so NativeBridge.getFcmToken can return it
        // synchronously. The page gets "" until the first success.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                getSharedPreferences("ps_push", MODE_PRIVATE).edit().putString("fcm_token", token).apply()
            }

        // Start URL priority: push link extra, then a deep link on an internal host, then the URL
        // saved in state, then the default site URL. A deep link to an outside host is ignored.
        val startUrl = pushLink(intent)
            ?: (intent?.data?.takeIf { isInternal(it) }?.toString())
            ?: savedInstanceState?.getString(STATE_URL)
            ?: getString(R.string.site_url)
        webView.loadUrl(startUrl)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets page media autoplay without a tap.
            mediaPlaybackRequiresUserGesture = false
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            // With multiple windows off, window.open and target=_blank load into this same
            // WebView.
            setSupportMultipleWindows(false)
            cacheMode = WebSettings.LOAD_DEFAULT
            // http resources inside https pages are blocked.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowContentAccess = true
            allowFileAccess = false
            // The suffix added to the user agent lets the server recognise requests from the app.
            userAgentString = "$userAgentString IxroLorAndroid/1.5.0"
        }

        // The name must match the IxroLorNative calls in the injected download script.
        webView.addJavascriptInterface(NativeBridge(), "IxroLorNative")

        // Needs the WebView instance, so it comes after the settings block.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Returning false keeps internal https pages in the view. Everything else,
                // including tel: or mailto:, which isInternal rejects by scheme, goes to an
                // outside app, and true cancels the load here.
                return if (isInternal(url)) {
                    false
                } else {
                    openExternally(url)
                    true
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                swipeRefresh.isRefreshing = false
                // Writes cookies to storage after each page so the session survives the process
                // being killed.
                CookieManager.getInstance().flush()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures switch to the offline view; failed images or scripts
                // are ignored.
                if (request.isForMainFrame) showOffline()
            }
        }

        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // blob: and data: URLs are only readable inside the page, so it reads them and calls saveFile
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                // The page fetches the blob, reads it as a data URL and passes only the base64
                // part after the comma. jsString quotes each injected value. Errors inside the
                // script are swallowed, so a failure shows no toast.
                val js = "(async()=>{try{const b=await (await fetch(${jsString(url)})).blob();" +
                    "const r=new FileReader();r.onload=()=>IxroLorNative.saveFile(" +
                    "${jsString(filename)},b.type||${jsString(mimeType ?: "application/octet-stream")}," +
                    "String(r.result).split(',')[1]||'');r.readAsDataURL(b);}catch(e){}})()"
                webView.evaluateJavascript(js, null)
                return@setDownloadListener
            }
            // Any other scheme, such as plain http, is dropped without notice.
            if (!url.startsWith("https://")) return@setDownloadListener
            try {
                // The page's cookies and user agent are forwarded so the server sees the same
                // session as the page.
                val request = DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimeType)
                    .addRequestHeader("User-Agent", userAgent)
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                    .setTitle(filename)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                manager.enqueue(request)
                Toast.makeText(this, getString(R.string.download_started, filename), Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                // If the download cannot be queued, the URL is handed to an outside app.
                openExternally(Uri.parse(url))
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Only one fullscreen view is shown at a time; the callback is kept so the page can be
            // told when it closes.
            private var customView: android.view.View? = null
            private var customCallback: CustomViewCallback? = null

            override fun onShowCustomView(view: android.view.View, callback: CustomViewCallback) {
                // A second fullscreen request while one is showing is closed straight away.
                if (customView != null) { callback.onCustomViewHidden(); return }
                customView = view
                customCallback = callback
                // The video view is laid over the whole decor view, covering the swipe layout and
                // the offline view.
                val decor = window.decorView as android.widget.FrameLayout
                decor.addView(view, android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT))
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
                // Rotation follows the sensor while fullscreen; onHideCustomView puts portrait
                // back.
                requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }

            override fun onHideCustomView() {
                val view = customView ?: return
                val decor = window.decorView as android.widget.FrameLayout
                decor.removeView(view)
                customView = null
                customCallback?.onCustomViewHidden()
                customCallback = null
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
                requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // An older callback still waiting is answered with null first, so that input is
                // not left hanging.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                pendingChooserParams = fileChooserParams

                val wantsCamera =
                    wantsImage(fileChooserParams) || wantsVideo(fileChooserParams)
                val needsCameraPermission = wantsCamera &&
                    ContextCompat.checkSelfPermission(
                        this@MainActivity, Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED

                if (needsCameraPermission) {
                    chooserCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    // true tells WebView the callback will be answered later, from the permission
                    // launcher.
                    return true
                }
                return launchChooser(fileChooserParams, cameraGranted = wantsCamera)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Only https origins on the allowed hosts may use the camera or microphone.
                if (!isInternal(request.origin)) {
                    request.deny()
                    return
                }
                // Maps web resources to Android permissions. Any other resource type adds nothing
                // here, but it is still included in the grant below.
                val needed = buildList {
                    request.resources.forEach { resource ->
                        when (resource) {
                            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> add(Manifest.permission.CAMERA)
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> add(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }
                // If the request asks for neither camera nor microphone, it is denied.
                if (needed.isEmpty()) {
                    request.deny()
                    return
                }
                val missing = needed.filter {
                    ContextCompat.checkSelfPermission(this@MainActivity, it) !=
                        PackageManager.PERMISSION_GRANTED
                }
                if (missing.isEmpty()) {
                    // Every needed permission is already held, so the request is granted without a
                    // prompt.
                    runOnUiThread { request.grant(request.resources) }
                } else {
                    pendingPermissionRequest = request
                    mediaPermissionLauncher.launch(missing.toTypedArray())
                }
            }
        }
    }

    private fun acceptTypes(params: WebChromeClient.FileChooserParams): List<String> =
        params.acceptTypes
            .flatMap { it.split(",") }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }

    private fun wantsImage(params: WebChromeClient.FileChooserParams): Boolean {
        val t = acceptTypes(params)
        // An accept value of ".mp4" gives false here and true in wantsVideo; an empty list gives
        // true in both.
        return t.isEmpty() || t.any { it == "*/*" || it.startsWith("image/") || it in IMAGE_EXTS }
    }

    private fun wantsVideo(params: WebChromeClient.FileChooserParams): Boolean {
        val t = acceptTypes(params)
        return t.isEmpty() || t.any { it == "*/*" || it.startsWith("video/") || it in VIDEO_EXTS }
    }

    /**
     * Clears the saved params, builds camera intents if permission allows, and wraps the page's
     * own picker intent in a chooser that lists the camera intents as extra entries. Returns false
     * only when no app can handle the chooser, after clearing the callback; a caller that must
     * answer it with null keeps its own reference.
     */
    private fun launchChooser(params: WebChromeClient.FileChooserParams, cameraGranted: Boolean): Boolean {
        pendingChooserParams = null
        val cameraIntents = arrayListOf<Intent>()

        if (cameraGranted) {
            if (wantsImage(params)) {
                try {
                    val dir = File(cacheDir, "captures").apply { mkdirs() }
                    // Temp file in cache/captures, shared through the provider with a write grant
                    // so the camera app can fill it. The chooser result later checks it for data.
                    val photoFile = File.createTempFile("capture_", ".jpg", dir)
                    val photoUri = FileProvider.getUriForFile(
                        this, "${packageName}.fileprovider", photoFile
                    )
                    cameraPhotoUri = photoUri
                    cameraIntents.add(
                        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                } catch (_: Exception) {
                    // If the file cannot be made, no photo intent is offered.
                    cameraPhotoUri = null
                }
            }
            if (wantsVideo(params)) {
                // No output URI is given here, so the camera's video comes back in the result
                // data.
                cameraIntents.add(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
            }
        }

        val chooser = Intent.createChooser(
            params.createIntent(), getString(R.string.file_chooser_title)
        )
        if (cameraIntents.isNotEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
        }

        return try {
            fileChooserLauncher.launch(chooser)
            true
        } catch (_: ActivityNotFoundException) {
            fileChooserCallback = null
            cameraPhotoUri = null
            false
        }
    }

    private fun registerBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Order: web history first, then a jump to the dashboard, then the double-press
                // exit.
                if (webView.canGoBack()) {
                    webView.goBack()
                    return
                }
                val path = Uri.parse(webView.url ?: "").path ?: "/"
                // For example, from /settings with no history, back loads site_url without its
                // trailing slash plus "/dashboard".
                val atHome = path == "/" || path == "/dashboard" || path == "/dashboard/"
                if (!atHome) {
                    val home = getString(R.string.site_url).trimEnd('/') + "/dashboard"
                    webView.loadUrl(home)
                    return
                }
                val now = System.currentTimeMillis()
                // A second press at 1500 ms exits. At 2500 ms it shows the toast again and
                // restarts the window.
                if (now - lastBackAt < 2000) {
                    finish()
                } else {
                    lastBackAt = now
                    Toast.makeText(this@MainActivity, getString(R.string.press_back_again), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun askForNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun isInternal(uri: Uri): Boolean {
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        val host = uri.host?.lowercase() ?: return false
        return (setOf(PRIMARY_HOST) + LEGACY_HOSTS).any { host == it || host.endsWith(".$it") }
    }

    private fun openExternally(uri: Uri) {
        try {
            // If no app handles the URI, the link is silently ignored.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
        }
    }

    private fun showOffline() {
        swipeRefresh.isRefreshing = false
        // The offline view replaces the swipe layout; reload() switches them back.
        offlineView.visibility = android.view.View.VISIBLE
        swipeRefresh.visibility = android.view.View.GONE
    }

    private fun reload() {
        offlineView.visibility = android.view.View.GONE
        swipeRefresh.visibility = android.view.View.VISIBLE
        webView.reload()
    }

    private fun jsString(v: String): String =
        "'" + v.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "") + "'"

    private fun pushLink(i: Intent?): String? {
        val path = i?.getStringExtra("link") ?: return null
        if (!path.startsWith("/")) return null
        return "https://$PRIMARY_HOST$path"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Same priority as onCreate, except there is no saved state to fall back on.
        val push = pushLink(intent)
        if (push != null) { webView.loadUrl(push); return }
        val uri = intent.data?.takeIf { isInternal(it) }
        if (uri != null) webView.loadUrl(uri.toString())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate as the third choice of start URL.
        outState.putString(STATE_URL, webView.url)
    }

    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        // Stops background audio started from the page before the activity goes away.
        AudioService.stop(this)
        super.onDestroy()
    }

    /**
     * Methods here are called from page script on the bridge thread, so view and service work is
     * posted with runOnUiThread.
     */
    inner class NativeBridge {
        @android.webkit.JavascriptInterface
        fun getFcmToken(): String =
            getSharedPreferences("ps_push", MODE_PRIVATE).getString("fcm_token", "") ?: ""

        @android.webkit.JavascriptInterface
        fun setAtTop(top: Boolean) { pageAtTop = top }

        @android.webkit.JavascriptInterface
        fun startBackgroundAudio() { runOnUiThread { AudioService.start(this@MainActivity) } }

        @android.webkit.JavascriptInterface
        fun stopBackgroundAudio() { runOnUiThread { AudioService.stop(this@MainActivity) } }

        @android.webkit.JavascriptInterface
        fun saveFile(name: String, mime: String, base64: String) {
            // Characters not allowed in file names become "_", for example "a/b:c.txt" becomes
            // "a_b_c.txt". A blank name gets a default.
            val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "ixrolor_file" }
            var ok = false
            try {
                val bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
                // Below API 29 the bytes go to the app's external Downloads folder, or to filesDir
                // if that is unavailable. From API 29 a MediaStore Downloads entry is created and
                // written.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
                    File(dir, safe).writeBytes(bytes)
                    ok = true
                } else {
                    val values = android.content.ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, safe)
                        put(MediaStore.Downloads.MIME_TYPE, mime)
                    }
                    val item = contentResolver.insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    if (item != null) {
                        // ok is true only when the stream opened and the write finished.
                        ok = contentResolver.openOutputStream(item)?.use { it.write(bytes); true } ?: false
                    }
                }
            } catch (_: Exception) { ok = false }
            // A Toast needs the UI thread, and this method runs on the bridge thread.
            runOnUiThread {
                Toast.makeText(
                    this@MainActivity,
                    if (ok) getString(R.string.download_saved, safe)
                    else getString(R.string.download_failed),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    companion object {
        /**
         * isInternal and pushLink both build on these hosts.
         */
        private const val PRIMARY_HOST = "primary-host.example"
        private val LEGACY_HOSTS = setOf("legacy-host.example")

        private const val STATE_URL = "ps_last_url"

        /**
         * Compared against lowercased accept entries, so ".JPG" in a page's accept list matches.
         */
        private val IMAGE_EXTS = setOf(".jpg", ".jpeg", ".png", ".webp", ".heic", ".gif")
        private val VIDEO_EXTS = setOf(".mp4", ".mov", ".webm", ".3gp")
    }
}
