// Stand-in for the device's WebView provider, which Robolectric lacks: it answers
// WebChromeClient.FileChooserParams.parseResult, the one provider call that the photo upload makes.
// Registered for every Robolectric run through robolectric.properties.
package cl.syvario.app.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class SelectorArchivosWebView {
  companion object {
    /** The picked file for RESULT_OK with data; null (no file) on cancel or an empty answer. */
    @JvmStatic
    @Implementation
    fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
      val elegido = data?.data
      return if (resultCode == Activity.RESULT_OK && elegido != null) arrayOf(elegido) else null
    }
  }
}
