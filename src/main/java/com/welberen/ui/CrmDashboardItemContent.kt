/*
 * Renders one row of a lazy customer list. It looks up the customer at the given index and totals
 * that customer's unsettled credit rides. It then passes those figures and four click handlers to
 * ClientSummaryCard. One handler calls onCustomerSelect, and the other three write the customer
 * into shared MutableState holders for credit-ride selection, editing and deletion. Each handler
 * is cached in the composer and rebuilt only when its inputs change.
 */
package com.welberen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.welberen.data.local.entity.CreditRide
import com.welberen.data.local.entity.Customer

import kotlin.jvm.internal.Lambda

class CrmDashboardItemContent(private val items: List<Customer>, private val isDarkMode: Boolean, private val onCustomerSelect: Function1<@ParameterName(name = "customer") Customer, Unit>, private val unsettledCreditRides: State<List<CreditRide>>, private val selectedCustomerForCreditRide: MutableState<Customer?>, private val customerToEdit: MutableState<Customer?>, private val customerToDelete: MutableState<Customer?>) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Record whether scope and index changed, unless the caller already did.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked flags say scope and index are unchanged and the
        // composer reports it is skipping; any change or a forced recomposition runs the full
        // body.
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Index must lie within items, or this lookup throws.
            val customer = items[index]
            composer.startReplaceGroup(1190391979)
            // Only rides whose clientId equals this customer's id count. For example, rides of 10
            // and 15 give a balance of 25 and a trip count of 2, with the service type taken from
            // the first ride. With no matching rides, the balance and count are zero and the type
            // falls back to "Credit Hire".
            val clientCredits = this.unsettledCreditRides.value.filter { it.clientId == customer.id }
            val totalBalance = clientCredits.sumOf { it.amount }
            val rideForDesc = clientCredits.firstOrNull()
            val pendingServiceType = rideForDesc?.serviceType ?: "Credit Hire"
            val tripCount = clientCredits.size
            composer.startReplaceGroup(-1208505240)
            // The cached lambda is reused across recompositions while onCustomerSelect and
            // customer are unchanged, so ClientSummaryCard receives the same instance; a change to
            // either builds a new one capturing the current customer.
            val clientClickInvalid = composer.changed(onCustomerSelect) or composer.changed(customer)
            var onClientClick = composer.rememberedValue()
            if (clientClickInvalid || onClientClick == Composer.Empty) {
                onClientClick = { onCustomerSelect(customer) }
                composer.updateRememberedValue(onClientClick)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1208502442)
            val creditClickInvalid = composer.changed(customer)
            var onCreditClick = composer.rememberedValue()
            if (creditClickInvalid || onCreditClick == Composer.Empty) {
                onCreditClick = { selectedCustomerForCreditRide.value = customer }
                composer.updateRememberedValue(onCreditClick)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1208499513)
            val editClickInvalid = composer.changed(customer)
            var onEditClick = composer.rememberedValue()
            if (editClickInvalid || onEditClick == Composer.Empty) {
                onEditClick = { customerToEdit.value = customer }
                composer.updateRememberedValue(onEditClick)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1208496983)
            val deleteClickInvalid = composer.changed(customer)
            var onDeleteClick = composer.rememberedValue()
            if (deleteClickInvalid || onDeleteClick == Composer.Empty) {
                onDeleteClick = { customerToDelete.value = customer }
                composer.updateRememberedValue(onDeleteClick)
            }
            composer.endReplaceGroup()
            // Remembered values come back as Any?, so each handler is cast back to a no-argument
            // function here.
            ClientSummaryCard(customer, pendingServiceType, totalBalance, tripCount, isDarkMode, (onClientClick as Function0<Unit>), (onCreditClick as Function0<Unit>), (onEditClick as Function0<Unit>), (onDeleteClick as Function0<Unit>), composer, 0, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the row's previously emitted content as it was.
            composer.skipToGroupEnd()
        }
    }
}
