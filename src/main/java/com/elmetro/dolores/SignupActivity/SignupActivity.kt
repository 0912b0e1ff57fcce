/*
 * Shows one screen that serves as both the log-in and the sign-up form, picked in onStart from the
 * "page" extra of the launching Intent. onCreate binds the views and attaches watchers that show
 * or hide the email and password error labels as the user types. The button click sends a request
 * only when no label is visible. signup posts the form to the sign-up URL and, on success, calls
 * login with the same credentials; login posts to the log-in URL, stores the returned token in
 * shared preferences and opens MainActivity. Both requests finish on OkHttp's background threads,
 * so every toast goes through runOnUiThread.
 */
package com.elmetro.dolores.SignupActivity

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.elmetro.dolores.HomeActivity.MainActivity
import com.elmetro.dolores.R
import com.elmetro.dolores.ServerAPIs

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class SignupActivity : AppCompatActivity() {

    /**
     * Preferences file named by R.string.preference_file_key; login writes isLoggedIn, token and
     * authType here once the server accepts the credentials.
     */
    lateinit var sharedPref: SharedPreferences

    private lateinit var email : EditText
    private lateinit var password : EditText
    private lateinit var passwordConfirm : EditText
    private lateinit var passwordVisibilityBtn : ToggleButton
    private lateinit var signUpBtn : Button
    private lateinit var forgotPasswordBtn : TextView

    private lateinit var emailError: TextView
    private lateinit var passwordError: TextView

    /**
     * Starts as true but is overwritten in onStart before the user can click. Only the click
     * handler reads it, to decide whether the confirm field must match.
     */
    private var isLogInPage = true

    /**
     * A single client per activity instance; both signup and login enqueue their calls on it.
     */
    private val httpClient = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        this.supportActionBar?.elevation = 0F

        email = findViewById(R.id.editTextTextEmailAddress)
        emailError = findViewById(R.id.emailErrorTextView)
        emailError.visibility = View.GONE

        password = findViewById(R.id.editTextTextPassword)
        // maxEms limits the field's width to 20 ems; it does not limit how many characters can be
        // typed.
        password.maxEms = 20
        passwordConfirm = findViewById(R.id.editTextTextPasswordConfirm)
        passwordError = findViewById(R.id.passwordError)
        passwordError.visibility = View.GONE

        passwordVisibilityBtn = findViewById(R.id.passwordVisibilityBtn)
        // Set before the listener is attached at the end of onCreate, so this does not trigger
        // onCheckedChanged.
        passwordVisibilityBtn.isChecked = false

        signUpBtn = findViewById(R.id.signUpBtn)

        forgotPasswordBtn = findViewById(R.id.forgotPassword)

        sharedPref = this.getSharedPreferences(
            getString(R.string.preference_file_key), MODE_PRIVATE
        )

        email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if(s == null) {
                    emailError.visibility = View.VISIBLE
                    emailError.text = "Email is required!"
                } else if(!Regex("[a-zA-Z0-9]@[a-zA-Z0-9]").containsMatchIn(s)){
                    emailError.visibility = View.VISIBLE
                    emailError.text = "Please enter a valid Email address!"
                } else {
                    emailError.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke: "abcdefg" (7 characters) shows the label, and typing an
                // eighth character hides it.
                if (s != null) {
                    if (s.length < 8) {
                        passwordError.visibility = View.VISIBLE
                        passwordError.text = "Password must be at least 8 characters long!"
                    } else {
                        passwordError.visibility = View.GONE
                    }
                }
            }
        })

        passwordConfirm.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Compares against the password text as it is at this moment. This watcher and the
                // password watcher share passwordError, so whichever field changed last decides
                // what the label shows.
                if (s.toString() != password.text.toString()) {
                    passwordError.visibility = View.VISIBLE
                    passwordError.text = "Your passwords don't match!"
                } else {
                    passwordError.visibility = View.GONE
                }
            }
        })



        signUpBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {

                // The checks run in order and only the first failing one writes its message. For
                // example, an empty email leaves the password label untouched.
                if (email.text.toString() == "") {   // Check the Email first
                    emailError.visibility = View.VISIBLE
                    emailError.text = "Email is required!"
                } else if (password.text.toString() == "") {
                    passwordError.visibility = View.VISIBLE
                    passwordError.text = "Password is required!"
                } else if (!(isLogInPage) && password.text.toString() != passwordConfirm.text.toString()) {
                    passwordError.visibility = View.VISIBLE
                    passwordError.text = "Passwords don't match!"
                } else if (emailError.visibility == View.VISIBLE || passwordError.visibility == View.VISIBLE) {
                    // A field still shows its error, so nothing is sent.
                } else {
                    Log.e("Email : ", email.text.toString())

                    // The mode is read from the button text rather than isLogInPage. Both are set
                    // by the same branch in onStart, so they agree.
                    if (signUpBtn.text == "Log In") {   // LOGIN
                        login(email.text.toString(), password.text.toString())
                    } else {  // SIGNUP
                        signup(email.text.toString(), password.text.toString())
                    }
                }

            }
        })

        val passwordToggleBtnListener = object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                Log.e("PasswordToggleBtn", isChecked.toString())
                if (isChecked) {
                    // Checked means the password is shown: the icon switches to the open-eye
                    // drawable and the input type becomes a visible password.
                    passwordVisibilityBtn.background = ResourcesCompat.getDrawable(resources, R.drawable.ic_outline_visibility_24, this@SignupActivity.theme)
                    password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD   // Make the password visible
                    // Changing inputType moves the cursor, so it is put back at the end of the
                    // text.
                    password.setSelection(password.text.length)
                } else {
                    passwordVisibilityBtn.background = ResourcesCompat.getDrawable(resources, R.drawable.ic_outline_visibility_off_24, this@SignupActivity.theme)
                    // A password inputType also switches the typeface to monospace, so the next
                    // lines restore the cursor position and the font.
                    password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    password.setSelection(password.text.length) // <- Keep the cursor at the end
                    password.typeface = Typeface.SANS_SERIF   // <- Keep the input text font
                }
            }
        }

        passwordVisibilityBtn.setOnCheckedChangeListener(passwordToggleBtnListener)
    }

    override fun onStart() {
        super.onStart()

        // The launching Intent must carry extras. A "page" value of "logIn" selects the log-in
        // form; any other value, or a missing key, selects sign-up.
        val extras = intent.extras!!
        isLogInPage = (extras.getString("page") == "logIn")

        if (isLogInPage) {
            passwordConfirm.visibility = View.GONE
            signUpBtn.text = "Log In"
        } else {
            passwordConfirm.visibility = View.VISIBLE
            signUpBtn.text = "Sign Up"
        }
        // The action bar title repeats the button text, so it reads "Log In" or "Sign Up".
        this.supportActionBar?.title = signUpBtn.text
    }

    /**
     * Posts email and password as form fields to the sign-up URL. It returns at once, and the
     * outcome is handled in the callback on an OkHttp thread.
     */
    private fun signup(email: String, password: String) {

        val body: RequestBody = FormBody.Builder()
            .add("email", email)
            .add("password", password)
            .build()

        val request: Request = Request.Builder()
            .url(ServerAPIs.getSignUpURL())
            .post(body)
            .build()


        httpClient.newCall(request).enqueue(
            object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    // A network failure is only printed; no toast is shown to the user.
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response when the block ends, including when it ends with the
                    // throw below.
                    response.use {
                        if (!response.isSuccessful) {
                            this@SignupActivity.runOnUiThread {
                                Toast.makeText(
                                    applicationContext,
                                    "Sign Up failed: ${response.message}",
                                    Toast.LENGTH_SHORT,
                                )
                                .show()
                            }
                            // The toast is already queued on the UI thread, so it still appears
                            // even though the exception ends the callback here.
                            throw IOException("Unexpected code $response") }

                        for ((name, value) in response.headers) {
                            println("$name: $value")
                        }
                        // string() reads the whole body at once, and the body can be read only a
                        // single time.
                        val responseBody: String = response.body!!.string()
                        // A body that is not JSON fails like a bad status: OkHttp logs the IOException.
                        val res = try { JSONObject(responseBody) } catch (e: JSONException) { throw IOException(e) }
                        // On success the same credentials go straight to login, so a new account
                        // reaches MainActivity without filling in the log-in form.
                        if (res.getBoolean("success")) {
                            login(email, password)
                        } else {
                            this@SignupActivity.runOnUiThread {
                                Toast.makeText(
                                    applicationContext,
                                    "Sign Up failed: ${res.getString("message")}",
                                    Toast.LENGTH_SHORT,
                                )
                                    .show()
                            }
                        }
                    }
                }
            }
        )
    }


    /**
     * Posts the same two form fields to the log-in URL. It is called from the click handler and
     * also from signup's callback thread, and it only enqueues the call.
     */
    fun login(email: String, password: String) {

        val body: RequestBody = FormBody.Builder()
            .add("email", email)
            .add("password", password)
            .build()

        val request: Request = Request.Builder()
            .url(ServerAPIs.getLogInURL())
            .post(body)
            .build()

        httpClient.newCall(request).enqueue(
        object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // Same handling as in signup: the toast is queued first, then the throw
                        // ends the callback and use closes the response.
                        if (!response.isSuccessful) {
                            this@SignupActivity.runOnUiThread {
                                Toast.makeText(applicationContext, "Log In failed: ${response.message}", Toast.LENGTH_SHORT).show()
                            }
                            throw IOException("Unexpected code $response")
                        }

                        for ((name, value) in response.headers) {
                            println("$name: $value")
                        }

                        // The body is parsed as JSON; text that is not JSON is rethrown as an
                        // IOException, the same as a bad status.
                        val responseBody: String = response.body!!.string()
                        val res = try { JSONObject(responseBody) } catch (e: JSONException) { throw IOException(e) }

                        val success: Boolean = res.getBoolean("success")

                        if (success) {
                            // The server returns the token under the "account" key, and it is
                            // stored under "token".
                            val token: String = res.getString("account")
                            with (sharedPref.edit()) {
                                putBoolean("isLoggedIn", true)
                                putString("token", token)
                                putString("authType", "nativeAuth")
                                // commit writes synchronously, so the login state is on disk
                                // before MainActivity starts; this callback is already off the UI
                                // thread.
                                commit()
                            }

                            this@SignupActivity.runOnUiThread {
                                Toast.makeText(
                                    applicationContext,
                                    "Hi, I'm Dolores!",
                                    Toast.LENGTH_SHORT,
                                )
                                    .show()
                            }

                            // Redirect towards the main activity
                            startActivity(Intent(this@SignupActivity.applicationContext, MainActivity::class.java))
                        } else {
                            // On a rejected login, the server's "message" field is shown and the
                            // user stays on this screen.
                            this@SignupActivity.runOnUiThread {
                                Toast.makeText(
                                    applicationContext,
                                    "Log In failed: ${res.getString("message")}",
                                    Toast.LENGTH_SHORT,
                                )
                                    .show()
                            }
                        }
                    }
                }
            }
        )
    }

}
