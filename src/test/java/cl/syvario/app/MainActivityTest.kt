/*
 * Runs MainActivity under Robolectric and checks what it does through its WebView clients,
 * permission callbacks, JavaScript bridges, window insets and back handling. Every test first
 * calls arrancar or entrar, which fill controlador, actividad and webView; the other helpers read
 * those fields, so they must not run earlier. The helpers do what a device would: they grant or
 * deny permissions, report page loads, tap links through shouldOverrideUrlLoading, deliver
 * activity results and advance the main looper. Started intents are read back one at a time from
 * the shadow application, so each read consumes the oldest intent not yet read.
 */
package cl.syvario.app

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Kept so tests can drive the lifecycle after setup, as with pause().stop().destroy() or
   * pause().resume().
   */
  private lateinit var controlador: ActivityController<MainActivity>
  private lateinit var actividad: MainActivity
  /**
   * Read by reflection from MainActivity's private field "webView"; its shadow holds the
   * WebViewClient and WebChromeClient that the activity installed.
   */
  private lateinit var webView: WebView
  /**
   * Holds the Boolean that onShowFileChooser returned on the latest elegirFoto call.
   */
  private var devuelto = false
  private val aplicacion get() = RuntimeEnvironment.getApplication()

  /** Starts MainActivity from the launcher with the given permissions already granted. */
  private fun arrancar(vararg permisos: String) {
    // Granted before setup() so the activity already holds them when it is created; with
    // CALL_PHONE granted here, no call permission prompt is answered later.
    shadowOf(aplicacion).grantPermissions(*permisos)
    controlador = Robolectric.buildActivity(MainActivity::class.java).setup()
    actividad = controlador.get()
    webView =
        MainActivity::class.java.getDeclaredField("webView").apply { isAccessible = true }
            .get(actividad) as WebView
  }

  /**
   * idleFor runs every main-looper task due within the given time; esperar(0) runs only the tasks
   * due now.
   */
  private fun esperar(milisegundos: Long) =
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milisegundos))

  /** The WebView reports a finished page load, as it does on a device. */
  private fun paginaCargada(url: String = URL_INICIO) {
    // Called by hand because Robolectric's WebView never loads a page or fires this callback.
    shadowOf(webView).webViewClient.onPageFinished(webView, url)
    esperar(0)
  }

  /** Starts the app with the call permission and lets it reach the web container. */
  private fun entrar(vararg otrosPermisos: String) {
    arrancar(Manifest.permission.CALL_PHONE, *otrosPermisos)
    // The page load comes before the 2 s wait, so when the splash time ends both remaining
    // conditions already hold and the web container replaces the splash.
    paginaCargada()
    esperar(2_000)
  }

  /**
   * Whichever screen sits under android.R.id.content now: the splash view or the web container.
   */
  private fun contenido(): View =
      actividad.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

  private fun responderPermisos(concedido: Boolean) {
    // The latest requestPermissions call; every entry of the result array gets the same grant or
    // denial.
    val pedido = shadowOf(actividad).lastRequestedPermission
    actividad.onRequestPermissionsResult(
        pedido.requestCode,
        pedido.requestedPermissions,
        IntArray(pedido.requestedPermissions.size) {
          if (concedido) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        },
    )
    // Runs the work the activity posts in answer, such as a toast or a location lookup.
    esperar(0)
  }

  /**
   * Returns what the activity's WebViewClient decides: true means the URL is kept from the
   * WebView. The defaults model a user tap in the main frame; gesto = false or principal = false
   * tests the other cases.
   */
  private fun pulsar(url: String, gesto: Boolean = true, principal: Boolean = true): Boolean =
      shadowOf(webView).webViewClient.shouldOverrideUrlLoading(
          webView,
          object : WebResourceRequest {
            // Only the URL, gesture and main-frame answers vary; method and headers are fixed.
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = principal
            override fun isRedirect() = false
            override fun hasGesture() = gesto
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
          },
      )

  private fun assertToast(texto: String) = assertEquals(texto, ShadowToast.getTextOfLatestToast())

  /** The tapped link is kept from the WebView and opened outside the app as a browsable view. */
  private fun assertSaleDeLaApp(enlace: String) {
    // The link is the failure message, so a failing row of a list names itself.
    assertTrue(enlace, pulsar(enlace))
    // Fails with a NullPointerException when nothing was started.
    val intent = siguienteActividad()!!
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(enlace, intent.dataString)
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
  }

  /**
   * Returns null when no intent is waiting, which tests use to prove a tap started nothing.
   */
  private fun siguienteActividad(): Intent? = shadowOf(aplicacion).nextStartedActivity

  /** From here startActivity throws ActivityNotFoundException for any intent nothing handles. */
  private fun sinAplicaciones() = shadowOf(aplicacion).checkActivities(true)

  private fun instalarNavegador() {
    // With checkActivities(true) set, only https VIEW intents carrying BROWSABLE and DEFAULT
    // resolve, to this one activity.
    val componente = ComponentName("com.navegador", "com.navegador.Principal")
    shadowOf(aplicacion.packageManager).apply {
      addActivityIfNotPresent(componente)
      addIntentFilterForActivity(
          componente,
          IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
          },
      )
    }
  }

  /**
   * Calls a public no-argument method on the object registered as JavaScript interface nombre and
   * returns its result, such as the Boolean from asegurarVolumen.
   */
  private fun llamarPuente(nombre: String, metodo: String): Any? {
    val puente = shadowOf(webView).getJavascriptInterface(nombre)
    return puente.javaClass.getMethod(metodo).apply { isAccessible = true }.invoke(puente)
  }

  /**
   * The Play services client answers from its own thread and then posts to the main looper, so the
   * main looper is run until the page has its answer.
   */
  private fun esperarRespuesta(respuestas: List<*>) {
    // After 10 s of polling every 20 ms the loop gives up quietly, so the assertion that follows
    // fails instead of the test hanging.
    val limite = System.currentTimeMillis() + 10_000
    while (respuestas.isEmpty() && System.currentTimeMillis() < limite) {
      Thread.sleep(20)
      esperar(0)
    }
  }

  /** Every answer that the page gets for one geolocation prompt. */
  private fun pedirUbicacion(origen: String): List<Pair<String?, Boolean>> {
    val respuestas = mutableListOf<Pair<String?, Boolean>>()
    // Every call is collected rather than kept as the last one, so tests can see that a prompt is
    // answered exactly once; the third argument is ignored.
    shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt(origen) { o, permitida, _ ->
      respuestas += o to permitida
    }
    // Lets the activity ask for location permission or start its provider check.
    esperar(0)
    return respuestas
  }

  private fun proveedores(gps: Boolean, red: Boolean) {
    // The network provider alone counts as enabled: the first location test switches GPS off and
    // still expects true.
    val servicio = aplicacion.getSystemService(LocationManager::class.java)
    shadowOf(servicio).setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
    shadowOf(servicio).setProviderEnabled(LocationManager.NETWORK_PROVIDER, red)
  }

  /** Every answer that the page gets for one file chooser; the return value goes to [devuelto]. */
  private fun elegirFoto(): List<Array<Uri>?> {
    val respuestas = mutableListOf<Array<Uri>?>()
    // The callback appends to the list; a null FileChooserParams is passed, since no test needs
    // it.
    devuelto = shadowOf(webView).webChromeClient.onShowFileChooser(webView, { respuestas += it }, null)
    return respuestas
  }

  /**
   * Status bar inset only at the top and navigation bar inset only at the bottom; insets(63, 126)
   * gives 63 px above and 126 px below.
   */
  private fun insets(superior: Int, inferior: Int) =
      WindowInsetsCompat.Builder()
          .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, superior, 0, 0))
          .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, inferior))
          .build()

  private fun franja(color: Int): View {
    // The coloured bands are direct children of decorView, not of the content view.
    val decor = actividad.window.decorView as ViewGroup
    return (0 until decor.childCount)
        .map { decor.getChildAt(it) }
        .single { (it.background as? ColorDrawable)?.color == color }
  }

  /**
   * Keeps the first line starting with "MOTIVO=" from each GPS_ESPACIOS message; first throws if a
   * message has no such line.
   */
  private fun mediciones(): List<String> =
      ShadowLog.getLogsForTag("GPS_ESPACIOS").map { it.msg.lines().first { l -> l.startsWith("MOTIVO=") } }

  @Test
  fun elArranqueMuestraLaPantallaInicialHastaCumplirLasTresCondiciones() {
    // No permission is granted, so the call permission prompt is expected once the splash time
    // ends.
    arrancar()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, actividad.requestedOrientation)
    assertTrue(actividad.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    assertEquals(URL_INICIO, shadowOf(webView).lastLoadedUrl)
    val inicial = contenido()
    // The WebView is not yet placed under the content view's container while the splash shows.
    assertNull(webView.parent?.parent)

    // At 1.9 s no prompt has been made; after another 100 ms, 2.0 s in total, it has.
    esperar(1_900)
    assertNull(shadowOf(actividad).lastRequestedPermission)
    esperar(100)
    responderPermisos(concedido = true)
    // The permission answer alone does not leave the splash, because the page has not loaded.
    assertSame(inicial, contenido())
    paginaCargada()
    val contenedor = contenido() as ViewGroup
    assertSame(webView, contenedor.getChildAt(0))

    // A detach of the container would mean the second page load rebuilt the screen.
    var reemplazado = false
    contenedor.addOnAttachStateChangeListener(
        object : View.OnAttachStateChangeListener {
          override fun onViewAttachedToWindow(vista: View) {}

          override fun onViewDetachedFromWindow(vista: View) {
            reemplazado = true
          }
        },
    )
    paginaCargada("${URL_INICIO}otra")
    assertFalse(reemplazado)
  }

  @Test
  fun atrasDuranteLaPantallaInicialCierraSinPedirPermiso() {
    arrancar()
    actividad.onBackPressedDispatcher.onBackPressed()
    // The activity is destroyed before the 2 s splash time ends, and the wait below proves that no
    // prompt follows.
    controlador.pause().stop().destroy()
    esperar(2_000)
    assertNull(shadowOf(actividad).lastRequestedPermission)
  }

  @Test
  fun sinPermisoDeLlamadasAvisaYSigue() {
    arrancar()
    esperar(2_000)
    assertArrayEquals(
        arrayOf(Manifest.permission.CALL_PHONE),
        shadowOf(actividad).lastRequestedPermission.requestedPermissions,
    )
    // Denial only warns with a toast; the web container still appears once the page loads.
    responderPermisos(concedido = false)
    assertToast("Sin permiso de llamadas, se abrirá el marcador telefónico.")
    paginaCargada()
    assertSame(webView, (contenido() as ViewGroup).getChildAt(0))
  }

  @Test
  fun unTelefonoPulsadoEnLaPaginaPropiaLlamaDirecto() {
    entrar()
    // CALL_PHONE granted, a user gesture and the start page give ACTION_CALL with the number
    // unchanged.
    assertTrue(pulsar("tel:+56911112222"))
    val llamada = siguienteActividad()!!
    assertEquals(Intent.ACTION_CALL, llamada.action)
    assertEquals("tel:+56911112222", llamada.dataString)
  }

  @Test
  fun losDemasTelefonosAbrenElMarcador() {
    arrancar()
    esperar(2_000)
    // Without the permission, even the start page falls back to ACTION_DIAL.
    responderPermisos(concedido = false)
    paginaCargada()
    assertTrue(pulsar("tel:123"))
    assertEquals(Intent.ACTION_DIAL, siguienteActividad()!!.action)

    shadowOf(aplicacion).grantPermissions(Manifest.permission.CALL_PHONE)
    // With the permission but no gesture the dialer opens, so a script cannot place a call alone.
    pulsar("tel:123", gesto = false)
    assertEquals(Intent.ACTION_DIAL, siguienteActividad()!!.action)
    // loadUrl sets the shadow's last loaded URL. Another host dials, plain http dials, and the
    // upper-case https host with port 8443 and another path calls, so only scheme and host decide.
    for ((pagina, accion) in
        listOf(
            "https://otro.example/app/" to Intent.ACTION_DIAL,
            "http://rutademo.example/app/" to Intent.ACTION_DIAL,
            "HTTPS://RUTADEMO.EXAMPLE:8443/otra/" to Intent.ACTION_CALL)) {
      webView.loadUrl(pagina)
      pulsar("tel:123")
      assertEquals(pagina, accion, siguienteActividad()!!.action)
    }

    // From here no app handles ACTION_DIAL, yet the tap is still kept from the WebView and a toast
    // is shown.
    sinAplicaciones()
    assertTrue(pulsar("tel:123"))
    assertToast("No se encontró una aplicación telefónica.")
  }

  @Test
  fun losEnlacesDeWhatsAppSalenDeLaApp() {
    entrar()
    // A custom scheme, the two short-link hosts and the main site all leave the app.
    for (enlace in
        listOf(
            "whatsapp://send?phone=56911112222",
            "https://wa.me/56911112222",
            "https://api.whatsapp.com/send?phone=1",
            "https://www.whatsapp.com/")) {
      assertSaleDeLaApp(enlace)
    }
    sinAplicaciones()
    assertTrue(pulsar("https://wa.me/1"))
    assertToast("No se encontró una aplicación para abrir WhatsApp")
  }

  @Test
  fun losEnlacesDeMapasSalenDeLaApp() {
    entrar()
    // Map schemes and map hosts open outside the app; Google hosts only count with a /maps path,
    // while goo.gl/maps, maps.google.cl and maps.app.goo.gl count by host.
    for (enlace in
        listOf(
            "geo:-33.45,-70.66",
            "waze://?ll=1,2",
            "google.navigation:q=a",
            "comgooglemaps://?q=a",
            "https://waze.com/ul?ll=1,2",
            "https://www.waze.com/ul",
            "https://maps.google.cl/?q=a",
            "https://maps.app.goo.gl/abc",
            "https://goo.gl/maps/abc",
            "https://www.google.com/maps/place/a",
            "http://google.cl/maps")) {
      assertSaleDeLaApp(enlace)
    }
    // Near misses stay in the WebView: goo.gl without /maps, a search whose query says maps, and a
    // host that only ends in "waze.com".
    assertFalse(pulsar("https://goo.gl/otra"))
    assertFalse(pulsar("https://www.google.com/search?q=maps"))
    assertFalse(pulsar("https://notwaze.com/"))
    assertNull(siguienteActividad())
  }

  @Test
  fun unEnlaceIntentPierdeComponenteYSelector() {
    entrar()
    // An intent: URI is parsed into a geo view; its component and selector must be dropped and
    // BROWSABLE added before launch.
    assertTrue(
        pulsar(
            "intent://mapa?q=1#Intent;scheme=geo;action=android.intent.action.VIEW;" +
                "component=com.mapas/.Mapa;SEL;scheme=https;end"))
    val intent = siguienteActividad()!!
    assertEquals("geo://mapa?q=1", intent.dataString)
    assertNull(intent.component)
    assertNull(intent.selector)
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
  }

  @Test
  fun unEnlaceIntentSinAppUsaElRespaldoYLuegoSusDatos() {
    entrar()
    sinAplicaciones()
    // Only https links resolve from now on, to the browser installed above.
    instalarNavegador()
    // The geo intent finds no app, so the percent-decoded browser_fallback_url opens instead.
    pulsar(
        "intent://mapa#Intent;scheme=geo;" +
            "S.browser_fallback_url=https%3A%2F%2Fmapas.example%2Fa;end")
    assertEquals("https://mapas.example/a", siguienteActividad()!!.dataString)

    // With no fallback, the named package is not installed, but the intent's own https data opens
    // in the browser.
    pulsar("intent://mapas.example/b#Intent;scheme=https;package=com.mapas;end")
    assertEquals("https://mapas.example/b", siguienteActividad()!!.dataString)

    // Neither a fallback nor an https address exists, so nothing starts and a toast explains it.
    pulsar("intent://mapa#Intent;scheme=geo;end")
    assertNull(siguienteActividad())
    assertToast("No se encontró una aplicación para abrir este enlace.")

    // A URI that cannot be parsed is still kept from the WebView and only warns.
    assertTrue(pulsar("intent:#Intent;S.roto;end"))
    assertToast("No se pudo abrir el enlace.")
  }

  @Test
  fun losDemasEnlacesSeQuedanOSalenSegunSuEsquema() {
    entrar()
    // Same-origin and plain http pages, and the in-page schemes about, data, blob, javascript and
    // file, all load in the WebView.
    for (enlace in
        listOf(
            "https://rutademo.example/app/b",
            "http://otro.example/",
            "about:blank",
            "data:text/html,hola",
            "blob:https://rutademo.example/1",
            "javascript:void(0)",
            "file:///android_asset/a.html")) {
      assertFalse(enlace, pulsar(enlace))
    }
    // A subframe navigation is never taken out of the WebView, even for a custom scheme.
    assertFalse(pulsar("market://details?id=x", principal = false))
    assertNull(siguienteActividad())

    // The same link tapped in the main frame leaves the app.
    assertSaleDeLaApp("market://details?id=x")

    sinAplicaciones()
    assertTrue(pulsar("market://details?id=x"))
    assertToast("No se encontró una aplicación para abrir este enlace.")
  }

  @Test
  fun laUbicacionPidePermisoYSinPlayServicesRespondeSegunLosProveedores() {
    entrar()
    // GPS off but network on, to show that one enabled provider is enough.
    proveedores(gps = false, red = true)
    val pagina = pedirUbicacion("https://rutademo.example")
    // Both precise and approximate location are asked for together.
    assertArrayEquals(
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        shadowOf(actividad).lastRequestedPermission.requestedPermissions,
    )
    // Only approximate location is really held, and that still lets the page have its answer.
    shadowOf(aplicacion).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    responderPermisos(concedido = true)
    esperarRespuesta(pagina)
    assertEquals(listOf("https://rutademo.example" to true), pagina)
  }

  @Test
  fun laUbicacionRechazadaOApagadaRespondeNo() {
    entrar()
    val rechazada = pedirUbicacion("https://a.example")
    // Denial answers false to the same origin at once and shows a toast.
    responderPermisos(concedido = false)
    assertEquals(listOf("https://a.example" to false), rechazada)
    assertToast("Sin permiso de ubicación no se puede compartir el recorrido.")

    shadowOf(aplicacion).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // Permission held but both providers off answers false after the settings check.
    proveedores(gps = false, red = false)
    val apagada = pedirUbicacion("https://b.example")
    esperarRespuesta(apagada)
    assertEquals(listOf("https://b.example" to false), apagada)

    proveedores(gps = true, red = false)
    val encendida = pedirUbicacion("https://c.example")
    esperarRespuesta(encendida)
    assertEquals(listOf("https://c.example" to true), encendida)
  }

  @Test
  fun unPedidoNuevoRespondeNoAlAnteriorYCadaUnoSeRespondeUnaVez() {
    entrar(Manifest.permission.ACCESS_FINE_LOCATION)
    val primero = pedirUbicacion("https://a.example")
    // The second prompt answers false to the first right away.
    val segundo = pedirUbicacion("https://b.example")
    assertEquals(listOf("https://a.example" to false), primero)

    // Both settings checks answer; only the pending prompt gets one answer.
    esperarRespuesta(segundo)
    // Gives the first prompt's late settings check time to arrive, to prove it is not delivered a
    // second time.
    Thread.sleep(300)
    esperar(0)
    assertEquals(listOf("https://b.example" to true), segundo)
    assertEquals(1, primero.size)
  }

  @Test
  fun elSelectorDeFotosDevuelveLaFotoElegida() {
    entrar()
    val pagina = elegirFoto()
    // true tells the WebView that the activity took over the chooser.
    assertTrue(devuelto)
    val selector = siguienteActividad()!!
    assertEquals(Intent.ACTION_CHOOSER, selector.action)
    assertEquals("Elegir foto", selector.getCharSequenceExtra(Intent.EXTRA_TITLE))
    // The non-typed getParcelableExtra is deprecated from API 33 but still works.
    @Suppress("DEPRECATION")
    val pedido = selector.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_GET_CONTENT, pedido.action)
    // Only JPEG, PNG and WebP images may be picked.
    assertArrayEquals(
        arrayOf("image/jpeg", "image/png", "image/webp"),
        pedido.getStringArrayExtra(Intent.EXTRA_MIME_TYPES),
    )

    val foto = Uri.parse("content://fotos/1")
    shadowOf(actividad).receiveResult(selector, Activity.RESULT_OK, Intent().setData(foto))
    assertEquals(1, pagina.size)
    assertArrayEquals(arrayOf(foto), pagina[0])
  }

  @Test
  fun elSelectorCanceladoOReemplazadoRespondeNull() {
    entrar()
    val primero = elegirFoto()
    // Opening a second chooser answers null to the first.
    val segundo = elegirFoto()
    assertEquals(listOf<Array<Uri>?>(null), primero)

    // Cancelling answers null to the pending chooser only; the first list keeps its single entry.
    shadowOf(actividad).receiveResult(siguienteActividad(), Activity.RESULT_CANCELED, null)
    assertEquals(listOf<Array<Uri>?>(null), segundo)
    assertEquals(1, primero.size)
  }

  @Test
  fun sinAppDeFotosRespondeNullYAvisa() {
    entrar()
    sinAplicaciones()
    val pagina = elegirFoto()
    // With no picker app, false is returned and the page still gets a null answer plus a toast.
    assertFalse(devuelto)
    assertEquals(listOf<Array<Uri>?>(null), pagina)
    assertToast("No se encontró una aplicación para elegir la foto.")
    // The later call gets its own list, so the first is not answered twice.
    elegirFoto()
    assertEquals(1, pagina.size)
  }

  @Test
  fun elPuenteDeVibracionIniciaYDetieneLaAlerta() {
    entrar()
    val vibrador = shadowOf(actividad.getSystemService(android.os.Vibrator::class.java))
    // Without a vibrator, iniciar does nothing.
    vibrador.setHasVibrator(false)
    llamarPuente("GPSVibracion", "iniciar")
    assertFalse(vibrador.isVibrating)

    vibrador.setHasVibrator(true)
    llamarPuente("GPSVibracion", "iniciar")
    assertTrue(vibrador.isVibrating)
    // Waits 0 ms, vibrates 1000 ms, pauses 500 ms; repeat index 1 loops from the 1000 ms step on.
    assertArrayEquals(longArrayOf(0L, 1000L, 500L), vibrador.pattern)
    assertEquals(1, vibrador.repeat)

    llamarPuente("GPSVibracion", "detener")
    assertFalse(vibrador.isVibrating)

    llamarPuente("GPSVibracion", "iniciar")
    // Destroying the activity stops a running alert.
    controlador.pause().stop().destroy()
    assertFalse(vibrador.isVibrating)
  }

  @Test
  fun elPuenteDeAudioSubeLaMusicaAlMaximo() {
    entrar()
    val audio = actividad.getSystemService(AudioManager::class.java)
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
    // From volume 3, music is raised to its maximum and true is returned.
    assertEquals(true, llamarPuente("GPSAudio", "asegurarVolumen"))
    assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))

    // With maximum and current volume 0, the volume cannot reach a useful level, so false.
    shadowOf(audio).setStreamMaxVolume(0)
    shadowOf(audio).setStreamVolume(0)
    assertEquals(false, llamarPuente("GPSAudio", "asegurarVolumen"))
  }

  /** A device whose volume cannot be changed, as with Do Not Disturb or fixed volume. */
  @Implements(AudioManager::class)
  class AudioFijo : ShadowAudioManager() {
    /**
     * Every volume change is ignored, so the stream keeps whatever level the test sets.
     */
    @Implementation override fun setStreamVolume(streamType: Int, index: Int, flags: Int) {}
  }

  @Test
  @Config(shadows = [AudioFijo::class])
  fun elPuenteDeAudioRespondeFalsoSiElVolumenQuedaBajo() {
    entrar()
    // Volume 2 stays at 2, so false is returned.
    actividad.getSystemService(AudioManager::class.java).let { shadowOf(it).setStreamVolume(2) }
    assertEquals(false, llamarPuente("GPSAudio", "asegurarVolumen"))
  }

  @Test
  fun atrasRetrocedeEnLaWebOCierraLaActividad() {
    entrar()
    shadowOf(webView).setCanGoBack(true)
    // While the WebView can go back, back goes one page back and the activity stays open.
    actividad.onBackPressedDispatcher.onBackPressed()
    assertEquals(1, shadowOf(webView).goBackInvocations)
    assertFalse(actividad.isFinishing)

    shadowOf(webView).setCanGoBack(false)
    // Without history, back closes the activity and goBack is not called again.
    actividad.onBackPressedDispatcher.onBackPressed()
    assertEquals(1, shadowOf(webView).goBackInvocations)
    assertTrue(actividad.isFinishing)
  }

  @Test
  fun lasBarrasDelSistemaTomanSusColoresYFranjas() {
    arrancar(Manifest.permission.CALL_PHONE)
    val ventana = actividad.window
    val barras = WindowCompat.getInsetsController(ventana, ventana.decorView)
    // Blue status bar with light icons, white navigation bar with dark icons.
    assertEquals(Color.rgb(7, 155, 213), ventana.statusBarColor)
    assertEquals(Color.WHITE, ventana.navigationBarColor)
    assertFalse(barras.isAppearanceLightStatusBars)
    assertTrue(barras.isAppearanceLightNavigationBars)

    val pantalla = actividad.findViewById<View>(android.R.id.content)
    // The splash pads its content by the bar insets, and each band's height matches its bar, 63
    // and 126 px.
    ViewCompat.dispatchApplyWindowInsets(pantalla, insets(63, 126))
    assertEquals(63, pantalla.paddingTop)
    assertEquals(126, pantalla.paddingBottom)
    assertEquals(63, franja(Color.rgb(7, 155, 213)).layoutParams.height)
    assertEquals(126, franja(Color.WHITE).layoutParams.height)

    esperar(2_000)
    paginaCargada()
    val contenedor = contenido()
    (webView.layoutParams as FrameLayout.LayoutParams).apply {
      topMargin = 20
      bottomMargin = 30
    }
    // On the web screen the WebView gets no margins or padding; only the status band grows, to 70
    // px, and the bottom band becomes 0.
    ViewCompat.dispatchApplyWindowInsets(contenedor, insets(70, 0))
    val margenes = webView.layoutParams as FrameLayout.LayoutParams
    assertEquals(0, margenes.topMargin)
    assertEquals(0, margenes.bottomMargin)
    assertEquals(0, contenedor.paddingTop)
    assertEquals(70, franja(Color.rgb(7, 155, 213)).layoutParams.height)
    assertEquals(0, franja(Color.WHITE).layoutParams.height)

    // Window focus restores the status bar colour.
    ventana.statusBarColor = Color.BLACK
    actividad.onWindowFocusChanged(true)
    assertEquals(Color.rgb(7, 155, 213), ventana.statusBarColor)
    ventana.navigationBarColor = Color.BLACK
    // Resume restores the navigation bar colour.
    controlador.pause().resume()
    assertEquals(Color.WHITE, ventana.navigationBarColor)
  }

  @Test
  fun cadaEventoRegistraSuMedicionUnaVezYOtraAlEstabilizarse() {
    entrar()
    // Both startup events log a measurement.
    assertTrue(mediciones().contains("MOTIVO=Entrada a Ruta Demo"))
    assertTrue(mediciones().contains("MOTIVO=Página web cargada"))
    ShadowLog.clear()
    actividad.onWindowFocusChanged(true)
    // Two focus events in a row log one measurement now and one "estabilizado" measurement 500 ms
    // later, not two of each.
    actividad.onWindowFocusChanged(true)
    esperar(0)
    assertEquals(1, mediciones().count { it == "MOTIVO=Ventana con foco" })
    assertFalse(mediciones().contains("MOTIVO=Ventana con foco - estabilizado"))
    esperar(500)
    assertEquals(1, mediciones().count { it == "MOTIVO=Ventana con foco - estabilizado" })
    // Each measurement also reports the space outside the WebView.
    val medicion = ShadowLog.getLogsForTag("GPS_ESPACIOS").first().msg
    assertTrue(medicion, medicion.contains("ESPACIO_FUERA_WEBVIEW="))
  }

  private companion object {
    /**
     * The start page the activity loads; the same https host counts as its own page for calls.
     */
    const val URL_INICIO = "https://rutademo.example/app/"
  }
}
