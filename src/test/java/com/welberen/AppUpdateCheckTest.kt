/*
 * Checks that checkAppUpdate puts a version into its state only when the release host announces a
 * code above the installed one.
 */
package com.welberen

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.welberen.stubs.UpdateServer
import com.welberen.util.AppVersionInfo
import com.welberen.util.VersionCheckerUtil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After
    fun clearUpdateUrl() {
        System.clearProperty(VersionCheckerUtil.UPDATE_URL_PROPERTY)
    }

    /**
     * Starts a server announcing code serverCode with the name "2.<code>", points the check at it,
     * runs checkAppUpdate to completion and returns the state it filled; use closes the server
     * afterwards.
     */
    private fun check(serverCode: Int): AppVersionInfo? = UpdateServer(serverCode, "2.$serverCode", releaseNotes = "Fixes").use { server ->
        System.setProperty(VersionCheckerUtil.UPDATE_URL_PROPERTY, server.url)
        mutableStateOf<AppVersionInfo?>(null).also { runBlocking { checkAppUpdate(context, it) } }.value
    }

    @Test
    fun reportsOnlyAHigherVersionThanTheInstalledOne() {
        // With installed code 5, code 6 is offered, while 5 (equal) and 4 (lower) leave the state
        // null.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 5

        assertEquals(AppVersionInfo(6, "2.6", false, "http://127.0.0.1/download", "Fixes"), check(6))
        assertNull(check(5))
        assertNull(check(4))
    }
}
