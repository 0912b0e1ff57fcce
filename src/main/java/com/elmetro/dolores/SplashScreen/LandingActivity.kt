/*
 * Decides at launch where the user goes. It reads a private preferences file for a stored login
 * flag and auth type, then either forwards to the main screen, retries Google sign-in silently, or
 * shows the landing layout with sign-up, log-in and Google buttons. Both silent and interactive
 * Google sign-ins end in handleSignInResult, which posts the account's email and ID token to the
 * server through OkHttp. The server's JSON reply decides whether updateUI stores the login and
 * opens the main screen or falls back to the landing layout. The keys "isLoggedIn", "token" and
 * "authType" are written by updateUI and read back in onCreate on the next launch.
 */
package com.elmetro.dolores.SplashScreen

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.elmetro.dolores.HomeActivity.MainActivity
import com.elmetro.dolores.R
import com.elmetro.dolores.ServerAPIs
import com.elmetro.dolores.SignupActivity.SignupActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException

class LandingActivity : AppCompatActivity() {
    /**
     * Request code that pairs the intent started by signIn with its result in onActivityResult.
     */
    private val RC_SIGN_IN = 3
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private val httpClient = OkHttpClient()
    /**
     * Assigned at the start of onCreate, before any other method reads or writes the login state
     * through it.
     */
    private lateinit var sharedPref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // Requesting an ID token with the web server client id is what gives returned accounts the
        // idToken that googleSignIn sends to the server.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.web_server_client_id))
                .requestEmail()
                .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        // Only a stored true flag counts as logged in; a missing key reads as false and leads to
        // the login screen.
        if (sharedPref.contains("isLoggedIn") && sharedPref.getBoolean("isLoggedIn", false))
        {
            Log.e("LandingActivity", "User is logged in!")
            // A missing authType reads as an empty string and falls through to the else branch.
            when(sharedPref.getString("authType", ""))
            {
                "googleAuth" -> {
                    // The cached account only shows a past sign-in. silentSignIn gets a current
                    // account and token, and its result goes through the same handler as
                    // interactive sign-in.
                    val account = GoogleSignIn.getLastSignedInAccount(this)
                    if (account != null)
                    {
                        Log.e("Google SignIn", "Got last signed in account : " + account.email + " : isExpired = " + account.isExpired)
                        mGoogleSignInClient.silentSignIn()
                                .addOnCompleteListener(this) { task ->
                                    handleSignInResult(task)
                                }
                    } else
                    {
                        showLoginUI()
                    }
                }
                "nativeAuth" -> {
                    // An empty or missing token sends the user to the login screen even though the
                    // logged-in flag is set.
                    if (sharedPref.getString("token", "") != "") {
                        startActivity(Intent(this, MainActivity::class.java))
                        // This screen has no layout, so back from the main screen must not return here.
                        finish()
                    } else {
                        Log.e("Silent LogIn", "NativeAuth: Token not found!")
                        showLoginUI()
                    }
                }
                else -> {
                    Log.e("LandingActivity", "Invalid authType!")
                    showLoginUI()
                }
            }
        } else
        {
            Log.e("LandingActivity", "User is not logged in")
            showLoginUI()
        }
    }

    private fun showLoginUI() {
        // The theme is set before inflating the layout so the layout is drawn with AppTheme; the
        // forwarding paths in onCreate never reach this.
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_landing)
        supportActionBar?.hide()

        val signupBtn = findViewById<Button>(R.id.emailSignUpButton)
        val googleSignInBtn = findViewById<SignInButton>(R.id.googleSignUpButton)
        val loginBtn = findViewById<TextView>(R.id.logInBtn)
        signupBtn.setOnClickListener {
            // Both buttons open SignupActivity; the "page" extra, with the values exactly as
            // written here, selects which form it shows.
            startActivity(Intent(this, SignupActivity::class.java).putExtra("page", "singIn"))
        }

        loginBtn.setOnClickListener {
            startActivity(Intent(this, SignupActivity::class.java).putExtra("page", "logIn"))
        }

        googleSignInBtn.size = SignInButton.SIZE_WIDE
        googleSignInBtn.setOnClickListener { signIn() }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        finishAffinity()
    }
    private fun signIn() {
        // The chosen account comes back through onActivityResult under RC_SIGN_IN.
        val signInIntent: Intent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    /**
     * getResult throws ApiException when sign-in failed. A successful account is not stored here;
     * it is first confirmed with the server by googleSignIn.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            if (account != null) {
                googleSignIn(account)
            }
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            if (e.statusCode != 12501) // Error code 12501 is the user cancelling the sign-in
            {
                Toast.makeText(this.applicationContext, "SignIn Failed : " + e.statusCode, Toast.LENGTH_SHORT).show()
                // With null, updateUI shows the login screen, which a failed silent sign-in has
                // not shown yet.
                updateUI(null)
            }
        }
    }

    /**
     * For a non-null account, the flag, token and auth type are written together and committed
     * synchronously before the main screen starts, so the next onCreate sees a complete login. For
     * null, the landing layout is shown.
     */
    fun updateUI(acct: GoogleSignInAccount?) {
        if (acct != null) {
            val editor = sharedPref.edit()
            editor.putBoolean("isLoggedIn", true)
            editor.putString("token", acct.idToken)
            editor.putString("authType", "googleAuth")
            editor.commit()
            startActivity(Intent(applicationContext, MainActivity::class.java))
            finish()
        } else showLoginUI()
    }

    private fun googleSignIn(account: GoogleSignInAccount) {
        // The assertions throw if the account lacks an email or ID token; both are requested in
        // the options built in onCreate.
        val formBody: RequestBody = FormBody.Builder()
                .add("email", account.email!!)
                .add("token", account.idToken!!)
                .build()

        val request: Request = Request.Builder()
                .url(ServerAPIs.getGoogleSignUpURL())
                .post(formBody)
                .build()

        // OkHttp runs these callbacks on a background thread, so toasts and layout changes are
        // posted with runOnUiThread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(applicationContext, "Error! Cannot reach the server", Toast.LENGTH_SHORT).show()
                    updateUI(null)
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every exit from this block, including the throw
                // below.
                response.use {
                    if (!response.isSuccessful) {
                        runOnUiThread {
                            Toast.makeText(applicationContext, "Sign Up failed: " + response.message, Toast.LENGTH_SHORT).show()
                            updateUI(null)
                        }
                        // The failure is already posted to the UI thread; the throw ends the
                        // callback before the body is read.
                        throw IOException("Unexpected code $response")
                    }
                    val responseBody = response.body!!.string()
                    // A body that is not JSON with a boolean "success" counts as a refusal, and a
                    // missing "message" shows as empty.
                    val rootJson = try { JSONObject(responseBody) } catch (e: JSONException) { JSONObject() }
                    // Example: {"success":true,"message":"Welcome"} stores the Google login and
                    // shows "Welcome"; {"success":false} shows "SignUp failed: " with an empty
                    // message and returns to the landing layout.
                    if (rootJson.optBoolean("success"))
                    {
                        updateUI(account)
                        runOnUiThread { Toast.makeText(applicationContext, rootJson.optString("message"), Toast.LENGTH_SHORT).show() }
                    } else
                    {
                        runOnUiThread {
                            Toast.makeText(applicationContext, "SignUp failed: " + rootJson.optString("message"), Toast.LENGTH_SHORT).show()
                            updateUI(null)
                        }
                    }
                }
            }
        })
    }

}
