// Stand-in for Google's sign-in button: a plain button that shows a word.
package com.google.android.gms.common

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class SignInButton(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {
    var size: Int = 0

    init {
        text = "Sign in with Google"
    }

    companion object {
        const val SIZE_WIDE = 1
    }
}
