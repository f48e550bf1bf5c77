/*
 * Describes the newest release and whether updating is forced.
 */
package com.welberen.util

data class AppVersionInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val isForceUpdate: Boolean = false,
    val downloadUrl: String,
    val releaseNotes: String = ""
)
