/*
 * Tells the server the token is leaving and ignores the reply, then calls d.salir and increments
 * refrescar.
 */
package com.welvevan.rutapro

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.pantallaRutaSalir() {
    withContext(Dispatchers.IO) { Api.llamar(org.json.JSONObject().put("salir", d.token)) }
                    d.salir(); refrescar++
                }
