/*
 * Sends one delivery record to the server as a JSON request carrying the session token from d, and
 * returns the reply from Api.llamar, which may be null.
 */
package com.welvevan.rutapro

import android.os.Build

suspend fun MainActivity.pantallaRutaRegistrarEntrega(entrega: org.json.JSONObject, recibio: String, firma: String, modo: String, cobro: Boolean, metodo: String, lugar: Pair<Double, Double>?): org.json.JSONObject? {
    // With no location, lat and lng are set to JSONObject.NULL instead of a Kotlin null, because
    // put with null would drop the keys; this way both keys are always sent.
    return Api.llamar(org.json.JSONObject()
                        .put("entregar", d.token)
                        .put("pedido", entrega.optString("numero"))
                        .put("recibio", recibio)
                        .put("firma", firma)
                        .put("modo", modo)
                        .put("cobro", cobro)
                        .put("metodo", metodo)
                        .put("lat", lugar?.first ?: org.json.JSONObject.NULL)
                        .put("lng", lugar?.second ?: org.json.JSONObject.NULL)
                        .put("aparato", Build.MANUFACTURER + " " + Build.MODEL + " · RutaPro 1.1.0"), 30_000)
                }
