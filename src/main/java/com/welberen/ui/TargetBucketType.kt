/*
 * Names the wallet bucket whose tile started a disbursement.
 */
package com.welberen.ui

/** Which wallet bucket tile asked for a vehicle to disburse from. */
enum class TargetBucketType {
    MAINTENANCE,
    SAVINGS,
    PERSONAL
}
