/*
 * Robolectric tests of sign-up, log-in, Google sign-in, the landing redirect and log-out, run
 * through the real activities against the backend that Host starts. Each test begins with
 * Host.start, clicks landing buttons, fills the form through submit and follows the intents the
 * app starts with nextStarted. The tests check the isLoggedIn, authType and token preferences and
 * the toasts the app shows.
 */
package com.elmetro.dolores

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ToggleButton
import androidx.preference.Preference
import com.elmetro.dolores.HomeActivity.MainActivity
import com.elmetro.dolores.HomeActivity.settings.SettingsPreferenceFragment
import com.elmetro.dolores.SignupActivity.SignupActivity
import com.elmetro.dolores.SplashScreen.LandingActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * JUnit creates a new instance for each test, so each test signs up a fresh address that the
     * shared backend has not seen.
     */
    private val email = "user${UUID.randomUUID()}@example.com"

    @Before
    fun setUp() {
        Host.start()
        // Signing out first removes any Google account an earlier test left cached; the logout
        // test shows such an account otherwise stays.
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
    }

    /**
     * Clicks a landing button and builds the activity it started. The sign-up and log-in buttons
     * both lead to SignupActivity, whose form then shows in that mode; any other class throws
     * ClassCastException on return.
     */
    private fun signupScreen(button: Int): SignupActivity {
        val landing = Host.launch()
        landing.findViewById<View>(button).performClick()
        return start(nextStarted())
    }

    /**
     * confirm defaults to password, so submit(email, "password1") fills a matching pair.
     */
    private fun SignupActivity.submit(mail: String, password: String, confirm: String = password) {
        findViewById<EditText>(R.id.editTextTextEmailAddress).setText(mail)
        findViewById<EditText>(R.id.editTextTextPassword).setText(password)
        findViewById<EditText>(R.id.editTextTextPasswordConfirm).setText(confirm)
        findViewById<Button>(R.id.signUpBtn).performClick()
    }


    /**
     * Waits until some toast has been shown, then returns the latest one's text. Tests call
     * ShadowToast.reset first so that an older toast cannot end the wait.
     */
    private fun latestToast(): String? {
        Host.waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun signUpLogsInAndOpensMainScreen() {
        val signup = signupScreen(R.id.emailSignUpButton)
        signup.submit(email, "password1")
        // MainActivity starts only after the backend answers, so nextStarted polls instead of
        // reading the intent once.
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(prefs().getBoolean("isLoggedIn", false))
        assertEquals("nativeAuth", prefs().getString("authType", ""))
        assertTrue(prefs().getString("token", "")!!.isNotEmpty())
    }

    @Test
    fun signUpChecksItsFieldsAndShowsTheBackendsRefusal() {
        val signup = signupScreen(R.id.emailSignUpButton)
        signup.submit("", "")
        assertEquals("Email is required!", signup.text(R.id.emailErrorTextView))
        signup.submit("not-an-email", "")
        assertEquals("Please enter a valid Email address!", signup.text(R.id.emailErrorTextView))
        signup.submit(email, "")
        assertEquals("Password is required!", signup.text(R.id.passwordError))
        // Only the text is set here, with no click, yet the error updates, so length is checked
        // while the field changes.
        signup.findViewById<EditText>(R.id.editTextTextPassword).setText("short")
        assertEquals("Password must be at least 8 characters long!", signup.text(R.id.passwordError))
        signup.submit(email, "password1", "password2")
        assertEquals("Passwords don't match!", signup.text(R.id.passwordError))

        // The first valid submit registers the address. nextStarted consumes the MainActivity
        // intent it caused, and reset clears earlier toasts, so latestToast sees only the refusal
        // of the second sign-up.
        signup.submit(email, "password1")
        nextStarted()
        ShadowToast.reset()
        signup.submit(email, "password1")
        assertEquals("Sign Up failed: Email is already registered", latestToast())
    }

    @Test
    fun logInStoresTheTokenAndAWrongPasswordToastsTheMessage() {
        signupScreen(R.id.emailSignUpButton).submit(email, "password1")
        nextStarted()
        // With the stored login cleared, the launcher shows the landing screen again instead of
        // going straight to MainActivity.
        prefs().edit().clear().commit()
        val login = signupScreen(R.id.logInBtn)
        assertEquals("Log In", login.text(R.id.signUpBtn))
        assertEquals(View.GONE, login.findViewById<View>(R.id.editTextTextPasswordConfirm).visibility)

        ShadowToast.reset()
        login.submit(email, "wrong-password")
        assertEquals("Log In failed: Wrong email or password", latestToast())
        assertFalse(prefs().contains("token"))

        login.submit(email, "password1")
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("Hi, I'm Dolores!", latestToast())
        assertEquals("nativeAuth", prefs().getString("authType", ""))
    }

    @Test
    fun eyeToggleShowsAndHidesThePasswordWithTheCursorAtTheEnd() {
        val login = signupScreen(R.id.logInBtn)
        val password = login.findViewById<EditText>(R.id.editTextTextPassword)
        password.setText("secret123")
        val eye = login.findViewById<ToggleButton>(R.id.passwordVisibilityBtn)
        eye.performClick()
        assertFalse(password.transformationMethod is PasswordTransformationMethod)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        // 9 is the length of secret123, so the cursor stays at the end of the text in both modes.
        assertEquals(9, password.selectionEnd)
        assertEquals(R.drawable.ic_outline_visibility_24, shadowOf(eye.background).createdFromResId)
        eye.performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        assertEquals(9, password.selectionEnd)
        assertEquals(R.drawable.ic_outline_visibility_off_24, shadowOf(eye.background).createdFromResId)
    }

    /**
     * Clicks the Google button, checks that the app started Google's sign-in for a result, and
     * answers it. A null result answers with RESULT_CANCELED and no data; an intent answers with
     * RESULT_OK and that data.
     */
    private fun googleSignIn(result: Intent?): LandingActivity {
        val landing = Host.launch() as LandingActivity
        landing.findViewById<View>(R.id.googleSignUpButton).performClick()
        val signIn = shadowOf(landing).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.action)
        // Also takes the sign-in start off the list of started activities, so later reads see only
        // what the app starts after the result.
        shadowOf(landing).nextStartedActivity
        shadowOf(landing).receiveResult(signIn.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        return landing
    }

    @Test
    fun googleSignInIsSentToTheBackendAndOpensMainScreen() {
        googleSignIn(Intent().putExtra("email", email).putExtra("idToken", "google-$email"))
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("googleAuth", prefs().getString("authType", ""))
        // For a Google login the stored token is the Google idToken itself, whereas a native login
        // stores the login API's account value.
        assertEquals("google-$email", prefs().getString("token", ""))
    }

    @Test
    fun cancelledGoogleSignInStaysSilentOnTheLoginScreen() {
        val landing = googleSignIn(null)
        // idle runs pending main-looper work, so a toast or start caused by the cancelled result
        // would already be visible to the checks below.
        Host.idle()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(landing).nextStartedActivity)
        assertTrue(landing.findViewById<View>(R.id.emailSignUpButton).isShown)
    }

    @Test
    fun landingFollowsTheStoredLoginState() {
        // commit writes synchronously, so the following launch already reads the new state.
        prefs().edit().putBoolean("isLoggedIn", true).putString("authType", "nativeAuth").putString("token", "t").commit()
        Host.launch()
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)

        // An unrecognised authType keeps the user on the landing screen even though isLoggedIn is
        // still true.
        prefs().edit().putString("authType", "other").commit()
        assertTrue(Host.launch().findViewById<View>(R.id.emailSignUpButton).isShown)

        GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("email", email).putExtra("idToken", "google-$email"))
        prefs().edit().putString("authType", "googleAuth").putString("token", "old").commit()
        Host.launch()
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        // The stale value old was replaced, so each start sends the cached Google account to the
        // backend again and stores its token.
        assertEquals("google-$email", prefs().getString("token", ""))

        // The backend refuses the cached account: the login screen shows.
        GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("email", email).putExtra("idToken", ""))
        // Here the cached account carries an empty idToken, which the backend refuses.
        val refused = Host.launch()
        // The safe call counts a button that is not present yet as not shown, since the login
        // screen appears only after the backend answers.
        Host.waitFor { refused.findViewById<View>(R.id.emailSignUpButton)?.isShown == true }
    }

    /** Logs out from the settings tab, after the device was turned there. */
    private fun logOut(): Intent {
        // setup runs create, start and resume; idle then lets the tab switch finish before
        // recreate rebuilds the activity as a configuration change would.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.get().findViewById<View>(R.id.navigation_notifications).performClick()
        Host.idle()
        val main = screen.recreate().get()
        Host.idle()
        // single throws unless the rebuilt activity holds exactly one settings fragment.
        val settings = main.supportFragmentManager.fragments.filterIsInstance<SettingsPreferenceFragment>().single()
        settings.findPreference<Preference>("logout")!!.performClick()
        return nextStarted()
    }

    @Test
    fun logOutClearsANativeLoginAndSignsOutOfGoogle() {
        prefs().edit().putBoolean("isLoggedIn", true).putString("authType", "nativeAuth").putString("token", "t").commit()
        assertEquals(LandingActivity::class.java.name, logOut().component!!.className)
        assertFalse(prefs().contains("token"))

        // A cached Google account is created first, so the second log-out can be shown to remove
        // it.
        GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("email", email).putExtra("idToken", "g"))
        prefs().edit().putBoolean("isLoggedIn", true).putString("authType", "googleAuth").putString("token", "g").commit()
        assertEquals(LandingActivity::class.java.name, logOut().component!!.className)
        assertNull(GoogleSignIn.getLastSignedInAccount(RuntimeEnvironment.getApplication()))
    }
}
