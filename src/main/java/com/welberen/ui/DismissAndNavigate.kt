package com.welberen.ui

private fun DismissAndNavigate(onDismiss: () -> Unit, onNavigateToHirePlanner: () -> Unit) {
    // onDismiss always runs before onNavigateToHirePlanner.
    onDismiss()
    onNavigateToHirePlanner()
}
