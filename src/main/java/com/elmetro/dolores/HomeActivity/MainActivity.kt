/*
 * Sets up the single activity. It hides the action bar and seeds default sound volumes into the
 * private preferences file on first launch. It then starts the mobile ads SDK, loads the banner,
 * and links the bottom navigation bar and the action bar to the navigation host's controller. The
 * three bottom tabs are top-level destinations, so no up arrow shows on them.
 */
package com.elmetro.dolores.HomeActivity

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.elmetro.dolores.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * ### The main activity of the app. It hosts the bottom navigation screens and the banner ad.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var sharedPrefs: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()
        sharedPrefs= getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // The presence of mainVolume marks the defaults as already written, so saved user volumes
        // are never overwritten. Main starts at 100 and the three ambient sounds at 50.
        if(!sharedPrefs.contains("mainVolume")){
            val editor=sharedPrefs.edit()
            editor.putInt("mainVolume",100)
            editor.putInt("rainVolume",50)
            editor.putInt("windVolume",50)
            editor.putInt("fireVolume",50)
            // commit writes synchronously, before onCreate continues.
            editor.commit()
        }

        MobileAds.initialize(this){}
        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mAdView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // A failed ad only logs its domain, cause, code and message joined together, and
                // the rest of the screen still loads.
                Log.e("Ads",adError.domain+adError.cause+adError.code+adError.message)
            }
        }


        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        val appBarConfiguration = AppBarConfiguration.Builder(
                setOf(
                        R.id.navigation_home, R.id.navigation_trending, R.id.navigation_notifications
                )
        )
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener { false }
                .build()
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
    }

    /**
     * After the default back handling, this activity and every activity below it in the task are
     * finished, so pressing back leaves the app.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
        this.finishAffinity()
    }
}
