/*
 * Checks the first screen a logged-out user sees when the launcher starts the app, with setup and
 * launch going through Host. NATIVE graphics mode makes Robolectric draw real pixels, so the saved
 * PNG under target shows the login screen.
 */
package com.elmetro.dolores

import com.elmetro.dolores.SplashScreen.LandingActivity
import com.google.android.gms.common.SignInButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandingTest {
    @Before
    fun setUp() = Host.start()

    /** Also the README's start command: the app as its launcher starts it, with a screenshot. */
    @Test
    fun startsOnTheLoginScreenWhenLoggedOut() {
        val activity = Host.launch()
        assertTrue(activity is LandingActivity)
        assertEquals("Sign Up", activity.text(R.id.emailSignUpButton))
        // contains allows other text around Log In on that button.
        assertTrue(activity.text(R.id.logInBtn).contains("Log In"))
        assertTrue(activity.findViewById<SignInButton>(R.id.googleSignUpButton).isShown)
        println("Login screen shown: " + Host.screenshot(activity, "landing").absolutePath)
    }
}
