/*
 * Collects the receiver's signature for an order and sends it, together with payment details,
 * through the suspend function the caller passes in. PantallaFirma keeps all screen state in
 * remembered Compose state: the receiver's name, the draw or write mode, the finished strokes and
 * the stroke in progress, the measured pad size, and the payment choices. On submit it renders the
 * active mode into a fixed 600×220 bitmap with pngDibujada or pngEscrita. aDataUrl turns that
 * bitmap into a base64 PNG data URL before enviar runs in the screen's coroutine scope. A non-null
 * string from enviar, or an exception message, is shown as the error text.
 */
package com.welvevan.rutapro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/** Tamaño del PNG de la firma que se entrega: 600×220. */
private const val ANCHO = 600
/**
 * The pad is 220.dp tall while the bitmap is 220 pixels, so drawn strokes in screen pixels must be
 * rescaled before export.
 */
private const val ALTO = 220

private val Tinta = Color(0xFF14213D)
/**
 * Used only for the on-screen preview; pngEscrita loads the same font resource again as a
 * Typeface, because android.graphics.Paint cannot use a Compose FontFamily.
 */
private val FirmaFamilia = FontFamily(Font(R.font.great_vibes))

/**
 * Firma del cliente: nombre, cobro SI/NO, y dos maneras de firmar.
 * Dibujar con el dedo (vector) o escribir el nombre en script (Great Vibes).
 */
