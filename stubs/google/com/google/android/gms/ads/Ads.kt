// Stand-in for Google's Mobile Ads SDK, which needs Google Play services on a device. Nothing is
// ever served: a banner's load reports a failure to its listener, and an interstitial never loads.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

object MobileAds {
    fun initialize(context: Context, onComplete: () -> Unit) = onComplete()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String, val domain: String, val cause: LoadAdError? = null)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

/** Like the real SDK, the answer comes later on the main thread, to the listener set by then. */
private fun reportNoFill(listener: () -> AdListener?) = Handler(Looper.getMainLooper()).post {
    listener()?.onAdFailedToLoad(LoadAdError(3, "No ad to show.", "com.google.android.gms.ads"))
}

class AdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        reportNoFill { adListener }
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    val isLoading = false
    val isLoaded = false

    fun loadAd(request: AdRequest) {
        reportNoFill { adListener }
    }

    /** Never loaded, so there is nothing to show. */
    fun show() {}
}
