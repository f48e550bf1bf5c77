/*
 * Renders the planner card body: a header with the selected date's month and year beside a tinted
 * summary surface, then a horizontal row with one card per entry of daysList. Both state holders
 * are read during composition, so a change to the selected date or to the hire list recomposes the
 * header and the day cards. Each day card is highlighted when it matches the selected calendar,
 * and flagged when any hire timestamp falls within that day. Tapping a day writes that day's
 * Calendar into selectedDateCalendar, which moves both the header title and the highlight.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welberen.data.local.entity.ScheduledHireWithCustomer

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Content of the hire planner card: a month header and a row of selectable days,
 * each marked when it has scheduled hires.
 */
@Composable
fun ColumnScope.HirePlannerCardContent(
    daysList: List<Calendar>,
    scheduledHiresWithCustomer: State<List<ScheduledHireWithCustomer>>,
    selectedDateCalendar: MutableState<Calendar>,
) {
    Column(
        Modifier.padding(horizontal = 12.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.CalendarMonth,
                    contentDescription = null,
                    Modifier.size(20.dp),
                    tint = Color(0xFFF59E0B),
                )
                Spacer(Modifier.width(6.dp))
                // The fixed US locale keeps English month names whatever the device locale; the
                // pattern gives the full month name then a four-digit year, and a new formatter is
                // built on each recomposition.
                val monthTitle = SimpleDateFormat(
                    "MMMM yyyy",
                    Locale.US,
                ).format(selectedDateCalendar.value.time)
                Text(
                    text = monthTitle,
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The surface uses the header icon's amber at 15% alpha.
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFF59E0B).copy(alpha = 0.15f),
            ) { HirePlannerSurfaceContent(scheduledHiresWithCustomer) }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(daysList.size) { index ->
                val cal = daysList[index]
                val isSelected = isSameDay(cal, selectedDateCalendar.value)
                // The day runs from its midnight to its last millisecond, whatever time the entry
                // holds.
                val startOfDay = (cal.clone() as Calendar).apply {
                    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                // Cloned like the start bound so that setting fields never changes the Calendar
                // held in daysList, which may become the selection.
                val endOfDayCal = (cal.clone() as Calendar).apply {
                    set(Calendar.HOUR_OF_DAY, 23)
                    set(Calendar.MINUTE, 59)
                    set(Calendar.SECOND, 59)
                    set(Calendar.MILLISECOND, 999)
                }
                val endOfDayMillis = endOfDayCal.timeInMillis
                // Scans the whole hire list once per day, so the work grows with days times hires.
                // The range is inclusive at both ends: a hire at 23:59:59.999 counts for this day,
                // while one at the next midnight counts for the following day.
                val hasHires = scheduledHiresWithCustomer.value.any {
                    it.scheduledHire.timestampInMillis in startOfDay..endOfDayMillis
                }
                // Keyed on cal so the same lambda is kept across recompositions. A click stores
                // the list's own Calendar object rather than a copy.
                val onClick = remember(cal) { { selectedDateCalendar.value = cal } }
                DayItemCard(cal, isSelected, hasHires, onClick)
            }
        }
    }
}
