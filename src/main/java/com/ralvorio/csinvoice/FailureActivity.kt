/*
 * Shown when a scan gives no usable invoice data. Both ways out lead back to MainActivity and
 * close this screen: the scan-again button asks MainActivity to reopen the scanner at once, while
 * the action bar's home item returns without scanning.
 */
package com.ralvorio.csinvoice

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class FailureActivity : AppCompatActivity() {

    private lateinit var buttonScanAgain: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_failure)

        buttonScanAgain = findViewById(R.id.scan_again)
        buttonScanAgain.setOnClickListener {
            startMainActivity(true)
        }

        val textViewCsLink = findViewById<TextView>(R.id.cs_link)
        // Makes links inside the support text respond to taps instead of showing as plain text.
        textViewCsLink.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home item is handled here; every other item falls to the superclass.
        return if (item.itemId == android.R.id.home) {
            startMainActivity(false)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Starts a fresh MainActivity in place of the one beneath and finishes this screen. When scan
     * is true, MainActivity opens the scanner at once.
     */
    private fun startMainActivity(scan: Boolean) {
        Intent(this, MainActivity::class.java).apply {
            putExtra(MainActivity.AUTO_SCAN_EXTRA, scan)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }.also { startActivity(it) }
        finish()
    }
}
