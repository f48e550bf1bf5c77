/*
 * Exercises the Room DAOs against an in-memory database that each test instance builds and closes,
 * so every test starts empty. The last test instead uses the file-backed singleton: it rebuilds a
 * version-1 credit_rides table and checks that reopening migrates it.
 */
package com.welberen.data.local

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.welberen.data.local.entity.CreditRide
import com.welberen.data.local.entity.Customer
import com.welberen.data.local.entity.EnergyType
import com.welberen.data.local.entity.Expense
import com.welberen.data.local.entity.Income
import com.welberen.data.local.entity.ScheduledHire
import com.welberen.data.local.entity.Vehicle
import com.welberen.data.local.entity.VehicleType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()

    @After
    fun close() = db.close()

    private fun vehicle(name: String, active: Boolean) =
        Vehicle(nickname = name, vehicleType = VehicleType.THREE_WHEELER, energyType = EnergyType.PETROL, totalCapacity = 8.0, efficiency = 28.0, isActive = active)

    @Test
    fun keepsOneActiveVehicleAndUpdatesOnlyTheGivenColumns() = runBlocking {
        val dao = db.vehicleDao()
        val a = dao.insertVehicle(vehicle("A", true))
        val b = dao.insertVehicle(vehicle("B", false))
        val c = dao.insertVehicle(vehicle("C", true))
        // The expected order is c, a, b. C, inserted active, leads, and A, although also inserted
        // active, sits with B among the inactive ones by ascending id.
        assertEquals(listOf(c, a, b), dao.getAllVehicles().first().map { it.id })
        dao.setActiveVehicle(b)
        assertEquals(b, dao.getActiveVehicle().first()?.id)
        // Once B is made active, B leads and the rest follow by id: b, a, c.
        assertEquals(listOf(b, a, c), dao.getAllVehicles().first().map { it.id })
        // Id 99 matches no row, yet no vehicle is active afterwards, so the call clears every
        // flag; the primary lookup then falls back to A.
        dao.setActiveVehicleById(99)
        assertNull(dao.getActiveVehicle().first())
        assertEquals(a, dao.getPrimaryVehicleSync()?.id)

        val before = dao.getVehicleById(a)!!
        dao.incrementVehicleMileage(a, 12.5)
        dao.incrementVehicleMileage(a, 2.5)
        dao.updateVehicleFuelLevel(a, 3.0)
        dao.resetOilChangeMileage(a, 3015.0)
        dao.resetFullServiceMileage(a, 6015.0)
        dao.resetTyreChangeMileage(a, 15015.0)
        dao.resetTyreRotationMileage(a, 5015.0)
        // Mileage adds up: 0 + 12.5 + 2.5 = 15.0. Comparing the whole row against a copy with only
        // these columns changed shows the updates touch no other column.
        val expected = before.copy(currentMileageKm = 15.0, currentFuelLiters = 3.0, nextOilChangeKm = 3015.0,
            nextFullServiceKm = 6015.0, nextTyreChangeKm = 15015.0, nextTyreRotationKm = 5015.0)
        assertEquals(expected, dao.getVehicleById(a))
        assertEquals(0.0, dao.getVehicleById(b)!!.currentMileageKm, 0.0)
    }

    @Test
    fun settlesOnlyTheChosenClientsOpenRides() = runBlocking {
        val customers = db.customerDao()
        val rides = db.creditRideDao()
        val ann = customers.insertCustomer(Customer(name = "Ann"))
        val bob = customers.insertCustomer(Customer(name = "Bob"))
        rides.insertCreditRide(CreditRide(clientId = ann, amount = 120.0, serviceType = "School"))
        rides.insertCreditRide(CreditRide(clientId = ann, amount = 80.0, serviceType = "School"))
        rides.insertCreditRide(CreditRide(clientId = bob, amount = 50.0, serviceType = "Airport"))
        // Ann's two open rides: 120 + 80 = 200.
        assertEquals(200.0, rides.getUnsettledCreditRidesForClient(ann).sumOf { it.amount }, 0.0)
        rides.markClientRidesAsSettled(ann)
        // Settling Ann leaves only Bob's 50 open, while all three rides are kept, settled ones
        // included.
        assertEquals(listOf(50.0), rides.getAllUnsettledCreditRides().first().map { it.amount })
        assertEquals(3, rides.getAllCreditRides().first().size)
    }

    @Test
    fun findsHiresWithTheirCustomerBetweenDatesAndUpcoming() = runBlocking {
        val hires = db.scheduledHireDao()
        val ann = db.customerDao().insertCustomer(Customer(name = "Ann", phone = "0771"))
        hires.insertScheduledHire(ScheduledHire(clientId = ann, title = "School", timestampInMillis = 3000))
        hires.insertScheduledHire(ScheduledHire(title = "Walk-in", clientName = "Kamal", timestampInMillis = 1000))
        hires.insertScheduledHire(ScheduledHire(title = "Late", timestampInMillis = 5000))

        // Both ends of the range count: hires at 1000 and 3000 are found, oldest first, and the
        // one at 5000 is not.
        val between = hires.getHiresBetweenDatesWithCustomer(1000, 3000).first()
        // The linked hire takes its customer's name and phone; the walk-in keeps its own
        // clientName.
        assertEquals(listOf("Kamal", "Ann"), between.map { it.resolvedClientName })
        assertEquals("0771", between[1].resolvedClientPhone)
        // Upcoming from 3000 includes the hire at exactly 3000.
        assertEquals(listOf("School", "Late"), hires.getUpcomingHiresWithCustomer(3000).first().map { it.scheduledHire.title })

        db.customerDao().deleteCustomerById(ann)
        // Deleting the customer clears clientId instead of removing the hire, and the name then
        // falls back to "Client".
        val orphan = hires.getAllScheduledHiresWithCustomer().first().single { it.scheduledHire.title == "School" }
        assertNull(orphan.scheduledHire.clientId)
        assertEquals("Client", orphan.resolvedClientName)
    }

    @Test
    fun countsSharedEntriesForEveryVehicleWithinInclusiveDates() = runBlocking {
        val incomes = db.incomeDao()
        val expenses = db.expenseDao()
        incomes.insertIncome(Income(amount = 500.0, date = 1000, source = "PickMe Driver", vehicleId = 1))
        incomes.insertIncome(Income(amount = 300.0, date = 2000, vehicleId = 0))
        incomes.insertIncome(Income(amount = 700.0, date = 3000, vehicleId = 2))
        expenses.insertExpense(Expense(amount = 40.0, date = 1000, category = "Fuel", vehicleId = 2))
        expenses.insertExpense(Expense(amount = 60.0, date = 2500, category = "Service", vehicleId = 0))

        // Rows with vehicleId 0 belong to every vehicle. Vehicle 2 gets the shared 300 and its own
        // 700, but not vehicle 1's 500.
        assertEquals(listOf(300.0, 700.0), incomes.getIncomesForVehicle(2).first().map { it.amount })
        // For vehicle 1 in 1000..2000, both ends included, the result is its 500 at 1000 and the
        // shared 300 at 2000.
        assertEquals(listOf(500.0, 300.0), incomes.getIncomesForVehicleBetweenDates(1, 1000, 2000).first().map { it.amount })
        assertEquals(listOf(40.0, 60.0), expenses.getExpensesForVehicleBetweenDates(2, 1000, 2500).first().map { it.amount })
        assertEquals(listOf(60.0), expenses.getExpensesBetweenDates(2000, 3000).first().map { it.amount })
        // A reversed range, with start after end, matches nothing rather than being swapped.
        assertEquals(0, expenses.getExpensesBetweenDates(3000, 2000).first().size)

        // countRecentIncome needs the exact amount and a date at or after the bound. The 500 at
        // 1000 counts from 1000 but not from 1001, and 500.01 never matches.
        assertEquals(1, incomes.countRecentIncome(500.0, 1000))
        assertEquals(0, incomes.countRecentIncome(500.0, 1001))
        assertEquals(0, incomes.countRecentIncome(500.01, 0))
    }

    @Test
    fun aVersion1DatabaseOpensWithoutTheRidesOfDeletedClients() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AppDatabase.getDatabase(context).run {
            val ann = customerDao().insertCustomer(Customer(name = "Ann"))
            creditRideDao().insertCreditRide(CreditRide(clientId = ann, amount = 120.0, serviceType = "School"))
            // Back to version 1: credit rides without a tie to their client, one of a deleted client
            openHelper.writableDatabase.run {
                // Rebuilds credit_rides in its version-1 shape, with no foreign key to customers.
                // The INSERT ... SELECT * needs the current table to have these five columns in
                // this order.
                execSQL("CREATE TABLE `old` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `clientId` INTEGER NOT NULL, " +
                    "`amount` REAL NOT NULL, `serviceType` TEXT NOT NULL, `isSettled` INTEGER NOT NULL)")
                execSQL("INSERT INTO `old` SELECT * FROM `credit_rides`")
                // Adds a ride for client 99, who does not exist.
                execSQL("INSERT INTO `old` (`clientId`, `amount`, `serviceType`, `isSettled`) VALUES (?, ?, ?, ?)", arrayOf(99, 70.0, "Drop", 0))
                execSQL("DROP TABLE `credit_rides`")
                execSQL("ALTER TABLE `old` RENAME TO `credit_rides`")
                // Setting SQLite's user_version makes Room treat the file as version 1 on the next
                // open.
                version = 1
            }
        }
        // Dropping the singleton makes getDatabase open the file again and run the migration.
        AppDatabase.closeAndResetInstance()
        val reopened = AppDatabase.getDatabase(context)
        // The migration drops the orphaned 70 ride; Ann's 120 survives.
        assertEquals(listOf(120.0), reopened.creditRideDao().getAllCreditRides().first().map { it.amount })
        reopened.customerDao().deleteCustomerById(reopened.customerDao().getAllCustomers().first().single().id)
        // Deleting Ann now removes her ride too, so the migrated table carries a cascading tie to
        // its client.
        assertEquals(0, reopened.creditRideDao().getAllCreditRides().first().size)
        AppDatabase.closeAndResetInstance()
    }
}
