/*
 * Builds the settings list from root_preferences and wires its logout entry to sign the user out
 * and open LandingActivity. The preferences are resolved lazily, on the first logout click, from
 * the constructor argument or from the app's preference file. A Google sign-in client is built in
 * each onCreatePreferences call and is used only on the googleAuth path.
 */
package com.elmetro.dolores.HomeActivity.settings

import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.elmetro.dolores.R
import com.elmetro.dolores.SplashScreen.LandingActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * The logout entry chooses how to sign out from the authType value stored in the given
 * preferences. Android recreates a restored fragment with none given, and it then reads the
 * app's preference file itself.
 */
class SettingsPreferenceFragment(prefs: SharedPreferences? = null) : PreferenceFragmentCompat() {

    /**
     * It is lazy so requireContext is not called before the fragment is attached; the first read
     * happens inside the click listener.
     */
    private val sharedPrefs by lazy { prefs ?: requireContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE) }

    /**
     * It is set in onCreatePreferences, so it must not be read before that has run.
     */
    lateinit var mGoogleSignInClient: GoogleSignInClient

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        mGoogleSignInClient = GoogleSignIn.getClient(requireContext(), gso)


        // If root_preferences has no preference keyed logout, findPreference returns null and no
        // listener is attached.
        val preference = findPreference<Preference>("logout")
        preference?.onPreferenceClickListener = object: Preference.OnPreferenceClickListener{
            override fun onPreferenceClick(preference: Preference?): Boolean {
                // An authType that is missing, empty or any other value matches no branch, so the
                // click does nothing but still counts as handled.
                when(sharedPrefs.getString("authType", "")){
                    "googleAuth" -> {
                        mGoogleSignInClient.signOut()
                                .addOnCompleteListener(requireActivity(), object: OnCompleteListener<Void>{
                                    override fun onComplete(task: Task<Void>) {
                                        // On failure the user stays signed in and stays on this
                                        // screen.
                                        if (!task.isSuccessful) {
                                            Toast.makeText(context, "Logout failed !", Toast.LENGTH_SHORT).show()
                                            return
                                        }
                                        Toast.makeText(context, "Logout successful !", Toast.LENGTH_SHORT).show()
                                        startActivity(Intent(activity, LandingActivity::class.java))
                                    }

                                })

                    }
                    "nativeAuth" -> {
                        // Native logout wipes every key in the preference file, not only authType,
                        // including the token that PlaylistActivity reads.
                        sharedPrefs.edit().clear().apply()
                        Toast.makeText(context, "Logout successful !", Toast.LENGTH_SHORT).show()
                        startActivity(Intent(activity, LandingActivity::class.java))

                    }
                }
                // Returning true marks the click as handled.
                return true;
            }

        }

    }
}
