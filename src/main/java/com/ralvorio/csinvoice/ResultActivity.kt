/*
 * Shows the five fields of the ScanResult that MainActivity passes under SCAN_RESULT_EXTRA,
 * right-aligned when the device language is Arabic. Scan again and the action bar's up arrow both
 * start a fresh MainActivity and close this screen. Only scan again asks it to scan at once.
 */
package com.ralvorio.csinvoice

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class ResultActivity : AppCompatActivity() {

    private lateinit var buttonScanAgain: Button
    private lateinit var textViewName: TextView
    private lateinit var textViewTRN: TextView
    private lateinit var textViewDate: TextView
    private lateinit var textViewTotal: TextView
    private lateinit var textViewVatTotal: TextView
    private lateinit var textViewCsLink: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        // Shows the up arrow whose home item onOptionsItemSelected handles.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        textViewName = findViewById(R.id.saller_name)
        textViewTRN = findViewById(R.id.saller_trn)
        textViewDate = findViewById(R.id.invoice_date)
        textViewTotal = findViewById(R.id.invoice_total)
        textViewVatTotal = findViewById(R.id.vat_total)

        // Compares only the language code, so Arabic in any region matches.
        val isArabic = Locale.getDefault().language == "ar"
        if (isArabic) {
            textViewName.gravity = Gravity.RIGHT
            textViewTRN.gravity = Gravity.RIGHT
            textViewDate.gravity = Gravity.RIGHT
            textViewTotal.gravity = Gravity.RIGHT
            textViewVatTotal.gravity = Gravity.RIGHT
        }

        textViewCsLink = findViewById<TextView>(R.id.cs_link)
        textViewCsLink.movementMethod = LinkMovementMethod.getInstance()

        buttonScanAgain = findViewById<Button>(R.id.scan_again)
        buttonScanAgain.setOnClickListener {
            startMainActivity(true)
        }

        // Get the scan result
        with(intent.getSerializableExtra(MainActivity.SCAN_RESULT_EXTRA) as ScanResult) {
            textViewName.text = sellerName
            textViewTRN.text = sellerTRN
            textViewDate.text = invoiceDate
            textViewTotal.text = invoiceTotal
            textViewVatTotal.text = vatTotal
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home item is handled; it returns to MainActivity without scanning.
        return if (item.itemId == android.R.id.home) {
            startMainActivity(false)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun startMainActivity(scan: Boolean) {
        // No clear-top flag is set because MainActivity finished itself before this screen opened,
        // so no instance of it waits underneath.
        Intent(this, MainActivity::class.java).apply {
            putExtra(MainActivity.AUTO_SCAN_EXTRA, scan)
        }.also { startActivity(it) }
        finish()
    }
}
