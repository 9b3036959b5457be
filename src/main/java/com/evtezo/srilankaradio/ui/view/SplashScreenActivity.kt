/*
 * Serves as the launch screen: it opens MainActivity at once and finishes itself, so pressing Back
 * from MainActivity does not return here.
 */
package com.evtezo.srilankaradio.ui.view

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class SplashScreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Start MainActivity
        startActivity(Intent(this, MainActivity::class.java))
        // close this activity
        finish()
    }
}
