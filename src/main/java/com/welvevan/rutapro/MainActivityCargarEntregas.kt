/*
 * Fetches deliveries on the IO dispatcher, then writes the outcome into the caller's Compose
 * state: no reply shows an offline notice, a 401 logs out, and any other reply updates the PIN
 * flag and the list.
 */
package com.welvevan.rutapro

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private suspend fun MainActivity.cargarEntregas(
    cargando: MutableState<Boolean>,
    aviso: MutableState<String>,
    pedirPin: MutableState<Boolean>,
    entregas: MutableState<JSONArray>,
) {
    val r = withContext(Dispatchers.IO) { Api.llamar(JSONObject().put("entregas", d.token)) }
    cargando.value = false
    when {
        r == null -> aviso.value = "Sin internet: las entregas se ven cuando vuelva la señal."
        // Session rejected: log out and force a recomposition
        r.optInt("http") == 401 -> {
            d.salir()
            refrescar++
        }
        else -> {
            pedirPin.value = r.optBoolean("pedirPin")
            d.pedirPin = pedirPin.value
            // A reply without an entregas array shows an empty list rather than keeping the
            // previous one.
            entregas.value = r.optJSONArray("entregas") ?: JSONArray()
            aviso.value = ""
        }
    }
}
