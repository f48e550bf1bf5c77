/*
 * Keeps the fixed icon and label contents of the analytics screen as shared composable values.
 * MonthYearContent passes them straight into its IconButton slots, and ManageBucketsLabel calls
 * one of them with its own RowScope.
 */
package com.welberen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welberen.R

// Singleton composable lambdas used by AnalyticsScreen.
internal object AnalyticsScreenLambdas {
    /**
     * These lambdas capture nothing, so one shared instance serves every call. The AutoMirrored
     * arrows flip in right-to-left layouts, so previous and next still point the right way.
     */
    internal val previousMonthIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.cd_previous_month),
            tint = Color.White,
        )
    }

    /**
     * Tinted white like the previous-month arrow, matching the white month label between them.
     */
    internal val nextMonthIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = stringResource(R.string.cd_next_month),
            tint = Color.White,
        )
    }

    /**
     * The icon has no description because the Settings text beside it already labels the button.
     * The 4.dp spacer separates the two.
     */
    internal val settingsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Settings,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.settings), fontWeight = FontWeight.Bold)
    }

    /**
     * The receiver matches a button's content slot. stringResource is read when the lambda
     * composes, so the text follows the current configuration.
     */
    internal val saveBucketRulesLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save_bucket_rules), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
