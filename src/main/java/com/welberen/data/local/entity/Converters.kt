package com.welberen.data.local.entity

import androidx.room.TypeConverter

/**
 * Stores the entities' enums by name.
 */
class Converters {
    @TypeConverter
    fun fromVehicleType(value: VehicleType): String = value.name

    @TypeConverter
    fun toVehicleType(value: String): VehicleType = VehicleType.valueOf(value)

    @TypeConverter
    fun fromEnergyType(value: EnergyType): String = value.name

    @TypeConverter
    fun toEnergyType(value: String): EnergyType = EnergyType.valueOf(value)

    @TypeConverter
    fun fromHireType(value: HireType): String = value.name

    @TypeConverter
    fun toHireType(value: String): HireType = HireType.valueOf(value)

    @TypeConverter
    fun fromRecurrenceType(value: RecurrenceType): String = value.name

    @TypeConverter
    fun toRecurrenceType(value: String): RecurrenceType = RecurrenceType.valueOf(value)

    @TypeConverter
    fun fromTransactionType(value: TransactionType): String = value.name

    @TypeConverter
    fun toTransactionType(value: String): TransactionType = TransactionType.valueOf(value)

    @TypeConverter
    fun fromTransactionCategory(value: TransactionCategory): String = value.name

    @TypeConverter
    fun toTransactionCategory(value: String): TransactionCategory = TransactionCategory.valueOf(value)
}
