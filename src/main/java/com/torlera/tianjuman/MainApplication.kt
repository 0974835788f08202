/*
 * Keeps a static handle to the running Application and starts Umeng at process start only when
 * Flutter's stored privacy-consent flag is true.
 */
package com.torlera.tianjuman

import android.app.Application
import app.drama.UmengInitializer

class MainApplication : Application() {

    init {
        // Set during construction, before onCreate runs.
        instance = this
    }

    private val isPrivacyAgreed: Boolean
        get() = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            .getBoolean("flutter.privacy_consent_agreed", false)

    override fun onCreate() {
        super.onCreate()
        // Umeng is initialized only after privacy consent.
        if (isPrivacyAgreed) UmengInitializer.init(this)
    }

    companion object {
        var instance: MainApplication? = null
            private set
    }

}
