package com.welvevan.rutapro

import androidx.compose.runtime.MutableState

/**
 * Envía la firma con los datos del formulario y deja el resultado en los estados.
 */
suspend fun enviarFirma(
    enviar: suspend (
        recibio: String,
        firmaPng: String,
        modo: String,
        debeCobrar: Boolean,
        metodoPre: String
    ) -> String?,
    firmaPng: String,
    debeCobrar: Boolean,
    recibio: MutableState<String>,
    escrita: MutableState<Boolean>,
    estaCobrando: MutableState<Boolean>,
    metodoPago: MutableState<String>,
    enviando: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // The recipient name is sent trimmed.
    val nombre = recibio.value.trim()
    val modo = if (escrita.value) "escrita" else "dibujada"
    // Se cobra solo si debe cobrar y el cobro está activado.
    val cobrarOk = debeCobrar && estaCobrando.value
    // The chosen method is sent even when no charge is made.
    val metodo = metodoPago.value
    val resultado = enviar(nombre, firmaPng, modo, cobrarOk, metodo)
    // Only a non-null result sets the error; an earlier error is never cleared here.
    enviando.value = false
    // Si el envío devuelve un mensaje de error, se muestra.
    if (resultado != null) error.value = resultado
}
