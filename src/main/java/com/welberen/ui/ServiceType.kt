/*
 * Names four service kinds: oil, full service, tyre and tyre rotation.
 */
package com.welberen.ui

enum class ServiceType {
    OIL, FULL_SERVICE, TYRE, TYRE_ROTATION
}
