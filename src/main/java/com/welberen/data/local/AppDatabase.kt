package com.welberen.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.welberen.data.local.dao.CreditRideDao
import com.welberen.data.local.dao.CustomerDao
import com.welberen.data.local.dao.DriverDao
import com.welberen.data.local.dao.ExpenseDao
import com.welberen.data.local.dao.IncomeDao
import com.welberen.data.local.dao.MaintenanceLogDao
import com.welberen.data.local.dao.ScheduledHireDao
import com.welberen.data.local.dao.TransactionDao
import com.welberen.data.local.dao.TripDao
import com.welberen.data.local.dao.VehicleDao
import com.welberen.data.local.dao.VehicleDocumentDao
import com.welberen.data.local.entity.Converters
import com.welberen.data.local.entity.CreditRide
import com.welberen.data.local.entity.Customer
import com.welberen.data.local.entity.Driver
import com.welberen.data.local.entity.Expense
import com.welberen.data.local.entity.Income
import com.welberen.data.local.entity.MaintenanceLog
import com.welberen.data.local.entity.ScheduledHire
import com.welberen.data.local.entity.Transaction
import com.welberen.data.local.entity.Trip
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleDocument

/**
 * The app's Room database, one instance per process, stored in the file "app_tuktuk_database".
 */
@Database(
    entities = [
        Income::class,
        Expense::class,
        Customer::class,
        Trip::class,
        VehicleDocument::class,
        Driver::class,
        Vehicle::class,
        CreditRide::class,
        ScheduledHire::class,
        MaintenanceLog::class,
        Transaction::class
    ],
    version = 2,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun incomeDao(): IncomeDao
    abstract fun expenseDao(): ExpenseDao
    abstract fun customerDao(): CustomerDao
    abstract fun tripDao(): TripDao
    abstract fun vehicleDocumentDao(): VehicleDocumentDao
    abstract fun driverDao(): DriverDao
    abstract fun vehicleDao(): VehicleDao
    abstract fun creditRideDao(): CreditRideDao
    abstract fun scheduledHireDao(): ScheduledHireDao
    abstract fun maintenanceLogDao(): MaintenanceLogDao
    abstract fun transactionDao(): TransactionDao

    companion object {
        private const val DATABASE_NAME = "app_tuktuk_database"

        /** Version 2 ties credit rides to their customer; rides of customers deleted before go. */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE `credit_rides_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `clientId` INTEGER NOT NULL, " +
                        "`amount` REAL NOT NULL, `serviceType` TEXT NOT NULL, `isSettled` INTEGER NOT NULL, FOREIGN KEY(`clientId`) " +
                        "REFERENCES `customers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )"
                )
                db.execSQL("INSERT INTO `credit_rides_new` SELECT * FROM `credit_rides` WHERE `clientId` IN (SELECT `id` FROM `customers`)")
                db.execSQL("DROP TABLE `credit_rides`")
                db.execSQL("ALTER TABLE `credit_rides_new` RENAME TO `credit_rides`")
                db.execSQL("CREATE INDEX `index_credit_rides_clientId` ON `credit_rides` (`clientId`)")
            }
        }

        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                    .addMigrations(MIGRATION_1_2)
                    .build()
                    .also { INSTANCE = it }
            }

        /**
         * Writes the write-ahead log back into the database file, so the file alone can be copied.
         */
        fun checkpoint(context: Context) {
            getDatabase(context).openHelper.writableDatabase
                .query("PRAGMA wal_checkpoint(FULL)")
                .use { it.moveToFirst() }
        }

        /**
         * Closes the database and forgets it, so the next getDatabase opens the file anew, e.g.
         * after a restore replaced it.
         */
        fun closeAndResetInstance() {
            synchronized(this) {
                INSTANCE?.close()
                INSTANCE = null
            }
        }
    }
}
