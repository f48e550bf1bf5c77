/*
 * Enumerates seven named overlay display modes, from minimized to bank QR.
 */
package com.welberen.service

enum class OverlayMode {
    MINIMIZED,
    COLLAPSED,
    EXPANDED,
    FARE_ENTRY,
    FARE_CONFIRMATION,
    FUEL_QUOTA,
    BANK_QR
}
