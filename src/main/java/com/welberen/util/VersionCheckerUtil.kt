package com.welberen.util

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Utility to check for app updates on the remote release endpoints.
 */
object VersionCheckerUtil {
    private const val TAG = "VersionCheckerUtil"
    /**
     * Endpoints are tried in this order. The first one that returns an HTTP 200 body wins.
     */
    private const val TESTING_VERCEL_API_URL = "https://staging.app-updates.example/api/version.json"
    private const val PRIMARY_API_URL = "https://www.app-updates.example/api/version.json"
    private const val FALLBACK_API_URL = "https://app-updates.example/api/version.json"
    /** Set to a version.json URL (e.g. stubs' UpdateServer on 127.0.0.1), it replaces every endpoint. */
    const val UPDATE_URL_PROPERTY = "welberen.update.url"

    /**
     * Fetches the remote version JSON and compares with the local versionCode.
     * Returns AppVersionInfo if an update is available, otherwise null.
     */
    suspend fun checkForAppUpdate(context: Context): AppVersionInfo? = withContext(Dispatchers.IO) {
        // 1. Try testing API endpoint first
        var jsonString = fetchJsonFromUrl(TESTING_VERCEL_API_URL)

        // 2. If no testing API response or failed, try primary API endpoint
        if (jsonString == null) {
            // Only a null result moves on to the next endpoint. A blank 200 body stops the chain
            // and ends as "no update".
            jsonString = fetchJsonFromUrl(PRIMARY_API_URL)
        }

        // 3. If primary API endpoint failed, try fallback API endpoint
        if (jsonString == null) {
            jsonString = fetchJsonFromUrl(FALLBACK_API_URL)
        }

        return@withContext if (!jsonString.isNullOrBlank()) {
            try {
                val json = JSONObject(jsonString)
                // A missing latestVersionCode becomes 0, so no update is reported for any positive
                // installed code.
                val latestVersionCode = json.optInt("latestVersionCode", 0)
                val latestVersionName = json.optString("latestVersionName", "1.0.0")
                val isForceUpdate = json.optBoolean("isForceUpdate", false)
                val downloadUrl = json.optString("downloadUrl", "https://www.app-updates.example/download")
                val releaseNotes = json.optString("releaseNotes", "")

                // Get current app version code
                var currentVersionCode = 1
                // If the package lookup fails, currentVersionCode stays 1. Any remote code of 2 or
                // more then reports an update.
                try {
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // toInt() keeps only the low 32 bits of longVersionCode and drops any
                        // versionCodeMajor part.
                        packageInfo.longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION")
                        packageInfo.versionCode
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error obtaining current app versionCode", e)
                }

                Log.d(TAG, "Current versionCode: $currentVersionCode, Remote versionCode: $latestVersionCode")

                // This must be strictly greater, so an equal remote code returns null.
                if (latestVersionCode > currentVersionCode) {
                    AppVersionInfo(
                        latestVersionCode = latestVersionCode,
                        latestVersionName = latestVersionName,
                        isForceUpdate = isForceUpdate,
                        downloadUrl = downloadUrl,
                        releaseNotes = releaseNotes
                    )
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing version JSON response", e)
                null
            }
        } else {
            Log.d(TAG, "Failed to fetch version JSON from both primary and fallback endpoints.")
            null
        }
    }

    /**
     * Fetches text JSON data from the specified URL string.
     * Returns null if response code is not 200 or an exception occurs.
     */
    private fun fetchJsonFromUrl(urlString: String): String? {
        return try {
            val url = URL(System.getProperty(UPDATE_URL_PROPERTY) ?: urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                // Each attempt may take up to 5 s to connect plus 5 s to read. Three failing
                // endpoints can take about 30 s in total.
                connectTimeout = 5000 // 5 seconds timeout
                readTimeout = 5000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "Sample-Android-App")
            }

            val responseCode = connection.responseCode
            // Any status other than 200 counts as a failure and yields null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                null
            }
        } catch (e: Exception) {
            // Exceptions become null, so the caller falls through to the next endpoint.
            Log.d(TAG, "Connection failed for $urlString: ${e.message}")
            null
        }
    }

    /**
     * Helper to parse JSON content directly.
     * @param jsonString The direct JSON response string.
     * @param currentVersionCode The current app version code for comparison.
     * @return AppVersionInfo if an update is available, otherwise null.
     */
    fun parseVersionInfoFromJson(jsonString: String, currentVersionCode: Int): AppVersionInfo? {
        if (jsonString.isBlank()) return null
        return try {
            // The first match anywhere in the text wins, even inside a nested object. Digits that
            // overflow Int make toIntOrNull return null, which becomes 0.
            val versionCodeMatch = Regex("\"latestVersionCode\"\\s*:\\s*(\\d+)").find(jsonString)
            val latestVersionCode = versionCodeMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0

            // String values stop at the first quote, so escaped quotes truncate them. An empty ""
            // does not match [^"]+, so the default is used.
            val versionNameMatch = Regex("\"latestVersionName\"\\s*:\\s*\"([^\"]+)\"").find(jsonString)
            val latestVersionName = versionNameMatch?.groupValues?.get(1) ?: "1.0.0"

            val isForceMatch = Regex("\"isForceUpdate\"\\s*:\\s*(true|false)", RegexOption.IGNORE_CASE).find(jsonString)
            // IGNORE_CASE lets "TRUE" match, but toBooleanStrictOrNull rejects it, so it falls
            // back to false.
            val isForceUpdate = isForceMatch?.groupValues?.get(1)?.toBooleanStrictOrNull() ?: false

            val downloadUrlMatch = Regex("\"downloadUrl\"\\s*:\\s*\"([^\"]+)\"").find(jsonString)
            val downloadUrl = downloadUrlMatch?.groupValues?.get(1) ?: "https://www.app-updates.example/download"

            val releaseNotesMatch = Regex("\"releaseNotes\"\\s*:\\s*\"([^\"]+)\"").find(jsonString)
            val releaseNotes = releaseNotesMatch?.groupValues?.get(1) ?: ""

            if (latestVersionCode > currentVersionCode) {
                AppVersionInfo(latestVersionCode, latestVersionName, isForceUpdate, downloadUrl, releaseNotes)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
