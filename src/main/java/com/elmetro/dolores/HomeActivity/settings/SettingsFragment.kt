/*
 * Hosts the settings screen: each time its view is created it opens the app's private preference
 * file, places a preference fragment built on it into the activity's settings container, and
 * returns its own inflated layout.
 */
package com.elmetro.dolores.HomeActivity.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.elmetro.dolores.R

class SettingsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val sharedPref = requireActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // This runs on every view creation, so each return to this screen replaces whatever
        // fragment R.id.settings held.
        requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.settings, SettingsPreferenceFragment(sharedPref))
                .commit()

        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

}
