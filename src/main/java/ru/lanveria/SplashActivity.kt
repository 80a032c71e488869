/*
 * Starts MainActivity straight away and finishes itself. It leaves the back stack, so pressing
 * back in MainActivity never returns here.
 */
package ru.lanveria

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        startActivity(
            Intent(this, MainActivity::class.java)
        )

        finish()
    }
}
