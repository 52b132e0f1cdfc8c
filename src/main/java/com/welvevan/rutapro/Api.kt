package com.welvevan.rutapro

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

import org.json.JSONObject

object Api {
    // The system properties rutapro.funcion and rutapro.web point the app at another server.
    private val URL_FUNCION get() = System.getProperty("rutapro.funcion") ?:
        "https://backend.example/functions/v1/kit-ruta"
    val URL_WEB get() = System.getProperty("rutapro.web") ?: "https://app.example"

    // Un POST con el cuerpo en JSON; devuelve la respuesta (también la de error)
    // con el código HTTP en "http".
    fun llamar(cuerpo: JSONObject, ms: Int = 20000): JSONObject? {
        return try {
            val c = (URL(URL_FUNCION).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = ms; readTimeout = ms
                doOutput = true; setRequestProperty("Content-Type", "application/json")
            }
            // The body must be fully written before responseCode, which sends the request.
            OutputStreamWriter(c.outputStream, Charsets.UTF_8).use { it.write(cuerpo.toString()) }
            val code = c.responseCode
            // Codes of 400 and above read the error body so the server's JSON error still comes
            // back; a missing body becomes "{}".
            val stream = if (code >= 400) c.errorStream else c.inputStream
            val texto = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
            // A body that is not JSON throws and is caught, giving null just as with no network.
            JSONObject(texto).put("http", code)
        } catch (e: Exception) {
            null // sin red o error
        }
    }

    // Lee version.json de la web; null si no hay red o hay error.
    fun version(): JSONObject? {
        return try {
            // The timestamp makes every URL unique so no cached copy is served.
            val c = (URL("$URL_WEB/version.json?z=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000; readTimeout = 10000
            }
            JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } catch (e: Exception) { null }
    }
}
