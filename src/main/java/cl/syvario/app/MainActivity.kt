/*
 * Hosts a web app in a WebView behind a native splash layout, and swaps to the WebView only once
 * three flags are true: the minimum startup time has passed, a page has finished loading, and the
 * call-permission step is done. Each of those paths calls intentarEntrarAplicacion, which acts as
 * the single gate. The page reaches native code through two JavaScript bridges, for looping
 * vibration and for maximum media volume. Page geolocation requests pass through the runtime
 * permission and the location settings check, and one pending callback is held in fields until
 * responderUbicacionWeb answers it. Links are routed to calls, the dialer or outside apps,
 * coloured strips follow the system bar insets, and layout measurements are logged.
 */
package cl.syvario.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority

class MainActivity : ComponentActivity() {
  private lateinit var webView: WebView
  private lateinit var contenedorWeb: FrameLayout
  /**
   * Holds at most one unanswered file-chooser callback from the page. It is set in
   * onShowFileChooser and cleared once the picker returns or fails to launch.
   */
  private var callbackArchivos: ValueCallback<Array<Uri>>? = null
  /**
   * Set together with origenUbicacionPendiente in pedirUbicacionParaWeb and cleared together in
   * responderUbicacionWeb, so at most one page geolocation request waits at a time.
   */
  private var callbackUbicacionPendiente: GeolocationPermissions.Callback? = null
  private var origenUbicacionPendiente: String? = null
  /**
   * The three flags below are only ever set to true and never reset. intentarEntrarAplicacion
   * needs all three before it shows the WebView.
   */
  private var permisosInicialesProcesados = false
  private var paginaWebCargada = false
  private var tiempoArranqueCumplido = false

  /**
   * Shared by the status bar colour and the top strip, so the two look the same.
   */
  private val colorBarraSuperior = Color.rgb(7, 155, 213)

  private val colorBarraInferior = Color.WHITE

  /**
   * Created lazily by asegurarFranjas with zero height. actualizarFranjas then resizes them to the
   * bar insets.
   */
  private var franjaSuperior: View? = null
  private var franjaInferior: View? = null

