/*
 * Fills a row with a refresh icon and a label that reads cargando, so the wording changes whenever
 * that shared flag flips.
 */
package com.welvevan.rutapro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MainActivityPantallaRutaRefresh(
    private val cargando: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Icon(Icons.Default.Refresh, null)
        // The leading space in each label keeps it apart from the icon.
        Text(if (cargando.value) " Cargando…" else " Actualizar")
    }
}
