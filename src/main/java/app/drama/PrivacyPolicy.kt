package app.drama

import android.content.Context

/** The privacy consent that the Dart UI stores in its shared preferences. */
object PrivacyPolicy {
    fun isAccepted(context: Context): Boolean =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getBoolean("flutter.privacy_consent_agreed", false)
}
