/*
 * Kinds of extra charge an ExtraChargeItem can carry: toll or parking.
 */
package com.welberen.data.repository

enum class ExtraChargeType { TOLL, PARKING }
