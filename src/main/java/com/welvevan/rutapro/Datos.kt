/*
 * Keeps the app's session, route state and a queue of pending points in the private
 * SharedPreferences file "rutapro", with each property reading or writing its own key whenever it
 * is accessed. The queue is one JSON array string under "cola". guardarPunto appends to it, cola
 * returns a fresh parse of it, and quitarPrimeros drops its first n entries, all synchronized on
 * the instance. salir clears the session keys and the queue but keeps codigo, chofer and enlace.
 */
package com.welvevan.rutapro

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

// Preferencias de la app y la cola de puntos pendientes.
class Datos(ctx: Context) {
    private val p: SharedPreferences = ctx.getSharedPreferences("rutapro", Context.MODE_PRIVATE)

    /**
     * True whenever a token is stored, and false again after salir removes it.
     */
    val logueado: Boolean get() = token != null
    var chofer: Int
        get() = p.getInt("chofer", 0)
        set(v) { p.edit().putInt("chofer", v).apply() }
    var token: String?
        get() = p.getString("token", null)
        set(v) { p.edit().putString("token", v).apply() }
    var nombre: String
        get() = p.getString("nombre", "") ?: ""
        set(v) { p.edit().putString("nombre", v).apply() }
    var negocio: String
        get() = p.getString("negocio", "") ?: ""
        set(v) { p.edit().putString("negocio", v).apply() }
    // Código del repartidor y enlace de la web.
    var codigo: String
        get() = p.getString("codigo", "") ?: ""
        set(v) { p.edit().putString("codigo", v).apply() }
    var enlace: String
        get() = p.getString("enlace", "") ?: ""
        set(v) { p.edit().putString("enlace", v).apply() }
    var enRuta: Boolean
        get() = p.getBoolean("enRuta", false)
        set(v) { p.edit().putBoolean("enRuta", v).apply() }
    // true = hay que pedir el PIN otra vez.
    var pedirPin: Boolean
        get() = p.getBoolean("pedirPin", false)
        set(v) { p.edit().putBoolean("pedirPin", v).apply() }
    var ultimoEnvio: Long
        get() = p.getLong("ultimoEnvio", 0L)
        set(v) { p.edit().putLong("ultimoEnvio", v).apply() }

    fun guardarSesion(codigo: String, chofer: Int, nombre: String, token: String, negocio: String) {
        // Each assignment runs its own edit and apply, so the five keys are not written as one
        // change.
        this.codigo = codigo; this.chofer = chofer; this.nombre = nombre; this.negocio = negocio; this.token = token
    }

    // ── Cola de puntos pendientes ──
    @Synchronized
    fun guardarPunto(o: JSONObject) {
        // The whole queue is parsed from the stored string on every call.
        var a = JSONArray(p.getString("cola", "[]"))
        a.put(o)
        // Se guardan como máximo los 2000 puntos más recientes.
        if (a.length() > 2000) {
            val nuevo = JSONArray()
            // For example, with 2001 entries i runs from 1 until 2001, which drops only the oldest
            // point at index 0.
            for (i in (a.length() - 2000) until a.length()) nuevo.put(a.get(i))
            a = nuevo
        }
        p.edit().putString("cola", a.toString()).apply()
    }

    @Synchronized
    fun cola(): JSONArray = JSONArray(p.getString("cola", "[]"))

    @Synchronized
    fun quitarPrimeros(n: Int) {
        val a = JSONArray(p.getString("cola", "[]"))
        val nuevo = JSONArray()
        // An n of zero keeps every point, and an n at or above the length leaves the queue empty.
        for (i in n until a.length()) nuevo.put(a.get(i))
        p.edit().putString("cola", nuevo.toString()).apply()
    }

    fun salir() {
        p.edit().remove("token").remove("nombre").remove("negocio")
            .putBoolean("enRuta", false).putBoolean("pedirPin", false)
            .putString("cola", "[]").apply()
    }
}
