/*
 * Renders the form for adding a toll or parking charge to a ride, working entirely on three
 * MutableState holders that the caller owns and passes in. The type toggle, the title suggestion
 * chips and the preset amount buttons each write into those holders. The text fields edit the same
 * holders. Because the holders are read during composition, any write redraws the selected
 * segment, the placeholder and the suggestion list. The Add Charge button is the only step that
 * leaves the form: it parses and checks the inputs, hands them to
 * RideTrackingRepository.addExtraChargeItem, then clears the title.
 */
package com.welberen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welberen.data.repository.ExtraChargeType
import com.welberen.data.repository.RideTrackingRepository

/** Card body of the extra charges sheet: type toggle, title and amount inputs, and the add button. */
@Composable
internal fun ColumnScope.ExtraChargesCardContent(
    selectedType: MutableState<ExtraChargeType>,
    titleInput: MutableState<String>,
    amountInput: MutableState<String>
) {
    // Outer layout: 16dp inner padding, with 14dp between the toggle, the title group, the amount
    // group and the button.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
      // Two-segment toggle. Each Surface takes weight(1f), so Toll and Parking split the row's
      // width equally inside the 4dp-padded rounded background.
      Row(
          modifier =
              Modifier.fillMaxWidth()
                  .background(Color(0xFF0F172AL), RoundedCornerShape(12.dp))
                  .padding(4.dp),
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.Top
      ) {
        // This is read during composition, so assigning selectedType recomposes the toggle with
        // the new highlight.
        val tollSelected = selectedType.value == ExtraChargeType.TOLL
        Surface(
            onClick = {
              selectedType.value = ExtraChargeType.TOLL
              if (titleInput.value.isBlank() || titleInput.value == "Parking Fee") {
                // The title is replaced only when it is blank or still holds the other type's
                // default. For example, "Parking Fee" becomes "Highway Toll" on tapping Toll, but
                // a typed "Mall Parking" is kept.
                titleInput.value = "Highway Toll"
              }
            },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp),
            color = if (tollSelected) Color(0xFF0284C7L) else Color.Transparent,
            content = { Text("Toll", color = Color.White, modifier = Modifier.padding(10.dp)) }
        )

        val parkingSelected = selectedType.value == ExtraChargeType.PARKING
        Surface(
            onClick = {
              selectedType.value = ExtraChargeType.PARKING
              if (titleInput.value.isBlank() || titleInput.value == "Highway Toll") {
                // This mirrors the Toll rule: "Highway Toll" or a blank title becomes "Parking
                // Fee", while any other text is left untouched.
                titleInput.value = "Parking Fee"
              }
            },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp),
            color = if (parkingSelected) Color(0xFF059669L) else Color.Transparent,
            content = { Text("Parking", color = Color.White, modifier = Modifier.padding(10.dp)) }
        )
      }

      Column(
          verticalArrangement = Arrangement.spacedBy(6.dp),
          horizontalAlignment = Alignment.Start
      ) {
        // Each keystroke goes straight into titleInput. The placeholder follows the selected type,
        // so its example changes as soon as the toggle does.
        OutlinedTextField(
            value = titleInput.value,
            onValueChange = { titleInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Title") },
            placeholder = {
              val text =
                  if (selectedType.value == ExtraChargeType.TOLL) "e.g. Southern Expressway"
                  else "e.g. Pettah Parking"
              Text(
                  text,
                  color = Color(0xFF888888L)
              )
            },
            singleLine = true,
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = Color(0xFF38BDF8L),
                    unfocusedBorderColor = Color(0xFF334155L)
                )
        )

        // The suggestions are recomputed on every composition from the selected type. The first
        // entry of each list equals that type's default title used by the toggle and the Add
        // button.
        val quickTitles =
            if (selectedType.value == ExtraChargeType.TOLL)
                listOf(
                    "Highway Toll", "Southern Expressway",
                    "CKE Highway", "Central Expressway"
                )
            else listOf("Parking Fee", "Pettah Parking", "Kandy Parking", "Mall Parking")

        // The row of chips scrolls horizontally, so longer suggestion lists do not squeeze the
        // chip widths.
        LazyRow(
            contentPadding = PaddingValues(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          items(quickTitles) { title ->
            // Suggestion chip that fills in the title field
            Surface(
                onClick = { titleInput.value = title },
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFF0F172AL),
                border = BorderStroke(1.dp, Color(0xFF334155L))
            ) {
              // The chip shows exactly the string it writes into the title field.
              Text(title, color = Color.White, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
            }
          }
        }
      }

      Column(
          verticalArrangement = Arrangement.spacedBy(6.dp),
          horizontalAlignment = Alignment.Start
      ) {
        // The Number keyboard is only an input hint, so any text can still end up in amountInput.
        // The value is parsed and validated only when Add Charge is pressed.
        OutlinedTextField(
            value = amountInput.value,
            onValueChange = { amountInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Amount") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = Color(0xFF38BDF8L),
                    unfocusedBorderColor = Color(0xFF334155L)
                )
        )

        // Each of the five preset buttons takes weight(1f), so all get equal width across the row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
          // Tapping a preset overwrites the whole amount text with the number's string. For
          // example, tapping 200 sets "200", whatever was typed before.
          listOf(50, 100, 200, 300, 500).forEach { amount ->
            Surface(
                onClick = { amountInput.value = amount.toString() },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFF0F172AL),
                border = BorderStroke(1.dp, Color(0xFF334155L))
            ) {
              Text(amount.toString(), color = Color.White, modifier = Modifier.padding(vertical = 8.dp))
            }
          }
        }
      }

      // Empty or unparsable amounts become 0.0, and any amount not above zero is silently ignored.
      // For example, "abc" or "-5" adds nothing, while "150.5" adds 150.5.
      Button(
          onClick = {
            val amt = amountInput.value.toDoubleOrNull() ?: 0.0
            if (amt > 0) {
              // A blank title falls back to the current type's default, so pressing Add with only
              // an amount still records "Highway Toll" or "Parking Fee".
              val finalTitle =
                  titleInput.value.ifBlank {
                    if (selectedType.value == ExtraChargeType.TOLL) "Highway Toll" else "Parking Fee"
                  }
              // The charge is recorded with the type selected at the moment of the click.
              RideTrackingRepository.addExtraChargeItem(finalTitle, amt, selectedType.value)
              // Only the title is cleared; the amount and type stay. Pressing Add again at once
              // therefore adds another charge of the same amount under the default title.
              titleInput.value = ""
            }
          },
          modifier =
              Modifier.fillMaxWidth()
                  .height(48.dp),
          shape = RoundedCornerShape(12.dp),
          colors =
              ButtonDefaults.buttonColors(
                  containerColor = Color(0xFF10B981L)
              ),
          content = { Text("Add Charge") }
      )
    }
}
