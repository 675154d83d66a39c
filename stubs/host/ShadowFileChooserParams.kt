/*
 * Stands in for the WebView provider, which Robolectric (the app's host here) does not have:
 * FileChooserParams.parseResult asks the provider to read a chooser result. Like the provider, it
 * gives the picked data URI on RESULT_OK and null otherwise.
 */
package host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
