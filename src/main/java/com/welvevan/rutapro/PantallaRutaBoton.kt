/*
 * Renders the content of a start/stop route button inside a Row. The icon and the label both read
 * the shared enRuta flag, so when that state changes they recompose together and always match.
 */
package com.welvevan.rutapro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.pantallaRutaBoton(enRuta: androidx.compose.runtime.MutableState<Boolean>) {
    // The icon has a null content description, so the label is what describes the button.
    Icon(if (enRuta.value) Icons.Default.Stop else Icons.Default.PlayArrow, null); Spacer(Modifier.width(8.dp))
                    Text(if (enRuta.value) "Terminar ruta" else "Empezar ruta", fontSize = 25.sp, fontFamily = Bebas, letterSpacing = 0.8.sp)
                }
