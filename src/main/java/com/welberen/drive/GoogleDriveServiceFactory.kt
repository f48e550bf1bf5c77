/*
 * Builds a Drive API client whose every HTTP request is first set up by the given account
 * credential and then given longer timeouts. A JVM system property, when set, points all calls at
 * another root URL; otherwise the library's default endpoint is used.
 */
package com.welberen.drive

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive

object GoogleDriveServiceFactory {
    /** Set to a root URL ending in "/" (e.g. stubs' DriveServer on 127.0.0.1), Drive calls go there. */
    const val ROOT_URL_PROPERTY = "welberen.drive.rootUrl"

    fun createDriveService(credential: GoogleAccountCredential): Drive {
        return Drive.Builder(
            NetHttpTransport(),
            GsonFactory.getDefaultInstance(),
            HttpRequestInitializer { request ->
                credential.initialize(request)
                // Timeouts are in milliseconds: 60 s to connect and 180 s to read.
                request.connectTimeout = 60_000
                request.readTimeout = 3 * 60_000
            }
        )
            .setApplicationName("WelbeRen")
            .apply { System.getProperty(ROOT_URL_PROPERTY)?.let { setRootUrl(it) } }
            .build()
    }
}
