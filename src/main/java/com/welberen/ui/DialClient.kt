/*
 * Opens the system dialer with the given number filled in; ACTION_DIAL leaves placing the call to
 * the user.
 */
package com.welberen.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal fun DialClient(clientPhone: String, context: Context) {
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clientPhone"))
    context.startActivity(intent)
}
