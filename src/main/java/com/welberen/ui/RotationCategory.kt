/*
 * Lists four vehicle categories, each with a display title and an emoji.
 */
package com.welberen.ui

enum class RotationCategory(val title: String, val emoji: String) {
    THREE_WHEELER("Tuk-Tuk", "🛺"),
    CAR_FWD("Car / Van (FWD)", "🚗"),
    SUV_RWD("SUV / Jeep (4WD)", "🚙"),
    TRUCK_BUS("Lorry / Bus", "🚚")
}
