/*
 * Renders a PIN re-entry card as a Compose column. A masked numeric field writes straight into the
 * pin state handed in by the caller, and the Listo button stays disabled until at least four
 * digits are present. All state objects come in through the constructor, so the values live with
 * whoever built this class, and this card only reads and updates them.
 */
package com.welvevan.rutapro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Screen that asks for the PIN again. Confirming it goes through pantallaRutaRenovarPin with the shared
 * state.
 */
private class MainActivityPantallaRutaPin(
    private val activity: MainActivity,
    private val cargar: () -> Unit,
    private val pin: MutableState<String>,
    private val pedirPin: MutableState<Boolean>,
    private val aviso: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Pon tu PIN otra vez", fontWeight = FontWeight.Bold)
            Text(
                "Pasaron 12 horas. Tu ubicación se sigue guardando, pero tus clientes la ven cuando pongas el PIN.",
                fontSize = 14.sp
            )
            // Pasting "12a34567" leaves "123456", because non-digits are dropped before the
            // six-character cut.
            OutlinedTextField(
                value = pin.value,
                // Only digits, at most 6
                onValueChange = { v -> pin.value = v.filter { it.isDigit() }.take(6) },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true
            )
            // Enabled for 4 to 6 digits; the launch uses the activity's lifecycle scope, so the
            // renewal coroutine is cancelled if the activity is destroyed.
            activity.Boton(
                "Listo",
                pin.value.length >= 4,
                { activity.lifecycleScope.launch { activity.pantallaRutaRenovarPin(pin, pedirPin, aviso, cargar) } })
        }
    }
}
