package com.welvevan.rutapro

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Never returns: after the version check it loops forever, so it ends only when the calling
 * coroutine is cancelled.
 */
suspend fun MainActivity.pantallaRutaRefresco(cargar: () -> Unit, nueva: MutableState<org.json.JSONObject?>, tic: MutableIntState) {
    cargar()
    val v = withContext(Dispatchers.IO) { checkUpdate() }
                    // checkUpdate gives null unless the published build is newer than this one
                    if (v != null) nueva.value = v
                // Bumps tic every 15 s so anything reading it re-runs.
                while (true) { delay(15_000); tic.intValue++ }
                }
