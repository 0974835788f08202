/*
 * Shows a full-screen splash image for about 1.2 seconds after onCreate, then opens MainActivity
 * with the launching intent's extras and finishes without a transition.
 */
package com.torlera.tianjuman

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewTreeObserver
import android.widget.ImageView

class SplashActivity : Activity() {

    private var startTime: Long = 0
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { navigateToMain() }

    private fun navigateToMain() {
        // A finishing splash does not launch MainActivity a second time.
        if (isFinishing) return
        val intent = Intent(this, MainActivity::class.java)
        this.intent?.extras?.let { intent.putExtras(it) }
        startActivity(intent)
        overridePendingTransition(0, 0)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startTime = SystemClock.elapsedRealtime()
        val imageView = ImageView(this).apply {
            setImageResource(R.drawable.splash_image)
            scaleType = ImageView.ScaleType.FIT_XY
        }
        setContentView(imageView)
        imageView.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                // The delay is measured at first draw: if the frame arrives 300 ms after onCreate,
                // navigation is posted 900 ms later; after 1200 ms it runs immediately.
                override fun onPreDraw(): Boolean {
                    imageView.viewTreeObserver.removeOnPreDrawListener(this)
                    val elapsed = SystemClock.elapsedRealtime() - startTime
                    val remaining = (1200L - elapsed)
                        .coerceAtLeast(0)
                    handler.postDelayed(hideRunnable, remaining)
                    return true
                }
            },
        )
    }

    override fun onDestroy() {
        // Removing the pending runnable keeps a destroyed splash from opening MainActivity.
        handler.removeCallbacks(hideRunnable)
        super.onDestroy()
    }
}
