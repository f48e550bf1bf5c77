package com.welberen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Singleton composable lambdas used by ActiveRideScreen.
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
internal object `ComposableSingletons$ActiveRideScreenKt` {
    /**
     * Each key must stay unique and unchanged. Compose uses it as the group key, so altering one
     * makes the runtime treat the content as new and drop what it remembered there. tracked =
     * false suits blocks that are fixed once created, since there is no later update to invalidate
     * for.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 330455425,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$1`,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * Block suffixes do not follow the lambda numbers: lambda_2 runs $12 and lambda_10 runs $2.
     * Keep each pairing as written when renaming or reordering.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -317362493,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$12`,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * The unchecked cast is not verified against the block, so the arity must be matched by hand:
     * Function2 for plain content, Function3 when a RowScope receiver comes first. A mismatch
     * compiles and surfaces only when the lambda runs.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -837882802,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$13`,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -939481633,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$14`,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1073555925,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$15`,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -288547395,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$16`,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -727239258,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$17`,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1910619781,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$18`,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1266172151,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$19`,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1184168208,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$2`,
        ) as Function2<Composer, Int, Unit>

    /**
     * Object fields are built once, on first access, so every recomposition gets the same instance
     * and a parameter holding it never compares as changed.
     */
    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1441841697,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$3`,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_12: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1475116488,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$4`,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1535755516,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$5`,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_14: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1780394259,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$6`,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_15: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1233365053,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$7`,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 511547564,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$8`,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 771505763,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$9`,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    internal val lambda_18: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1856026795,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$10`,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -460550965,
            tracked = false,
            block = `ComposableSingletons$ActiveRideScreenKt$11`,
        ).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
}

/**
 * Kotlin checks a cast to a function type by its arity, and a ComposableLambda reports 2 whatever
 * it runs, so the RowScope lambdas above are cast unchecked.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Any.uncheckedCast(): T = this as T
