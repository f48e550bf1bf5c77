/*
 * Wraps a bold save_client text as row content behind a plain Function3, so code that holds only a
 * Function3 of RowScope, Composer and change flags can draw it. invoke passes all three arguments
 * straight to the stored composable lambda, so it must be called during composition with the
 * caller's composer.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.welberen.R

/**
 * Function3 because this is row content. The RowScope receiver is passed as the first argument,
 * ahead of the composer and flags. The text itself ignores the scope.
 */
internal object SaveClientLabel : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Built once with the object; every invoke draws this same bold text.
     */
    private val content: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.save_client),
            fontWeight = FontWeight.Bold,
        )
    }

    // A compiled composable lambda takes the receiver, composer and change flags as its arguments.
    @Suppress("ktlint:standard:function-signature", "UNCHECKED_CAST")
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // The lambda is a ComposableLambda, which implements every FunctionN: a cast to Function3
        // fails Kotlin's arity check, which finds Function2 first.
        (content as ComposableLambda).invoke(rowScope, composer, changed)
    }
}
