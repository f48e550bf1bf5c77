package com.welberen.data.local.entity

import com.welberen.R

/**
 * Vehicle types with their default fare rates.
 */
enum class VehicleType(
    val displayName: String,
    val emoji: String,
    val iconResId: Int,
    val defaultBaseFare: Double,       // base fare
    val defaultPerKmRate: Double,      // per kilometer
    val defaultWaitingRatePerHour: Double, // per hour of waiting
    val defaultNightFareMultiplier: Double, // multiplier applied to night fares
    val isFareCapped20Percent: Boolean = true // Whether to cap custom fare input at +20%
) {
    /**
     * Night multiplier 1.15 raises night fares by 15%; base 110 becomes 126.5.
     */
    THREE_WHEELER("Tuk-Tuk (3-Wheeler)", "🛺", R.drawable.tuktuk, 110.0, 90.0, 300.0, 1.15, true),
    MOTORBIKE("Motorbike", "🏍️", R.drawable.motorbike, 80.0, 60.0, 210.0, 1.15, true),
    CAR("Car", "🚗", R.drawable.car, 175.0, 130.0, 360.0, 1.15, true),
    /**
     * Van has no waiting rate and a 1.0 multiplier, so night fares are unchanged and waiting
     * cannot be charged.
     */
    VAN("Van", "🚐", R.drawable.van, 160.0, 160.0, 0.0, 1.0, true),
    /**
     * SUV, bus and truck are uncapped, so any custom fare is accepted.
     */
    SUV("SUV / Jeep", "🚙", R.drawable.suv, 200.0, 150.0, 400.0, 1.15, false),
    BUS("Bus", "🚌", R.drawable.bus, 300.0, 250.0, 500.0, 1.15, false),
    TRUCK("Truck / Lorry", "🚚", R.drawable.truck, 250.0, 200.0, 400.0, 1.15, false);

    /**
     * Cap is 20% above the default, e.g. 110 * 1.2 = 132; uncapped types have no real upper limit.
     */
    fun maxBaseFare(): Double = if (isFareCapped20Percent) defaultBaseFare * 1.2 else Double.MAX_VALUE
    fun maxPerKmRate(): Double = if (isFareCapped20Percent) defaultPerKmRate * 1.2 else Double.MAX_VALUE
    // A capped vehicle without a waiting rate allows no waiting charge at all
    fun maxWaitingRatePerHour(): Double = if (isFareCapped20Percent) { if (defaultWaitingRatePerHour > 0.0) defaultWaitingRatePerHour * 1.2 else 0.0 } else Double.MAX_VALUE
}
