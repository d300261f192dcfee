package cl.syvario.app

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app as Android would from the launcher, with Robolectric as the host, and prints what
 * the screen holds and the GPS_ESPACIOS log. The README's start command runs it; the normal test
 * run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner::class)
class Lanzador {
  @Test
  fun iniciar() {
    ShadowLog.stream = System.out
    val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("Pantalla al iniciar: " + describir(actividad.findViewById(android.R.id.content)))

    // The 2 s splash passes, then the user grants the call permission that the app asks for.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    val pedido = shadowOf(actividad).lastRequestedPermission
    println("Permiso pedido: " + pedido.requestedPermissions.joinToString())
    actividad.onRequestPermissionsResult(
        pedido.requestCode,
        pedido.requestedPermissions,
        intArrayOf(PackageManager.PERMISSION_GRANTED),
    )

    // Robolectric's WebView loads nothing, so the host reports the start page as loaded.
    val webView =
        MainActivity::class.java.getDeclaredField("webView").apply { isAccessible = true }
            .get(actividad) as WebView
    val pagina = shadowOf(webView).lastLoadedUrl
    println("Página cargada: $pagina")
    shadowOf(webView).webViewClient.onPageFinished(webView, pagina)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    println("Pantalla tras el arranque: " + describir(actividad.findViewById(android.R.id.content)))
  }

  private fun describir(vista: View): String =
      if (vista is ViewGroup) {
        vista.javaClass.simpleName +
            (0 until vista.childCount).joinToString(", ", " [", "]") { describir(vista.getChildAt(it)) }
      } else {
        vista.javaClass.simpleName
      }
}
