package com.welberen.data.local.entity

/**
 * What powers a vehicle; the garage form presets capacity and efficiency for ELECTRIC and for the
 * rest.
 */
enum class EnergyType(val displayName: String) {
    PETROL("Petrol"),
    ELECTRIC("Electric")
}
