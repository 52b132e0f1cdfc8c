/*
 * Runs the driver app's whole interface in Jetpack Compose: a three-step sign-in (business code,
 * driver, PIN), then a daily route screen. The route screen loads assigned deliveries, starts and
 * stops route tracking, lists missing permissions, asks for the PIN again when the server requires
 * it, and hands one delivery at a time to a signing screen. Session data lives in `d`, which is
 * created in onCreate before anything reads it. The `refrescar` counter is read at the top of
 * setContent, so raising it recomposes the screens. Every server call goes through `post` on the
 * IO dispatcher, and a null reply is treated as a lost connection.
 */
package com.welvevan.rutapro

import android.Manifest
import android.annotation.SuppressLint
import android.net.Uri
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationServices
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent. Composables read it for the session, and `post`
     * reads it for the token. Reading it any earlier throws, because it is lateinit.
     */
    lateinit var d: Datos

    // Contador que sube al volver de pedir permisos o al volver a la app: así la pantalla se repinta sola.
    var refrescar by mutableIntStateOf(0)

    /**
     * Registered as a field because activity result launchers must be registered before the
     * activity starts. The callback ignores which permissions were granted and only raises
     * `refrescar`, so the permission banners are checked again on the next pass.
     */
    private val pedirPermiso = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refrescar++ }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Must come before setContent, because both screens read `d` during their first
        // composition.
        d = Datos(this)
        RutaService.crearCanal(this)
        setContent {
            // Reading the counter here subscribes this block to it, so every `refrescar++`
            // recomposes the content and the logged-in check below runs again.
            val r = refrescar
            MaterialTheme(colorScheme = lightColorScheme(primary = Azul, secondary = Ambar, background = Fondo, surface = Color.White), typography = Letras) {
                @Suppress("UNUSED_EXPRESSION") r
                // Chooses the screen from the stored session. After a successful sign-in,
                // `refrescar++` brings the code back here so `d.logueado` is read again.
                if (!d.logueado) PantallaEntrar() else PantallaRuta()
            }
        }
    }

    // Al volver a la app (p. ej. de los ajustes) se repinta para revisar otra vez los permisos.
    override fun onResume() { super.onResume(); refrescar++ }

    // ==== PANTALLA: ENTRAR ====
    @Composable
    fun PantallaEntrar() {
        // Starts from the last saved business code, so a driver who signed in before only has to
        // tap Seguir.
        var codigo by remember { mutableStateOf(d.codigo) }
        var negocio by remember { mutableStateOf<JSONObject?>(null) }  // respuesta de paso 1
        var chofer by remember { mutableStateOf<JSONObject?>(null) }   // quien eligio
        var pin by remember { mutableStateOf("") }
        var error by remember { mutableStateOf("") }
        // True while a request is in flight. It disables the button so the same request cannot be
        // sent twice, and it changes the button label.
        var buscando by remember { mutableStateOf(false) }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spacer(Modifier.height(24.dp))
            Image(painterResource(R.drawable.logo_rutapro), null,
                modifier = Modifier.size(96.dp).clip(RoundedCornerShape(22.dp)))
            Text("RutaPro", color = Azul, fontSize = 45.sp, fontFamily = Bebas, letterSpacing = .6.sp)
            Text("La app del chofer: tu jefe y tus clientes ven por dónde vas.", color = Color(0xFF4A5568))

            // The sign-in is a small state machine. With no business the code is requested; with a
            // business but no driver the driver list is shown; otherwise the PIN is requested.
            // Clearing `negocio` or `chofer` moves back one step.
            when {
                negocio == null -> {
                    Text("Código del negocio", fontWeight = FontWeight.Bold)
                    OutlinedTextField(codigo, {
                        // Upper-cases the input, keeps only letters and digits, and caps it at 8
                        // characters. For example, "ab-12c" becomes "AB12C", which is 5 characters
                        // and therefore enables the button below.
                        codigo = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(8)
                    }, modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Ej. AB12C") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                        singleLine = true)
                    Text("Te lo da tu jefe desde su sistema (SuplidorPro › RutaPro).", fontSize = 13.sp, color = Gris)
                    Boton(if (buscando) "Buscando…" else "Seguir", codigo.length >= 5 && !buscando) {
                        buscando = true; error = ""
                        lifecycleScope.launch {
                            // The first "entrar" call sends only the code, and `post` adds the
                            // action key. A reply with tipo "negocio" carries the business name
                            // and its driver list.
                            val r = withContext(Dispatchers.IO) { post("entrar", JSONObject().put("codigo", codigo.trim())) }
                            buscando = false
                            when {
                                r == null -> error = "No se pudo conectar. Revisa el internet e intenta de nuevo."
                                // The code is saved to `d` only after the server accepts it. The
                                // PIN step later sends this saved value, not the text field.
                                r.optString("tipo") == "negocio" -> { d.codigo = codigo.trim(); negocio = r.optJSONObject("negocio") }
                                else -> error = r.optString("error", "Código no válido")
                            }
                        }
                    }
                }
                chofer == null -> {
                    val neg = negocio!!
                    Text(neg.optString("nombre"), color = Azul, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("¿Quién eres?", fontWeight = FontWeight.Bold)
                    // A missing "choferes" array is treated as empty, so the red notice below is
                    // shown instead of a blank list.
                    val lista = neg.optJSONArray("choferes") ?: JSONArray()
                    if (lista.length() == 0)
                        Text("Este negocio no tiene choferes todavía. Pídele a tu jefe que te agregue con el puesto «Chofer».", color = Rojo)
                    for (i in 0 until lista.length()) {
                        val x = lista.getJSONObject(i)
                        // Tapping a card stores that driver's whole JSON object. The next
                        // recomposition then moves to the PIN step.
                        Card(Modifier.fillMaxWidth().clickable { chofer = x },
                            colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(x.optString("nombre"), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                                Icon(Icons.AutoMirrored.Filled.ArrowForward, null)
                            }
                        }
                    }
                    TextButton({ negocio = null }) { Text("← cambiar de negocio") }
                }
                else -> {
                    val x = chofer!!
                    Text(x.optString("nombre"), color = Azul, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("Tu PIN (el mismo de ${negocio!!.optString("nombre")})", fontWeight = FontWeight.Bold)
                    OutlinedTextField(pin, {
                        // The PIN field keeps digits only and caps them at 6. The Entrar button
                        // becomes enabled at 4 digits.
                        pin = it.filter { c -> c.isDigit() }.take(6)
                    }, modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true)
                    Boton(if (buscando) "Entrando…" else "Entrar", pin.length >= 4 && !buscando) {
                        buscando = true; error = ""
                        lifecycleScope.launch {
                            // Reads the chosen driver once inside the coroutine, so the id and
                            // name sent and saved come from the same object.
                            val elegido = chofer!!
                            val r = withContext(Dispatchers.IO) {
                                // The second "entrar" call adds the employee id and the PIN to the
                                // stored code. `optInt` turns a missing id into 0.
                                post("entrar", JSONObject().put("codigo", d.codigo).put("empleado", elegido.optInt("id")).put("pin", pin))
                            }
                            buscando = false
                            when {
                                r == null -> error = "No se pudo conectar. Revisa el internet e intenta de nuevo."
                                !r.optBoolean("ok") -> error = r.optString("error", "No se pudo entrar")
                                else -> {
                                    // The session is saved with the driver's id and name from the
                                    // list, the token from the reply, and the business name from
                                    // the reply. A missing business object is saved as an empty
                                    // string.
                                    d.guardarSesion(d.codigo, elegido.optInt("id"), elegido.optString("nombre"),
                                        r.optString("token"), r.optJSONObject("negocio")?.optString("nombre") ?: "")
                                    refrescar++
                                }
                            }
                        }
                    }
                    // Clears the PIN as well, so the digits typed for one driver are not kept for
                    // another.
                    TextButton({ chofer = null; pin = "" }) { Text("← cambiar de chofer") }
                }
            }
            if (error.isNotEmpty()) Text(error, color = Rojo, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(24.dp))
            Text("RutaPro 1.1.0 · DemoSoft", fontSize = 12.sp, color = Color(0xFFA0AEC0))
        }
    }

    // ==== PANTALLA: RUTA (mi día) ====
    @Composable
    fun PantallaRuta() {
        // Read from `d` only on first composition. After that, the route button below keeps this
        // local copy in step with the service it starts or stops.
        var enRuta by remember { mutableStateOf(d.enRuta) }
        var pedidos by remember { mutableStateOf<JSONArray?>(null) }
        var cargando by remember { mutableStateOf(false) }
        var pin by remember { mutableStateOf("") }
        // Kept in `d` as well, so a pending PIN check survives leaving and reopening the app.
        var pedirPin by remember { mutableStateOf(d.pedirPin) }
        var aviso by remember { mutableStateOf("") }
        var update: JSONObject? by remember { mutableStateOf(null) }
        // Raised every 10 seconds by the effect below, to redraw the "last send" minutes on the
        // route card.
        var tic by remember { mutableIntStateOf(0) }   // repinta la tarjeta de la ruta (último envío)

        // Loads the day's deliveries with an empty body; `post` adds the token under "mi_dia". A
        // "pin_invalido" error only raises the PIN card and leaves the current list shown. Any
        // other failure leaves a red notice.
        val cargar: () -> Unit = {
            cargando = true
            lifecycleScope.launch {
                val r = withContext(Dispatchers.IO) { post("mi_dia", JSONObject()) }
                cargando = false
                when {
                    r == null -> aviso = "No se pudo cargar. Revisa el internet y toca «Recargar»."
                    r.optString("error") == "pin_invalido" -> { pedirPin = true; d.pedirPin = true }
                    !r.optBoolean("ok") -> aviso = r.optString("error", "Error al cargar")
                    // A load clears an error but keeps a "✓" success notice, such as the delivery's.
                    else -> { pedirPin = false; d.pedirPin = false; if (!aviso.startsWith("✓")) aviso = ""; pedidos = r.optJSONArray("pedidos") }
                }
            }
        }
        // Runs once when this screen enters composition. It loads the list, checks for an update
        // on IO, then ticks forever until the screen leaves composition. Because it is placed
        // before the early return below, it keeps running while the signing screen is shown.
        LaunchedEffect(Unit) {
            cargar()
            update = withContext(Dispatchers.IO) { checkUpdate() }
            while (true) { delay(10_000); tic++ }
        }

        // Called during composition, so the four permission flags are read again each time this
        // screen recomposes.
        val p = estadoPermisos()
        var firmando by remember { mutableStateOf<JSONObject?>(null) }

        // While a delivery is being signed, only the signing screen is composed. Its callback
        // returns null on success and a message string otherwise.
        if (firmando != null) {
            val ped = firmando!!
            PantallaFirma(ped, { recibio, firma, modo, cobro, metodo ->
                val lugar = ultimaUbicacion()
                val r = withContext(Dispatchers.IO) { pantallaRutaRegistrarEntrega(ped, recibio, firma, modo, cobro, metodo, lugar) }
                when {
                    r == null -> "Sin internet. Prueba otra vez cuando haya señal."
                    r.optBoolean("ok") -> {
                        firmando = null
                        // Adds any server notice after a separator. For example, order 57 with the
                        // notice "Cobro pendiente" reads "✓ Pedido #57 entregado y firmado · Cobro
                        // pendiente".
                        val av = if (r.optString("aviso").isBlank()) "" else " · ${r.optString("aviso")}"
                        aviso = "✓ Pedido #${ped.optString("numero")} entregado y firmado$av"
                        // Reloads so the delivered order shows its new state. The "✓" notice
                        // survives the reload because `cargar` keeps success notices.
                        cargar(); null
                    }
                    // Closes the signing screen, shows the PIN card, and returns the server's
                    // error text.
                    r.optBoolean("pedirPin") -> { firmando = null; pedirPin = true; d.pedirPin = true; r.optString("error") }
                    else -> r.optString("error", "No se pudo entregar")
                }
            }, { firmando = null })
            // Leaves the composable early, so the main column is not composed underneath the
            // signing screen.
            return
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Encabezado
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(d.nombre, color = Azul, fontSize = 29.sp, fontFamily = Bebas, letterSpacing = .6.sp)
                    Text(d.negocio, color = Color(0xFF4A5568))
                }
                TextButton({
                    // Stops the service first if a route is running, then signs out in a
                    // coroutine.
                    if (enRuta) RutaService.parar(this@MainActivity)
                    lifecycleScope.launch { pantallaRutaSalir() }
                }) { Text("Salir", color = Rojo) }
            }

            // Shown only when `checkUpdate` found a higher version code. A tap opens the "apk"
            // value, or the built-in default address when that value is missing.
            update?.let { u ->
                Aviso(Ambar, "Hay una versión nueva (${u.optString("versionName")})", "Tócala para bajarla e instalarla.") {
                    abrir(u.optString("apk", "https://descargas.example"))
                }
            }

            // Bloque principal: ruta
            Card(shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = if (enRuta) Azul else Color.White)) {
                Column(Modifier.padding(20.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Reading `tic` here subscribes this card to the 10-second ticks.
                    @Suppress("UNUSED_EXPRESSION") tic
                    Text(if (enRuta) "Ruta en curso" else "Ruta detenida",
                        color = if (enRuta) Color.White else Azul, fontSize = 29.sp, fontFamily = Bebas, letterSpacing = .6.sp)
                    val ult = d.ultimoEnvio
                    // 0 means nothing has been sent yet. Otherwise the elapsed milliseconds are
                    // divided into whole minutes, so 150000 ms shows "hace 2 min". The floor of 0
                    // keeps a clock set backwards from showing a negative value.
                    val cuando = if (ult == 0L) "todavía no" else "hace ${((System.currentTimeMillis() - ult) / 60000).coerceAtLeast(0)} min"
                    // The number of queued points is shown only when it is above zero.
                    val enCola = d.cola().length()
                    Text(if (enRuta) "Tu ubicación se manda sola, aunque bloquees el teléfono. Último envío: $cuando.${if (enCola > 0) " $enCola puntos esperando señal." else ""}"
                    else "Toca «Empezar ruta» al salir con la mercancía.",
                        color = if (enRuta) Color(0xFFDCE6F2) else Color(0xFF4A5568))
                    // Three outcomes: stop a running route; request location if it is not granted;
                    // otherwise start the service. Tracking therefore never starts without fine
                    // location.
                    Button({
                        if (enRuta) { RutaService.parar(this@MainActivity); enRuta = false }
                        else if (!p.ubicacion) pedirUbicacion()
                        else { RutaService.empezar(this@MainActivity); enRuta = true }
                    }, Modifier.fillMaxWidth().height(58.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (enRuta) Color.White else Ambar, contentColor = Azul)) {
                        Text(if (enRuta) "Parar ruta" else "Empezar ruta",
                            fontFamily = Bebas, fontSize = 21.sp, letterSpacing = .4.sp)
                    }
                }
            }

            // Permisos que faltan (solo aparecen si faltan)
            if (!p.ubicacion) Aviso(Rojo, "Falta permitir la ubicación", "Toca aquí y escoge «Mientras se usa la app».") { pedirUbicacion() }
            else if (!p.siempre) Aviso(Ambar, "Ubicación: «Permitir todo el tiempo»", "Para que siga con la pantalla apagada. Toca aquí, entra a Permisos › Ubicación y escoge «Permitir todo el tiempo».") { pedirSiempre() }
            // The notification and battery banners are independent of location, so both can appear
            // at the same time as it.
            if (!p.avisos) Aviso(Ambar, "Permite las notificaciones", "Para el aviso de «Ruta en curso».") { pedirAvisos() }
            if (!p.bateria) Aviso(Ambar, "Batería: sin restricciones", "Algunos teléfonos cortan la ruta para ahorrar batería. Toca aquí y escoge «Permitir» o «Sin restricciones».") { pedirBateria() }

            // PIN si lo pide el servidor
            if (pedirPin) Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF4DE))) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Confirma tu PIN", fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    Text("Hace rato que no verificamos que seas tú; por eso pedimos tu PIN una vez más (te durará el día).", fontSize = 14.sp)
                    OutlinedTextField(pin, { pin = it.filter { c -> c.isDigit() }.take(6) },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    Button({
                        lifecycleScope.launch {
                            val r = withContext(Dispatchers.IO) {
                                // Sends the typed PIN with a device id built from the driver:
                                // driver 7 gives "rp-7". On success the PIN card closes and the
                                // list reloads.
                                post("desbloquear", JSONObject().put("pin", pin).put("device_id", "rp-${d.chofer}"))
                            }
                            when {
                                r != null && r.optBoolean("ok") -> { pedirPin = false; d.pedirPin = false; pin = ""; cargar() }
                                // A locked PIN gets its own message. Every other failure,
                                // including no connection, gets the generic one.
                                r?.optString("error") == "pin_bloqueado" -> aviso = "Demasiados intentos. Espera un rato."
                                else -> aviso = "PIN incorrecto o no se pudo verificar."
                            }
                        }
                    }, Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(12.dp)) { Text("Aceptar PIN") }
                }
            }

            // Mis entregas
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Mis entregas", Modifier.weight(1f), color = Azul, fontSize = 26.sp, fontFamily = Bebas, letterSpacing = .6.sp)
                // Passes `cargar` directly as the click handler. While a load is running, a
                // spinner replaces the label.
                TextButton(cargar) { if (cargando) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Recargar") }
            }
            if (aviso.isNotEmpty()) Text(aviso, color = if (aviso.startsWith("✓")) Verde else Rojo, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

            // The "no deliveries" text appears only after a load returned an empty list. Before
            // the first load `pedidos` is null, and while a PIN is pending the text stays hidden.
            if (pedidos != null && pedidos!!.length() == 0 && !pedirPin)
                Text("No tienes entregas asignadas ahora.", color = Gris)

            pedidos?.let { arr ->
                for (i in 0 until arr.length()) {
                    val ped = arr.getJSONObject(i)
                    // Setting `firmando` switches the whole screen to signing on the next
                    // recomposition.
                    Entrega(ped) { firmando = ped }
                }
            }

            Spacer(Modifier.height(30.dp))
            Text("RutaPro 1.1.0", Modifier.align(Alignment.CenterHorizontally), color = Color(0xFFA0AEC0), fontSize = 12.sp)
        }
    }

    @Composable
    private fun Entrega(ped: JSONObject, onClick: () -> Unit) {
        // States other than "entregado" and "asignado", including a missing one, show as a grey
        // "pendiente".
        val estado = ped.optString("estado")
        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("#${ped.optString("numero")}", Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 17.sp, color = Azul)
                    Text(
                        when (estado) {
                            "entregado" -> if (ped.optString("metodo") == "firma") "✓ entregado y firmado" else "✓ entregado"
                            "asignado" -> "→ tomado"
                            else -> "pendiente"
                        },
                        color = when (estado) { "entregado" -> Verde; "asignado" -> Azul; else -> Gris },
                        fontWeight = FontWeight.Bold, fontSize = 14.sp
                    )
                }
                if (ped.optString("cliente").isNotBlank()) Text(ped.optString("cliente"), fontWeight = FontWeight.SemiBold)
                if (ped.optString("direccion").isNotBlank()) Text(ped.optString("direccion"), fontSize = 14.sp, color = Gris)
                if (ped.optString("telefono").isNotBlank()) Text("Tel. ${ped.optString("telefono")}", fontSize = 14.sp, color = Color(0xFF4A5568))
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each contact button appears only when its field is non-blank. Buttons that
                    // do appear share the row width equally.
                    if (ped.optString("tel_abs").isNotBlank())
                        OutlinedButton({ abrir("tel:${ped.optString("tel_abs")}") }, Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp)) { Text("📞 Llamar") }
                    if (ped.optString("wa_abs").isNotBlank())
                        // Appends a prefilled message as a `text` query to the given address.
                        OutlinedButton({ abrir("${ped.optString("wa_abs")}?text=Hola, soy tu repartidor. Voy en camino con tu pedido.") },
                            Modifier.weight(1f), shape = RoundedCornerShape(10.dp)) { Text("💬 WhatsApp") }
                    if (ped.optString("maps_abs").isNotBlank())
                        OutlinedButton({ abrir(ped.optString("maps_abs")) }, Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp)) { Text("📍 Mapa") }
                }
                // Once an order is delivered, its sign button is hidden, so it cannot be signed
                // twice from this list.
                if (estado != "entregado")
                    Button(onClick, Modifier.fillMaxWidth().padding(top = 8.dp), shape = RoundedCornerShape(12.dp)) { Text("✓ Entregar y firmar") }
            }
        }
    }

    // ==== componentes comunes ====
    @Composable
    fun Boton(texto: String, habilitado: Boolean = true, onClick: () -> Unit) {
        // Full-width and 54 dp tall. When `habilitado` is false, taps are ignored and the button
        // is greyed.
        Button(onClick, Modifier.fillMaxWidth().height(54.dp), enabled = habilitado,
            shape = RoundedCornerShape(14.dp)) { Text(texto, fontWeight = FontWeight.Bold, fontSize = 16.sp) }
    }

    @Composable
    private fun Aviso(color: Color, titulo: String, detalle: String, onClick: () -> Unit) {
        // The background is the banner's colour at 12% opacity, and the whole row is the tap
        // target.
        Row(Modifier.fillMaxWidth().background(color.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
            .clickable { onClick() }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Warning, null, tint = color)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(titulo, color = Azul, fontWeight = FontWeight.Bold)
                Text(detalle, fontSize = 13.sp, color = Color(0xFF4A5568))
            }
        }
    }

    // ==== permisos ====
    private fun tiene(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * A snapshot of the four conditions the route screen checks. Each flag is true when that
     * permission or exemption is already in effect.
     */
    private data class Permisos(val ubicacion: Boolean, val siempre: Boolean, val avisos: Boolean, val bateria: Boolean)

    private fun estadoPermisos(): Permisos {
        val ub = tiene(Manifest.permission.ACCESS_FINE_LOCATION)
        /**
         * Background location only exists from API 29, and notification permission from API 33.
         * Older systems count them as granted, so their banners never appear there.
         */
        val siempre = Build.VERSION.SDK_INT < 29 || tiene(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val avisos = Build.VERSION.SDK_INT < 33 || tiene(Manifest.permission.POST_NOTIFICATIONS)
        /**
         * True when the app is exempt from battery optimisation.
         */
        val bat = (getSystemService(POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)
        return Permisos(ub, siempre, avisos, bat)
    }

    private fun pedirUbicacion() {
        // Requests fine and coarse location together. Whatever the answer, the callback raises
        // `refrescar`.
        pedirPermiso.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    private fun pedirSiempre() {
        // En Android 11+ abre los ajustes de la app; en Android 10 lo pide directo.
        if (Build.VERSION.SDK_INT >= 30) startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName")))
        else if (Build.VERSION.SDK_INT >= 29)
            // Below API 29 nothing happens, which matches `estadoPermisos` treating background
            // location as granted there.
            pedirPermiso.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
    }

    private fun pedirAvisos() {
        // Below API 33 nothing happens, and `estadoPermisos` already reports notifications as
        // allowed.
        if (Build.VERSION.SDK_INT >= 33) pedirPermiso.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
    }

    @SuppressLint("BatteryLife")
    private fun pedirBateria() =
        runCatching {
            // Opens the direct exemption request for this package. If starting it throws, for
            // example when no activity handles the action, it falls back to the general battery
            // settings list.
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }.onFailure { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }

    private suspend fun ultimaUbicacion(): Pair<Double, Double>? {
        if (!tiene(Manifest.permission.ACCESS_FINE_LOCATION)) return null
        // Returns null when the 3-second timeout passes, when the provider has no last location,
        // or when the request fails.
        return withTimeoutOrNull(3000) {
            suspendCancellableCoroutine { cont ->
                LocationServices.getFusedLocationProviderClient(this@MainActivity).lastLocation
                    .addOnSuccessListener { x -> cont.resume(x?.let { it.latitude to it.longitude }) }
                    .addOnFailureListener { cont.resume(null) }
            }
        }
    }

    /**
     * Any failure to start, such as no app for a "tel:" address, is swallowed silently.
     */
    fun abrir(u: String) { runCatching { startActivity(Intent(Intent.ACTION_VIEW, u.toUri())) } }

    /** Llama a la función del servidor con la acción como clave y el token como su valor. */
    fun post(accion: String, cuerpo: JSONObject): JSONObject? = Api.llamar(cuerpo.put(accion, d.token ?: JSONObject.NULL))

    /** version.json solo si publica una versión más nueva que esta. */
    fun checkUpdate(): JSONObject? = Api.version()?.takeIf { it.optInt("versionCode") > BuildConfig.VERSION_CODE }
}
