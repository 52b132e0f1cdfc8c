/*
 * Sends the session token and the entered PIN to the server on the IO dispatcher, then updates the
 * shared screen state from the reply.
 */
package com.welvevan.rutapro

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.pantallaRutaRenovarPin(pin: androidx.compose.runtime.MutableState<String>, pedirPin: androidx.compose.runtime.MutableState<Boolean>, aviso: androidx.compose.runtime.MutableState<String>, cargar: () -> Unit) {
    val r = withContext(Dispatchers.IO) {
                        Api.llamar(org.json.JSONObject().put("renovar", d.token).put("pin", pin.value))
                    }
                    // On an ok reply the PIN prompt is closed in both screen state and d before
                    // reloading. On any other reply, or none, an error is shown. The PIN is
                    // cleared either way.
                    if (r?.optBoolean("ok") == true) { pedirPin.value = false; d.pedirPin = false; pin.value = ""; cargar() }
                    else { aviso.value = r?.optString("error") ?: "Sin internet"; pin.value = "" }
                }
