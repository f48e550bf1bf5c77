// Stand-in for Google sign-in (play-services-auth) and its OAuth token (GoogleAuthUtil behind
// GoogleAccountCredential): Robolectric shadows, registered in src/test/resources/robolectric.properties.
// ShadowGoogleSignIn.signIn(email, scopes) stands in for the user picking a Google account on the
// device and granting the scopes; GoogleSignIn.getLastSignedInAccount then returns it, and a
// credential set to that account gets a Bearer token for it.
package com.welberen.stubs

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter

@Implements(GoogleSignIn::class)
class ShadowGoogleSignIn {
    companion object {
        private var account: GoogleSignInAccount? = null

        fun signIn(email: String, scope: Scope, vararg moreScopes: Scope) {
            val deviceAccount = Account(email, "com.google")
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(deviceAccount)
            account = GoogleSignInAccount.fromAccountAndScopes(deviceAccount, scope, *moreScopes)
        }

        /**
         * Ignores the context and returns whatever signIn last set, or null after reset; the real
         * method reads the sign-in stored on the device.
         */
        @JvmStatic
        @Implementation
        fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = account

        @JvmStatic
        @Resetter
        fun reset() {
            account = null
        }
    }
}

@Implements(GoogleAccountCredential::class)
class ShadowGoogleAccountCredential {
    @RealObject
    private lateinit var credential: GoogleAccountCredential

    /**
     * Builds the token locally, where the real getToken obtains an OAuth token from Google.
     */
    @Implementation
    fun getToken(): String {
        val name = credential.selectedAccountName ?: throw GoogleAuthException("No Google account selected")
        return "stand-in:$name:${credential.scope}"
    }
}