@Composable
fun PantallaFirma(
    e: JSONObject,
    enviar: suspend (nombre: String, firmaData: String, tipoFirma: String, cobrado: Boolean, metodoPago: String) -> String?,
    cerrar: () -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var nombre by remember { mutableStateOf("") }
    var modoEscribir by remember { mutableStateOf(false) } // false = dibujar, true = escribir
    var nombreFirma by remember { mutableStateOf("") }     // el nombre que se pasa a cursiva
    // Finished strokes as point lists in pad pixels; being a state list, add and clear redraw the
    // canvas and update hayFirma.
    val trazos = remember { mutableStateListOf<List<Offset>>() }
    // Replaced with a new list on every drag event, so the state change triggers a redraw of the
    // stroke being drawn.
    var trazoActual by remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Starts at 1×1 so the scale division in pngDibujada never divides by zero before
    // onSizeChanged reports the real size.
    var tamano by remember { mutableStateOf(IntSize(1, 1)) }

    // Si el pedido es a crédito o ya está cobrado, no se pregunta.
    val porCobrar = e.optString("pago") != "credito" && !e.optBoolean("cobrado")
    // True only when a charge is pending; when nothing is pending it is never shown, and false is
    // sent instead.
    var cobrado by remember { mutableStateOf(porCobrar) }
    // Transferencia is preselected only when the order's pago is exactly "transferencia"; any
    // other or missing value gives Efectivo.
    var metodoPago by remember { mutableStateOf(if (e.optString("pago") == "transferencia") "Transferencia" else "Efectivo") }
    var enviando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // Only the active mode counts, so strokes drawn before switching to write mode do not enable
    // the submit button.
    val hayFirma = if (modoEscribir) nombreFirma.isNotBlank() else trazos.isNotEmpty()

    Column(
        Modifier.fillMaxSize().background(Fondo).verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Pedido #${e.optString("numero")} · ${e.optString("cliente")}", color = Color(0xFF4A5568))
        Text("Tu firma", color = Tinta, fontSize = 40.sp, fontFamily = Bebas)
        Text("El cliente firma con el dedo o escribe su nombre.", color = Color(0xFF4A5568))

        OutlinedTextField(
            nombre, {
                // Caps the receiver's name at 80 characters. The script name is filled from it
                // only while the script name is blank in write mode.
                nombre = it.take(80)
                if (modoEscribir && nombreFirma.isBlank()) nombreFirma = nombre
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nombre de quien recibe") },
            singleLine = true
        )

        // Selector de modo: dibujar o escribir.
        Row(
            Modifier.fillMaxWidth().background(Color(0xFFE6EAF1), RoundedCornerShape(16.dp)).padding(4.dp),
        ) {
            // Each pair maps a mode flag to its tab label. The tab is active when the flag equals
            // modoEscribir.
            listOf(false to "Dibujar firma", true to "Escribir firma").forEach { (modo, texto) ->
                val activo = modoEscribir == modo
                Box(
                    Modifier.weight(1f)
                        .background(if (activo) Color.White else Color.Transparent, RoundedCornerShape(12.dp))
                        .clickable {
                            modoEscribir = modo
                            // Entering write mode prefills the script name from the receiver's
                            // name if it is blank. Drawn strokes are kept, so switching back shows
                            // them again.
                            if (modo && nombreFirma.isBlank()) nombreFirma = nombre
                        }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(texto, color = if (activo) Tinta else Gris, fontWeight = if (activo) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }

        // ── Zona de firma ─────────────────────────────────────────────────────
        Box(
            Modifier.fillMaxWidth().height(220.dp)
                .background(Color.White, RoundedCornerShape(18.dp))
                .border(1.dp, Color(0xFFDCE2EC), RoundedCornerShape(18.dp))
                .onSizeChanged { tamano = it },
            contentAlignment = Alignment.Center
        ) {
            if (modoEscribir) {
                // Vista previa del nombre en script.
                Text(
                    nombreFirma.ifBlank { "Tu nombre" },
                    color = if (nombreFirma.isBlank()) Color(0xFFCBD2DC) else Tinta,
                    fontSize = 52.sp, fontFamily = FirmaFamilia
                )
            } else {
                // The Unit key keeps one gesture handler for the life of the canvas. The handlers
                // read and write the delegated state, so they always see current values.
                Canvas(Modifier.fillMaxSize().pointerInput(Unit) {
                    // On drag end, only a stroke with more than one point is kept; a press with no
                    // movement is dropped. Each move appends the pointer's absolute position.
                    detectDragGestures(
                        onDragStart = { trazoActual = listOf(it) },
                        onDragEnd = { if (trazoActual.size > 1) trazos.add(trazoActual); trazoActual = emptyList() },
                        onDrag = { cambio, _ -> trazoActual = trazoActual + cambio.position }
                    )
                }) {
                    (trazos + listOf(trazoActual)).forEach { linea ->
                        if (linea.size > 1) {
                            // Each stroke becomes a straight-line polyline through its points. The
                            // stroke in progress is drawn last, on top of the finished ones.
                            val path = Path().apply {
                                moveTo(linea[0].x, linea[0].y)
                                for (i in 1 until linea.size) lineTo(linea[i].x, linea[i].y)
                            }
                            // The width is converted from dp, so it looks the same on any screen
                            // density. The export uses a fixed 4 px instead.
                            drawPath(
                                path, Tinta,
                                style = Stroke(width = 3.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                            )
                        }
                    }
                }
                if (trazos.isEmpty() && trazoActual.isEmpty())
                    Text("Firma aquí con el dedo", color = Color(0xFFCBD2DC))
            }
        }

        // ── Controles de la zona ──────────────────────────────────────────────
        if (modoEscribir) {
            // The script name has its own 40-character cap, separate from the 80 for the
            // receiver's name.
            OutlinedTextField(
                nombreFirma, { nombreFirma = it.take(40) },
                label = { Text("Nombre para la firma") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        } else {
            // Clears both finished strokes and any stroke in progress. The script name is not
            // touched.
            TextButton(onClick = { trazos.clear(); trazoActual = emptyList() }) { Text("✕  Borrar firma") }
        }

        // ── Cobro ─────────────────────────────────────────────────────────────
        if (porCobrar) {
            // The format uses the default locale with grouping. For example, 1234.5 gives
            // "1,234.50" in an English locale, and a missing total shows 0.00.
            val total = String.format("%,.2f", e.optDouble("total", 0.0))
            Text("¿Cobraste RD\$$total?", color = Tinta, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = cobrado, onClick = { cobrado = true }, label = { Text("Sí, cobré") })
                FilterChip(selected = !cobrado, onClick = { cobrado = false }, label = { Text("No") })
            }
            // The method chips appear only after "Sí, cobré", but metodoPago is still passed to
            // enviar when the answer is No.
            if (cobrado) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("Efectivo", "Transferencia").forEach { m ->
                        FilterChip(selected = metodoPago == m, onClick = { metodoPago = m }, label = { Text(m) })
                    }
                }
            }
        }

        if (error.isNotEmpty()) Text(error, color = Rojo, fontWeight = FontWeight.SemiBold)

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = cerrar, shape = RoundedCornerShape(16.dp), modifier = Modifier.height(54.dp)) { Text("Cancelar") }
            // The signature is rendered to a PNG synchronously in the click handler, before the
            // coroutine starts. The same press also clears the previous error.
            Button(
                onClick = {
                    enviando = true; error = ""
                    val firma = if (modoEscribir) pngEscrita(ctx, nombreFirma) else pngDibujada(trazos.toList(), tamano)
                    scope.launch {
                        // enviar returns null on success, which clears the error; a string is
                        // shown as the error. A thrown exception shows its message or a fallback
                        // text.
                        runCatching {
                            // Firma + cobro.
                            enviar(nombre.trim(), firma, if (modoEscribir) "escrita" else "dibujada", if (porCobrar) cobrado else false, metodoPago)
                        }
                            .onSuccess { msg -> error = msg ?: "" }
                            .onFailure { ex -> error = ex.message ?: "No se pudo firmar." }
                        // Runs after either outcome, which re-enables the button so the user can
                        // retry.
                        enviando = false
                    }
                },
                enabled = nombre.isNotBlank() && hayFirma && !enviando,
                shape = RoundedCornerShape(16.dp), modifier = Modifier.weight(1f).height(54.dp)
            ) { Text(if (enviando) "Enviando…" else "Firmar y entregar", fontSize = 22.sp, fontFamily = Bebas) }
        }
        Text("La firma queda con la hora, el lugar y una huella del pedido para que no se pueda cambiar.", color = Color(0xFF8A97AB), fontSize = 12.sp)
    }
}

/** Convierte el bitmap a data URL PNG en base64. */
private fun aDataUrl(b: Bitmap): String {
    // Bitmap.compress ignores the quality value for PNG, since PNG is lossless.
    val out = ByteArrayOutputStream()
    b.compress(Bitmap.CompressFormat.PNG, 100, out)
    // NO_WRAP keeps the base64 on a single line, as a data URL needs.
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** Los trazos dibujados → PNG a 600×220, escalados y centrados. */
private fun pngDibujada(trazos: List<List<Offset>>, tam: IntSize): String {
    // A new ARGB_8888 bitmap starts fully transparent, so only the ink pixels are opaque.
    val bmp = Bitmap.createBitmap(ANCHO, ALTO, Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    // The smaller ratio keeps the aspect ratio. For a 900×600 px pad, the ratios are 0.667 and
    // 0.367, so escala is 0.367 and the drawing is 330×220.
    val escala = minOf(ANCHO / tam.width.toFloat(), ALTO / tam.height.toFloat())
    // In the 900×600 example, offX = (600 − 330)/2 = 135 and offY = 0, which centers the drawing
    // horizontally.
    val offX = (ANCHO - tam.width * escala) / 2f
    val offY = (ALTO - tam.height * escala) / 2f
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Tinta.toArgb(); style = Paint.Style.STROKE
        strokeWidth = 4f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    for (linea in trazos) {
        val path = android.graphics.Path()
        // linea[0] needs a non-empty stroke. The drag handler only stores strokes of two or more
        // points.
        path.moveTo(offX + linea[0].x * escala, offY + linea[0].y * escala)
        for (i in 1 until linea.size) path.lineTo(offX + linea[i].x * escala, offY + linea[i].y * escala)
        c.drawPath(path, p)
    }
    return aDataUrl(bmp)
}

/** El nombre a mano alzada (Great Vibes) → PNG a 600×220. */
private fun pngEscrita(ctx: Context, nombre: String): String {
    val bmp = Bitmap.createBitmap(ANCHO, ALTO, Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    // If getFont returns null, the Paint keeps its default typeface.
    val fuente = ResourcesCompat.getFont(ctx, R.font.great_vibes)
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Tinta.toArgb()
        typeface = fuente
        textAlign = Paint.Align.CENTER
        // El tamaño se achica solo si el nombre no cabe a lo ancho.
        textSize = 110f
        // Starting at 110, the size drops 4 at a time while the text is wider than 560 px. It
        // stops at 30 even if the text is still wider than that.
        while (measureText(nombre) > ANCHO - 40 && textSize > 30f) textSize -= 4f
    }
    // Ascent is negative and descent positive, so this centers the glyphs vertically. For example,
    // ascent −80 and descent 20 give a baseline of 110 + 30 = 140.
    val y = ALTO / 2f - (p.descent() + p.ascent()) / 2f
    // With Align.CENTER, the x value is the horizontal middle of the text.
    c.drawText(nombre, ANCHO / 2f, y, p)
    return aDataUrl(bmp)
}
