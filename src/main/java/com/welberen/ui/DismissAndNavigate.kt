package com.welberen.ui

internal fun DismissAndNavigate(onDismiss: () -> Unit, onNavigate: () -> Unit) {
    // onDismiss always runs before onNavigate.
    onDismiss()
    onNavigate()
}
