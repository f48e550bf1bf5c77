/*
 * Animates the supplied drawer to open and waits for the animation.
 */
package com.welberen

import androidx.compose.material3.DrawerState

suspend fun openDrawer3(drawerState: DrawerState) {
        // Cancelling the calling coroutine stops the animation part way through.
        drawerState.open()
}
