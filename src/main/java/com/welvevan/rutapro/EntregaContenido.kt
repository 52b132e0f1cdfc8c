/*
 * Renders one delivery order, read from a JSONObject, as card content built with Compose: a header
 * with number, client and status, then address, total, note and action buttons. Blank address,
 * note and phone fields are hidden. The phone and address buttons hand tel: and geo: URIs to
 * activity.abrir, and the wide confirm button runs the caller's firmar callback.
 */
package com.welvevan.rutapro

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * As a ColumnScope composable function type, an instance can be passed directly as card content;
 * the scope argument p1 goes unused.
 */
private class EntregaContenido(
    private val e: JSONObject,
    private val firmar: () -> Unit,
    private val activity: MainActivity,
    private val estado: String?
): @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        Column(Modifier.padding(16.dp).fillMaxWidth(),verticalArrangement=Arrangement.spacedBy(6.dp)){
            Row(verticalAlignment=Alignment.CenterVertically){
                Text("#${e.optString("numero")}  ${e.optString("cliente")}",fontWeight=FontWeight.Bold,fontSize=16.sp,modifier=Modifier.weight(1f))
                // Known status codes get Spanish labels and any other string is shown unchanged;
                // only "camino" is coloured Verde.
                Text(when(estado){"preparando"->"Preparando";"confirmado"->"Confirmado";"camino"->"En camino";else->estado}!!,
                    color=if(estado=="camino")Verde else AzulClaro,fontSize=13.sp,fontWeight=FontWeight.SemiBold)
            }
            // optString returns an empty string for missing keys, so the blank check hides an
            // absent address.
            if(e.optString("direccion").isNotBlank())Text(e.optString("direccion"),color=Color(0xFF4A5568))
            // A missing total falls back to 0.0; the %,.2f pattern groups thousands in the default
            // locale, e.g. 1234.5 gives RD$1,234.50.
            Text("RD$${String.format("%,.2f",e.optDouble("total",0.0))}",fontWeight=FontWeight.SemiBold)
            if(e.optString("nota").isNotBlank())Text("Nota: ${e.optString("nota")}",color=Gris,fontSize=13.sp)
            Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){
                if(e.optString("telefono").isNotBlank())OutlinedButton(
                    { activity.abrir("tel:${e.optString("telefono")}") }
                ) { Text("📞 Llamar") }
                if(e.optString("direccion").isNotBlank())OutlinedButton(
                    {activity.abrir("geo:0,0?q=${Uri.encode(e.optString("direccion")+", República Dominicana")}")}
                ){Text("🗺️ GPS")}
            }
            Button(onClick=firmar,
                modifier=Modifier.fillMaxWidth().height(50.dp),
                shape=RoundedCornerShape(14.dp),colors=ButtonDefaults.buttonColors(containerColor=Ambar,contentColor=Azul)){
                Text("✍️  Confirmar entrega (próximamente)",fontWeight=FontWeight.Bold,fontSize=14.sp)
            }
            if(activity.d.enlace.isNotBlank())TextButton({activity.abrir(activity.d.enlace)}){Text("🍴 Abrir catálogo web →",color=AzulClaro,fontWeight=FontWeight.SemiBold)}
        }
    }
}
