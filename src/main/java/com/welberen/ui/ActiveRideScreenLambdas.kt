/*
 * Holds the fixed composable contents that ActiveRideScreen places in button, title, field and
 * icon slots. Each one is wrapped once by composableLambdaInstance under its own group key and
 * left untracked. Each field wraps the block of the matching name, such as pauseButtonLabelBlock
 * for pauseButtonLabel. Function3 fields take a RowScope receiver before the Composer and the
 * changed-flags Int, as button content slots do, and go through uncheckedCast. Function2 fields
 * take only the Composer and the Int and use a direct as cast.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Singleton composable lambdas used by ActiveRideScreen.
@Suppress("UNCHECKED_CAST")
internal object ActiveRideScreenLambdas {
    /**
     * Each key must stay unique and unchanged. Compose uses it as the group key, so altering one
     * makes the runtime treat the content as new and drop what it remembered there. tracked =
     * false suits blocks that are fixed once created, since there is no later update to invalidate
     * for.
     */
    internal val pauseButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 330455425,
            tracked = false,
            block = pauseButtonLabelBlock,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * Function3 because a Material button's content runs in RowScope, and the receiver arrives as
     * the first argument.
     */
    internal val resumeButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -317362493,
            tracked = false,
            block = resumeButtonLabelBlock,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * The unchecked cast is not verified against the block, so the arity must be matched by hand:
     * Function2 for plain content, Function3 when a RowScope receiver comes first. A mismatch
     * compiles and surfaces only when the lambda runs.
     */
    internal val summaryTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -837882802,
            tracked = false,
            block = summaryTitleBlock,
        ) as Function2<Composer, Int, Unit>

    /**
     * Plain Function2, matching a title slot that takes no receiver.
     */
    internal val fareDialogTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -939481633,
            tracked = false,
            block = fareDialogTitleBlock,
        ) as Function2<Composer, Int, Unit>

    internal val saveFareLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1073555925,
            tracked = false,
            block = saveFareLabelBlock,
        ) as Function2<Composer, Int, Unit>

    /**
     * Like the other button labels, the key must differ from every other key in this object.
     */
    internal val endRideButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -288547395,
            tracked = false,
            block = endRideButtonLabelBlock,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    internal val addChargeButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -727239258,
            tracked = false,
            block = addChargeButtonLabelBlock,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    internal val changeFareButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1910619781,
            tracked = false,
            block = changeFareButtonLabelBlock,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * The Int the runtime passes with the Composer carries its changed-flags bits, and an
     * untracked block takes them as given.
     */
    internal val defaultFareLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1266172151,
            tracked = false,
            block = defaultFareLabelBlock,
        ) as Function2<Composer, Int, Unit>

    internal val cancelLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1184168208,
            tracked = false,
            block = cancelLabelBlock,
        ) as Function2<Composer, Int, Unit>

    /**
     * Object fields are built once, on first access, so every recomposition gets the same instance
     * and a parameter holding it never compares as changed.
     */
    internal val logFareButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1441841697,
            tracked = false,
            block = logFareButtonLabelBlock,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    internal val fareFieldLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1475116488,
            tracked = false,
            block = fareFieldLabelBlock,
        ) as Function2<Composer, Int, Unit>

    /**
     * An icon slot such as IconButton's content has no receiver, so icons here are Function2.
     */
    internal val removeChargeIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1535755516,
            tracked = false,
            block = removeChargeIconBlock,
        ) as Function2<Composer, Int, Unit>

    internal val chargesSheetTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1780394259,
            tracked = false,
            block = chargesSheetTitleBlock,
        ) as Function2<Composer, Int, Unit>

    internal val vehicleSheetTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1233365053,
            tracked = false,
            block = vehicleSheetTitleBlock,
        ) as Function2<Composer, Int, Unit>

    internal val rideTimeIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 511547564,
            tracked = false,
            block = rideTimeIconBlock,
        ) as Function2<Composer, Int, Unit>

    /**
     * Another button label, so it takes the RowScope receiver and goes through uncheckedCast.
     */
    internal val changeVehicleButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 771505763,
            tracked = false,
            block = changeVehicleButtonLabelBlock,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * Paired with rideTimeIcon in shape: no receiver, so a direct Function2 cast.
     */
    internal val waitingTimeIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1856026795,
            tracked = false,
            block = waitingTimeIconBlock,
        ) as Function2<Composer, Int, Unit>

    /**
     * Last of the button labels; a new label needs its own unused key and a cast that matches its
     * slot.
     */
    internal val logLaterButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -460550965,
            tracked = false,
            block = logLaterButtonLabelBlock,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
}

/**
 * Kotlin checks a cast to a function type by its arity, and a ComposableLambda reports 2 whatever
 * it runs, so the RowScope lambdas above are cast unchecked.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Any.uncheckedCast(): T = this as T