  private val etiquetaDiagnostico = "GPS_ESPACIOS"
  /**
   * The last logged measurement text. It lets registrarMedicion skip logging when nothing changed.
   */
  private var ultimaMedicion = ""
  /**
   * Resolved on first use. API 31 and later take the default vibrator from VibratorManager, and
   * older versions use the deprecated vibrator service.
   */
  private val vibrador: Vibrator by lazy {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      getSystemService(VIBRATOR_SERVICE) as Vibrator
    }
  }

  /**
   * Exposed to the page as GPSVibracion. Bridge calls arrive off the main thread, so each method
   * posts its work to the UI thread.
   */
  private inner class PuenteVibracion {
    @JavascriptInterface
    fun iniciar() {
      runOnUiThread { iniciarVibracionAlerta() }
    }

    @JavascriptInterface
    fun detener() {
      runOnUiThread { detenerVibracionAlerta() }
    }
  }

  /**
   * Exposed to the page as GPSAudio. asegurarVolumen runs on the bridge thread and returns its
   * result to the page synchronously.
   */
  private inner class PuenteAudio {
    @JavascriptInterface
    fun asegurarVolumen(): Boolean {
      // Raises the music stream to its maximum without showing UI (flag 0), then reports whether
      // the volume now equals the maximum. For example, with a maximum of 15 and a current 7, it
      // sets 15 and returns true if the device kept it. A maximum of 0 or any exception returns
      // false.
      return try {
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        val tipo = AudioManager.STREAM_MUSIC
        val maximo = audio.getStreamMaxVolume(tipo)
        if (maximo <= 0) return false
        if (audio.getStreamVolume(tipo) < maximo) {
          audio.setStreamVolume(tipo, maximo, 0)
        }
        audio.getStreamVolume(tipo) == maximo
      } catch (_: Exception) {
        false
      }
    }
  }

  /**
   * Whether granted or not, the initial permission step ends here. A denial only changes how tel
   * links behave later, because they then go to the dialer.
   */
  private val solicitarPermisoLlamadas =
      registerForActivityResult(ActivityResultContracts.RequestPermission()) { concedido ->
        if (!concedido) {
          Toast.makeText(
                  this,
                  "Sin permiso de llamadas, se abrirá el marcador telefónico.",
                  Toast.LENGTH_LONG,
              )
              .show()
        }
        finalizarPermisosIniciales()
      }

  /**
   * Result of the system dialog that turns on location. Only RESULT_OK grants the pending page
   * request; a cancel denies it.
   */
  private val activadorConfiguracionGps =
      registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { resultado ->
        responderUbicacionWeb(resultado.resultCode == Activity.RESULT_OK)
      }

  /**
   * One granted permission, fine or coarse, is enough to go on to the location settings check.
   */
  private val solicitarPermisoUbicacion =
      registerForActivityResult(
          ActivityResultContracts.RequestMultiplePermissions(),
      ) { resultado ->
        if (resultado.values.any { it }) {
          asegurarGpsEncendido()
        } else {
          Toast.makeText(
                  this,
                  "Sin permiso de ubicación no se puede compartir el recorrido.",
                  Toast.LENGTH_LONG,
              )
              .show()
          responderUbicacionWeb(false)
        }
      }

  /**
   * parseResult yields null on cancel, and the page receives that null. The field is cleared so
   * the next chooser starts with no pending callback.
   */
  private val selectorArchivos =
      registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { resultado ->
        val archivos =
            WebChromeClient.FileChooserParams.parseResult(resultado.resultCode, resultado.data)
        callbackArchivos?.onReceiveValue(archivos)
        callbackArchivos = null
      }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The order matters here. Edge-to-edge drawing is enabled before the bars are styled and the
    // strips added, so that the insets listeners, not the system, decide where content sits.
    super.onCreate(savedInstanceState)

    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    WindowCompat.setDecorFitsSystemWindows(window, false)
    configurarBarrasAndroid()
    asegurarFranjas()

    // The splash layout is shown first. Its content view is padded by the bar heights so it sits
    // between the bars.
    setContentView(R.layout.pantalla_arranque)
    val contenidoPrincipal = findViewById<View>(android.R.id.content)
    aplicarEspaciosPantallaNativa(contenidoPrincipal)

    webView = WebView(this)
    webView.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      setGeolocationEnabled(true)
      mediaPlaybackRequiresUserGesture = false
    }
    // The names given here become global JavaScript objects in every page this WebView loads.
    webView.addJavascriptInterface(PuenteVibracion(), "GPSVibracion")
    webView.addJavascriptInterface(PuenteAudio(), "GPSAudio")

    // Contenedor del WebView. Deja que la página web use el tamaño real de la
    // pantalla. La aplicación nativa no agrega márgenes propios.
    contenedorWeb =
        FrameLayout(this).apply {
          setBackgroundColor(Color.WHITE)
          addView(webView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }

    // The listener is installed before the container is attached. Insets reach it once
    // setContentView attaches the container in intentarEntrarAplicacion.
    configurarEspaciosWeb()

    webView.webViewClient =
        object : WebViewClient() {
          // Returning true cancels the load inside the WebView, and returning false lets the
          // WebView load the URL itself.
          override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val destino = request?.url ?: return false

            // Las llamadas pulsadas en la página propia se hacen directamente con
            // permiso; las demás se abren en el marcador.
            if (destino.scheme.equals("tel", ignoreCase = true)) {
              val permisoConcedido =
                  ContextCompat.checkSelfPermission(
                      this@MainActivity,
                      Manifest.permission.CALL_PHONE,
                  ) == PackageManager.PERMISSION_GRANTED
              // A direct call needs three things: the permission, a user gesture, and a current
              // page with the same scheme and host as URL_INICIO. A tel link triggered by script
              // or opened from another site therefore only opens the dialer.
              val llamadaDirecta =
                  permisoConcedido && request.hasGesture() && esPaginaPropia(view?.url)
              val accion = if (llamadaDirecta) Intent.ACTION_CALL else Intent.ACTION_DIAL

              try {
                startActivity(Intent(accion, destino))
              } catch (_: SecurityException) {
                abrirMarcadorTelefonico(destino)
              } catch (_: ActivityNotFoundException) {
                Toast.makeText(
                        this@MainActivity,
                        "No se encontró una aplicación telefónica.",
                        Toast.LENGTH_LONG,
                    )
                    .show()
              }
              return true
            }

            // Lowercased, and empty when absent, so the comparisons below need no null checks.
            val esquema = destino.scheme?.lowercase().orEmpty()
            val dominio = destino.host?.lowercase().orEmpty()

            // Los enlaces de WhatsApp se abren en la aplicación externa.
            if (esquema == "whatsapp" ||
                (esquema == "https" && dominio in setOf("wa.me", "api.whatsapp.com", "www.whatsapp.com"))) {
              try {
                startActivity(
                    Intent(Intent.ACTION_VIEW, destino).apply {
                      addCategory(Intent.CATEGORY_BROWSABLE)
                    },
                )
              } catch (_: ActivityNotFoundException) {
                Toast.makeText(
                        this@MainActivity,
                        "No se encontró una aplicación para abrir WhatsApp",
                        Toast.LENGTH_LONG,
                    )
                    .show()
              }
              return true
            }

            // Checked for every frame, not only the main frame, so a map link inside an iframe
            // also leaves the app.
            if (esEnlaceDeMapas(destino)) {
              abrirFueraDeLaApp(destino)
              return true
            }

            // Los esquemas externos del marco principal salen por el sistema
            // y no se cargan dentro del WebView.
            val esquemasInternos = setOf("http", "https", "about", "data", "blob", "javascript", "file")
            // Non-web schemes in subframes are not handled here and fall through to return false.
            if (esquema !in esquemasInternos && request.isForMainFrame) {
              abrirFueraDeLaApp(destino)
              return true
            }
            return false
          }

          // May run for every navigation. Later runs only re-check the gate, because
          // intentarEntrarAplicacion attaches the container just once.
          override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            paginaWebCargada = true
            intentarEntrarAplicacion()
            programarMedicion("Página web cargada")
          }
        }

    webView.webChromeClient =
        object : WebChromeClient() {
          override fun onGeolocationPermissionsShowPrompt(
              origin: String?,
              callback: GeolocationPermissions.Callback?,
          ) {
            pedirUbicacionParaWeb(origin, callback)
          }

          override fun onShowFileChooser(
              webView: WebView?,
              filePathCallback: ValueCallback<Array<Uri>>?,
              fileChooserParams: FileChooserParams?,
          ): Boolean {
            // A previous chooser callback is answered with null before it is replaced, so the page
            // is not left waiting on it.
            callbackArchivos?.onReceiveValue(null)
            callbackArchivos = filePathCallback

            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
              addCategory(Intent.CATEGORY_OPENABLE)
              // The generic image type opens the picker, and EXTRA_MIME_TYPES narrows it to JPEG,
              // PNG and WebP.
              type = "image/*"
              putExtra(
                  Intent.EXTRA_MIME_TYPES,
                  arrayOf("image/jpeg", "image/png", "image/webp"),
              )
            }

            // Returning true tells the WebView this code now owns filePathCallback. On failure the
            // callback has already been answered with null.
            return try {
              selectorArchivos.launch(Intent.createChooser(intent, "Elegir foto"))
              true
            } catch (_: ActivityNotFoundException) {
              callbackArchivos?.onReceiveValue(null)
              callbackArchivos = null
              Toast.makeText(
                      this@MainActivity,
                      "No se encontró una aplicación para elegir la foto.",
                      Toast.LENGTH_LONG,
                  )
                  .show()
              false
            }
          }
        }

    webView.loadUrl(URL_INICIO)

    // Runs once after TIEMPO_MINIMO_ARRANQUE. The call-permission prompt therefore appears only
    // after the splash time, and it is skipped if the activity is already finishing.
    Handler(Looper.getMainLooper()).postDelayed(
        {
          if (isFinishing || isDestroyed) return@postDelayed
          tiempoArranqueCumplido = true
          comprobarPermisoTelefonico()
        },
        TIEMPO_MINIMO_ARRANQUE,
    )

    onBackPressedDispatcher.addCallback(
        this,
        object : OnBackPressedCallback(true) {
          override fun handleOnBackPressed() {
            // Back first walks the WebView history and only closes the activity when there is none
            // left.
            if (webView.canGoBack()) {
              webView.goBack()
            } else {
              finish()
            }
          }
        },
    )
  }

  /**
   * Compares only scheme and host with URL_INICIO, ignoring port and path. For example, an http
   * page on the same host returns false when URL_INICIO uses https.
   */
  private fun esPaginaPropia(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    val pagina = Uri.parse(url)
    val inicio = Uri.parse(URL_INICIO)
    return pagina.scheme.equals(inicio.scheme, ignoreCase = true) &&
        pagina.host.equals(inicio.host, ignoreCase = true)
  }

  private fun esEnlaceDeMapas(destino: Uri): Boolean {
    val esquema = destino.scheme?.lowercase().orEmpty()
    val dominio = destino.host?.lowercase().orEmpty()
    val ruta = destino.path?.lowercase().orEmpty()

    // Every intent: URI is treated as a map link here, whatever app it targets, so all of them go
    // through abrirFueraDeLaApp.
    if (esquema in setOf("intent", "geo", "waze", "google.navigation", "comgooglemaps")) {
      return true
    }

    if (esquema != "http" && esquema != "https") {
      return false
    }

    return when {
      dominio == "waze.com" || dominio.endsWith(".waze.com") -> true
      dominio.startsWith("maps.google.") -> true
      dominio == "maps.app.goo.gl" -> true
      dominio == "goo.gl" && ruta.startsWith("/maps") -> true
      (dominio.startsWith("www.google.") || dominio.startsWith("google.")) &&
        ruta.startsWith("/maps") -> true
      else -> false
    }
  }

  private fun abrirFueraDeLaApp(destino: Uri) {
    // For intent: URIs, the parsed Intent loses any explicit component and selector and gains
    // CATEGORY_BROWSABLE, so the link can only reach activities that accept browsable intents.
    if (destino.scheme.equals("intent", ignoreCase = true)) {
      try {
        val intent = Intent.parseUri(destino.toString(), Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        try {
          startActivity(intent)
          return
        } catch (_: ActivityNotFoundException) {
          val respaldo =
              intent.getStringExtra("browser_fallback_url") ?: intent.dataString
          if (!respaldo.isNullOrBlank()) {
            abrirFueraDeLaApp(Uri.parse(respaldo))
            return
          }
        }
      } catch (_: Exception) {
        // Se usa el mensaje estándar si el enlace no tiene una forma válida.
      }

      // Reached when parsing throws or no fallback exists. Either way the user gets a message.
      Toast.makeText(this, "No se pudo abrir el enlace.", Toast.LENGTH_LONG).show()
      return
    }

    try {
      startActivity(
          Intent(Intent.ACTION_VIEW, destino).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
          },
      )
    } catch (_: ActivityNotFoundException) {
      Toast.makeText(
              this,
              "No se encontró una aplicación para abrir este enlace.",
              Toast.LENGTH_LONG,
          )
          .show()
    }
  }

  /**
   * Used when a direct call is refused. ACTION_DIAL needs no permission.
   */
  private fun abrirMarcadorTelefonico(destino: Uri) {
    try {
      startActivity(Intent(Intent.ACTION_DIAL, destino))
    } catch (_: ActivityNotFoundException) {
      Toast.makeText(this, "No se encontró un marcador telefónico.", Toast.LENGTH_LONG).show()
    }
  }

  /**
   * Returns early if the step already finished, so it has an effect at most once.
   */
  private fun comprobarPermisoTelefonico() {
    if (permisosInicialesProcesados) {
      return
    }

    val estado = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
    if (estado == PackageManager.PERMISSION_GRANTED) {
      finalizarPermisosIniciales()
    } else {
      solicitarPermisoLlamadas.launch(Manifest.permission.CALL_PHONE)
    }
  }

  private fun finalizarPermisosIniciales() {
    permisosInicialesProcesados = true
    intentarEntrarAplicacion()
  }

  private fun tienePermisoUbicacion(): Boolean {
    val fina =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    val gruesa =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    // Either permission counts. The settings check in asegurarGpsEncendido then asks for high
    // accuracy anyway.
    return fina || gruesa
  }

  /**
   * True if the GPS or the network provider is on. A failing query counts as off.
   */
  private fun ubicacionEncendida(): Boolean {
    val servicio = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return try {
      servicio.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
          servicio.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (_: Exception) {
      false
    }
  }

  private fun pedirUbicacionParaWeb(
      origen: String?,
      callback: GeolocationPermissions.Callback?,
  ) {
    // A new request first denies the one still pending, so each page callback is answered exactly
    // once.
    callbackUbicacionPendiente?.invoke(origenUbicacionPendiente, false, false)
    origenUbicacionPendiente = origen
    callbackUbicacionPendiente = callback

    if (!tienePermisoUbicacion()) {
      solicitarPermisoUbicacion.launch(
          arrayOf(
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION,
          ),
      )
      return
    }

    asegurarGpsEncendido()
  }

  private fun responderUbicacionWeb(permitida: Boolean) {
    // The fields are cleared before the callback runs, so a request that arrives during the
    // callback is not wiped. Passing retain=false means the WebView does not remember the answer
    // and the page asks again next time.
    val callback = callbackUbicacionPendiente
    val origen = origenUbicacionPendiente
    callbackUbicacionPendiente = null
    origenUbicacionPendiente = null
    callback?.invoke(origen, permitida, false)
  }

  /**
   * Checks settings for high-accuracy updates every 10 seconds. On success the page is granted at
   * once. A resolvable failure opens the system dialog, whose result arrives through
   * activadorConfiguracionGps. Any other failure grants only if a provider is already on.
   */
  private fun asegurarGpsEncendido() {
    val solicitud =
        LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000L).build()
    val ajustes =
        LocationSettingsRequest.Builder()
            .addLocationRequest(solicitud)
            .setAlwaysShow(true)
            .build()
    val cliente = LocationServices.getSettingsClient(this)

    cliente
        .checkLocationSettings(ajustes)
        .addOnSuccessListener { responderUbicacionWeb(true) }
        .addOnFailureListener { excepcion ->
          if (excepcion is ResolvableApiException) {
            try {
              val solicitudSistema =
                  IntentSenderRequest.Builder(excepcion.resolution).build()
              activadorConfiguracionGps.launch(solicitudSistema)
            } catch (_: Exception) {
              responderUbicacionWeb(ubicacionEncendida())
            }
          } else {
            responderUbicacionWeb(ubicacionEncendida())
          }
        }
  }

  private fun intentarEntrarAplicacion() {
    // Called from the startup timer, the permission step and page loads. Only the last of the
    // three to arrive gets past this check.
    if (!tiempoArranqueCumplido || !paginaWebCargada || !permisosInicialesProcesados) {
      return
    }

    // The parent check keeps setContentView from running again on later page loads.
    if (contenedorWeb.parent == null) {
      setContentView(contenedorWeb)
    }

    // No se agregan márgenes nativos a la página; sólo se pide una nueva
    // aplicación de insets.
    configurarBarrasAndroid()
    ViewCompat.requestApplyInsets(contenedorWeb)
    programarMedicion("Entrada a Ruta Demo")
  }

  /**
   * The listener pads the splash content by the status bar height at the top and the navigation
   * bar height at the bottom. It returns the insets unconsumed so child views still see them.
   */
  private fun aplicarEspaciosPantallaNativa(contenido: View) {
    ViewCompat.setOnApplyWindowInsetsListener(contenido) { vista, insets ->
      val barraSuperior = insets.getInsets(WindowInsetsCompat.Type.statusBars())
      val barraInferior = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
      vista.setPadding(0, barraSuperior.top, 0, barraInferior.bottom)
      actualizarFranjas(insets)
      insets
    }
    ViewCompat.requestApplyInsets(contenido)
  }

  /**
   * The web container gets no padding, so the WebView fills the whole window. The bar areas are
   * coloured by the strips sized in actualizarFranjas.
   */
  private fun configurarEspaciosWeb() {
    ViewCompat.setOnApplyWindowInsetsListener(contenedorWeb) { _, insets ->
      // El WebView no lleva márgenes propios; se quitan si existen.
      val parametros = webView.layoutParams as FrameLayout.LayoutParams
      if (parametros.topMargin != 0 || parametros.bottomMargin != 0) {
        parametros.topMargin = 0
        parametros.bottomMargin = 0
        webView.layoutParams = parametros
      }
      actualizarFranjas(insets)
      programarMedicion("Insets sin márgenes adicionales")
      insets
    }
    ViewCompat.requestApplyInsets(contenedorWeb)
  }

  /**
   * Also called on entry, on resume and when focus returns, so the bar colours and icon contrast
   * are set again each time.
   */
  private fun configurarBarrasAndroid() {
    val controlador =
        WindowCompat.getInsetsController(window, window.decorView)

    // Las barras permanecen visibles y no sobreponen su contenido sobre la app.
    controlador.show(WindowInsetsCompat.Type.statusBars())
    // false means light icons on the blue status bar. The true below means dark icons on the
    // white navigation bar.
    controlador.isAppearanceLightStatusBars = false
    window.statusBarColor = colorBarraSuperior

    // Navegación de Android también visible, no transparente y sin negro.
    controlador.show(WindowInsetsCompat.Type.navigationBars())
    controlador.isAppearanceLightNavigationBars = true
    window.navigationBarColor = colorBarraInferior

    // On API 29 and later this turns off the contrast scrim the system may draw, so the bars show
    // exactly the colours set above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isNavigationBarContrastEnforced = false
      window.isStatusBarContrastEnforced = false
    }
  }

  /**
   * Adds each strip to the decor view once, with zero height and pinned to the top or bottom. If
   * the decor view is not a ViewGroup, it does nothing.
   */
  private fun asegurarFranjas() {
    val contenidoGlobal = window.decorView as? ViewGroup ?: return

    if (franjaSuperior == null) {
      franjaSuperior =
          View(this).apply {
            setBackgroundColor(colorBarraSuperior)
            contenidoGlobal.addView(
                this,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    0,
                    Gravity.TOP,
                ),
            )
          }
    }

    if (franjaInferior == null) {
      franjaInferior =
          View(this).apply {
            setBackgroundColor(colorBarraInferior)
            contenidoGlobal.addView(
                this,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    0,
                    Gravity.BOTTOM,
                ),
            )
          }
    }
  }

  /**
   * Sizes each strip to its bar inset, for example a 63 px status bar gives a 63 px top strip.
   * layoutParams is reassigned only on change, to avoid extra layout requests.
   */
  private fun actualizarFranjas(insets: WindowInsetsCompat) {
    asegurarFranjas()
    val altoSuperior = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
    val altoInferior = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom

    franjaSuperior?.let {
      val parametros = it.layoutParams
      if (parametros.height != altoSuperior) {
        parametros.height = altoSuperior
        it.layoutParams = parametros
      }
    }

    franjaInferior?.let {
      val parametros = it.layoutParams
      if (parametros.height != altoInferior) {
        parametros.height = altoInferior
        it.layoutParams = parametros
      }
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) {
      configurarBarrasAndroid()
      // The insets are refreshed only after the WebView container has replaced the splash.
      if (::contenedorWeb.isInitialized && contenedorWeb.parent != null) {
        ViewCompat.requestApplyInsets(contenedorWeb)
        programarMedicion("Ventana con foco")
      }
    }
  }

  /**
   * Same refresh as on focus, so the bars and insets are right after returning to the foreground.
   */
  override fun onResume() {
    super.onResume()
    configurarBarrasAndroid()
    if (::contenedorWeb.isInitialized && contenedorWeb.parent != null) {
      ViewCompat.requestApplyInsets(contenedorWeb)
      programarMedicion("Retorno al primer plano")
    }
  }

  /**
   * Runs only once the WebView container is on screen. ESPACIO_FUERA_WEBVIEW is the gap under the
   * WebView: a container at y 0 with height 2400 and a WebView at y 0 with height 2340 gives 60.
   * Missing insets or params print -1.
   */
  private fun registrarMedicion(motivo: String) {
    if (!::contenedorWeb.isInitialized || !::webView.isInitialized) return
    if (contenedorWeb.parent == null) return

    val insets = ViewCompat.getRootWindowInsets(contenedorWeb)
    val superior = insets?.getInsets(WindowInsetsCompat.Type.statusBars())
    val inferior = insets?.getInsets(WindowInsetsCompat.Type.navigationBars())
    val parametros = webView.layoutParams as? FrameLayout.LayoutParams

    val posicionContenedor = IntArray(2).also { contenedorWeb.getLocationOnScreen(it) }
    val posicionWebView = IntArray(2).also { webView.getLocationOnScreen(it) }
    val finWebView = posicionWebView[1] + webView.height
    val finContenedor = posicionContenedor[1] + contenedorWeb.height
    val espacioFuera = finContenedor - finWebView

    val medicion =
        """
            MOTIVO=$motivo
            CONTENEDOR=${contenedorWeb.width}x${contenedorWeb.height}
            WEBVIEW=${webView.width}x${webView.height}
            BARRA_SUPERIOR=${superior?.top ?: -1}
            BARRA_INFERIOR=${inferior?.bottom ?: -1}
            MARGEN_SUPERIOR=${parametros?.topMargin ?: -1}
            MARGEN_INFERIOR=${parametros?.bottomMargin ?: -1}
            Y_CONTENEDOR=${posicionContenedor[1]}
            Y_WEBVIEW=${posicionWebView[1]}
            FIN_WEBVIEW=$finWebView
            FIN_CONTENEDOR=$finContenedor
            ESPACIO_FUERA_WEBVIEW=$espacioFuera
        """.trimIndent()

    // Identical snapshots, such as the stabilized repeat of an unchanged layout, are not logged
    // again.
    if (medicion != ultimaMedicion) {
      ultimaMedicion = medicion
      Log.i(etiquetaDiagnostico, "\n$medicion")
    }
  }

  /**
   * Measures after the next layout pass and again 500 ms later, with a suffix added to the reason.
   * It does nothing before onCreate builds the container.
   */
  private fun programarMedicion(motivo: String) {
    if (!::contenedorWeb.isInitialized) return
    contenedorWeb.post {
      registrarMedicion(motivo)
      contenedorWeb.postDelayed({ registrarMedicion("$motivo - estabilizado") }, 500L)
    }
  }

  private fun iniciarVibracionAlerta() {
    try {
      if (!vibrador.hasVibrator()) return
      // The waveform alternates off and on, starting with off: 0 ms off, 1000 ms on, 500 ms off. A
      // repeat index of 1 loops 1 s on and 0.5 s off until detenerVibracionAlerta cancels it.
      val patron = longArrayOf(0L, 1000L, 500L)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrador.vibrate(VibrationEffect.createWaveform(patron, 1))
      } else {
        @Suppress("DEPRECATION")
        vibrador.vibrate(patron, 1)
      }
    } catch (_: Exception) {
      // Los errores de vibración se ignoran.
    }
  }

  private fun detenerVibracionAlerta() {
    try {
      vibrador.cancel()
    } catch (_: Exception) {
      // No afecta el resto de la aplicación.
    }
  }

  override fun onDestroy() {
    // The looping vibration would otherwise go on after the activity is gone. The WebView is
    // detached from its container before it is destroyed.
    detenerVibracionAlerta()
    contenedorWeb.removeView(webView)
    webView.destroy()
    super.onDestroy()
  }

  companion object {
    /**
     * Minimum time in milliseconds the splash stays up before the permission step starts.
     */
    private const val TIEMPO_MINIMO_ARRANQUE = 2_000L
    /**
     * Loaded at startup. Its scheme and host also define what esPaginaPropia treats as the app's
     * own page.
     */
    private const val URL_INICIO = "https://rutademo.example/app/"
  }
}
