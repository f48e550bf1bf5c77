/*
 * Suspending callable that closes the given Material drawer, suspending until the drawer reaches
 * its closed state.
 */
package com.welberen

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

class CloseDrawerEffectB(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
