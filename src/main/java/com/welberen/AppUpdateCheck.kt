/*
 * Asks VersionCheckerUtil for update details and writes them into the given Compose state only
 * when a non-null result comes back, otherwise leaving the state as it was.
 */
package com.welberen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welberen.util.AppVersionInfo
import com.welberen.util.VersionCheckerUtil

suspend fun checkAppUpdate(context: Context, versionInfo: MutableState<AppVersionInfo?>) {
    val info = VersionCheckerUtil.checkForAppUpdate(context)
    if (info != null) {
        versionInfo.value = info
    }
}
