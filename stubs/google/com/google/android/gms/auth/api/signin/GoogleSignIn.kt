// Stand-in for Google Sign-In, which needs Google Play services and Google's servers. The sign-in
// intent is answered by the host (a test) with the chosen account's "email" and "idToken" extras;
// the last account signed in is kept in memory for getLastSignedInAccount and silentSignIn.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleSignInAccount(val email: String?, val idToken: String?) {
    val isExpired = false
}

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)

    fun silentSignIn(): Task<GoogleSignInAccount> =
        GoogleSignIn.lastAccount?.let { Task(it) } ?: Task(null, ApiException(4))

    fun signOut(): Task<Void> {
        GoogleSignIn.lastAccount = null
        return Task(null)
    }
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    internal var lastAccount: GoogleSignInAccount? = null

    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient()

    fun getLastSignedInAccount(context: Context) = lastAccount

    /** A result without an account is a cancelled sign-in (status 12501). */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email") ?: return Task(null, ApiException(12501))
        lastAccount = GoogleSignInAccount(email, data.getStringExtra("idToken"))
        return Task(lastAccount)
    }
}
