package com.welberen.data.repository

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BucketSettingsRepositoryTest {

    @Test
    fun savesClampedPercentagesOnlyWhenTheyTotalHundred() {
        val repository = BucketSettingsRepository(ApplicationProvider.getApplicationContext())

        assertFalse(repository.saveBucketPercentages(50f, 25f, 30f))
        assertEquals(BucketPercentages(45f, 25f, 30f), repository.bucketState.value)

        assertTrue(repository.saveBucketPercentages(60f, 20f, 30f))
        assertEquals(BucketPercentages(50f, 20f, 30f), repository.bucketState.value)
        val reread = BucketSettingsRepository(ApplicationProvider.getApplicationContext())
        assertEquals(50f, reread.bucketState.value.investmentPercent)
    }
}
