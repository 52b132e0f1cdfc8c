/*
 * Supplies button row content as a reusable composable lambda object that draws the given text at
 * 23 sp in the Bebas font family.
 */
package com.welvevan.rutapro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class BotonContenido(private val texto: String):
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        Text(texto,fontSize=23.sp,fontFamily=Bebas,letterSpacing=0.8.sp)
        }
    }
