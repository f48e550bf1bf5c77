package com.welberen.ui

internal fun DismissAndNavigate(onDismiss: () -> Unit, onNavigateToHirePlanner: () -> Unit) {
    // onDismiss always runs before onNavigateToHirePlanner.
    onDismiss()
    onNavigateToHirePlanner()
}
