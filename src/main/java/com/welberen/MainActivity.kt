package com.welberen

import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.welberen.data.local.AppDatabase
import com.welberen.service.FloatingWidgetService
import com.welberen.ui.MainViewModel
import com.welberen.ui.MainViewModelFactory
import com.welberen.ui.theme.AppTukTukTheme
import com.welberen.util.ServiceStateUtil

class MainActivity : AppCompatActivity() {

    /**
     * This lambda runs only when viewModel is first read. Every DAO comes from the same database
     * object.
     */
    private val viewModel: MainViewModel by viewModels {
        val database = AppDatabase.getDatabase(applicationContext)
        MainViewModelFactory(
            database.incomeDao(),
            database.expenseDao(),
            database.customerDao(),
            database.tripDao(),
            database.vehicleDocumentDao(),
            database.driverDao(),
            database.vehicleDao(),
            database.creditRideDao(),
            database.scheduledHireDao(),
            applicationContext
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library needs this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // The service starts only if the stored flag is set and overlay permission is still
        // granted. A start failure is just printed, so the UI still opens.
        if (ServiceStateUtil.isFloatingWidgetEnabled(applicationContext) && Settings.canDrawOverlays(applicationContext)) {
            try {
                FloatingWidgetService.startService(applicationContext)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        setContent {
            // The theme is read once per composition. Passing the state on lets the content switch
            // themes without restarting.
            val isDarkTheme = remember { mutableStateOf(ServiceStateUtil.isDarkModeEnabled(applicationContext)) }
            AppTukTukTheme(darkTheme = isDarkTheme.value) {
                MainActivityContent(applicationContext, this@MainActivity, isDarkTheme)
            }
        }
    }
}
