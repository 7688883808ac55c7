/*
 * Runs the QR scan, turns its content into a ScanResult, and routes to ResultActivity or
 * FailureActivity. The permission and scanner launchers are registered as fields while the
 * activity is built. onCreate asks for any missing camera permission before wiring the scan
 * button. parseQR Base64-decodes the scanned text and reads it as tag-length-value entries. No
 * contents, a null return or any exception ends on the failure screen.
 */
package com.ralvorio.csinvoice

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Base64
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

class MainActivity : AppCompatActivity() {

    private lateinit var buttonScan: Button
    private val scanOptions = initScanOptions()
    private val launcher = scanLauncher()
    /**
     * Registered at construction, as result launchers must be before the activity starts. If the
     * camera is still refused after the request, the activity closes on Lollipop and later.
     */
    private val requestPermissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getUngrantedPermissions().isNotEmpty()) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val ungrantedPermissions = getUngrantedPermissions()
        if (ungrantedPermissions.isNotEmpty()) {
            requestPermissionsLauncher.launch(ungrantedPermissions)
        }

        buttonScan = findViewById<Button>(R.id.scan).apply {
            setOnClickListener { launchScanner() }
        }

        val textViewCsLink = findViewById<TextView>(R.id.cs_link)
        textViewCsLink.movementMethod = LinkMovementMethod.getInstance()

        // Checked only on a fresh start, so a recreated activity, such as after rotation, does not
        // open the scanner a second time. A missing extra counts as false.
        if (savedInstanceState == null && intent.hasExtra(AUTO_SCAN_EXTRA) && intent.getBooleanExtra(AUTO_SCAN_EXTRA, false)) {
            launchScanner()
        }
    }

    private fun initScanOptions() = ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt("")

    private fun launchScanner() {
        launcher.launch(scanOptions)
    }

    private fun scanLauncher(): ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) {
            // No contents means the scan produced nothing, so the failure screen opens while
            // MainActivity stays beneath it.
            if (it.contents == null) {
                startFailureActivity()
            } else {
                // Bad Base64 or an entry running past the end of the bytes throws inside parseQR,
                // and the catch below sends that to the failure screen too.
                try {
                    val result = parseQR(it.contents)
                    if (result != null) {
                        // Indices 0 to 4 follow tags 1 to 5, since the map keeps its insertion
                        // order.
                        startResultActivity(
                            ScanResult(
                                result[0],
                                result[1],
                                result[2],
                                result[3],
                                result[4]
                            )
                        )
                    } else {
                        startFailureActivity()
                    }
                } catch (e: Exception) {
                    startFailureActivity()
                }
            }
        }

    // Reads up to five tag-length-value entries from the Base64 content; tags 1 to 5 fill the result fields
    private fun parseQR(content: String): Array<String>? {
        val bytes = Base64.decode(content, Base64.DEFAULT)
        val size = bytes.size

        // An empty payload gives null rather than five empty fields.
        if (size == 0) {
            return null
        }

        // Every tag starts as an empty string, so a tag absent from the data still yields a field;
        // a repeated tag keeps its last value.
        val fieldsMap = mutableMapOf<Int, String>(1 to "", 2 to "", 3 to "", 4 to "", 5 to "")
        var currentIndex = 0
        // At most five entries are read, known or unknown, so a sixth entry is ignored even when
        // bytes remain.
        for (i in 0..4) {
            when (bytes[currentIndex].toInt()) {
                1 -> {
                    // Masking with 0xFF reads the length as 0 to 255. Example: bytes 01 03 x y z
                    // give tag 1, length 3, data at indices 2..4 and the next entry at index 5.
                    val length = bytes[currentIndex + 1].toInt() and 0xFF
                    val data = bytes.subArray((currentIndex + 2)..(currentIndex + 1 + length))
                    fieldsMap[1] = String(data)
                    currentIndex += 2 + length
                }
                2 -> {
                    val length = bytes[currentIndex + 1].toInt() and 0xFF
                    val data = bytes.subArray((currentIndex + 2)..(currentIndex + 1 + length))
                    fieldsMap[2] = String(data)
                    currentIndex += 2 + length
                }
                3 -> {
                    val length = bytes[currentIndex + 1].toInt() and 0xFF
                    val data = bytes.subArray((currentIndex + 2)..(currentIndex + 1 + length))
                    fieldsMap[3] = String(data)
                    currentIndex += 2 + length
                }
                4 -> {
                    val length = bytes[currentIndex + 1].toInt() and 0xFF
                    val data = bytes.subArray((currentIndex + 2)..(currentIndex + 1 + length))
                    fieldsMap[4] = String(data)
                    currentIndex += 2 + length
                }
                5 -> {
                    val length = bytes[currentIndex + 1].toInt() and 0xFF
                    val data = bytes.subArray((currentIndex + 2)..(currentIndex + 1 + length))
                    fieldsMap[5] = String(data)
                    currentIndex += 2 + length
                }
                else -> {
                    // Skips the value of an unknown tag.
                    currentIndex += 2 + (bytes[currentIndex + 1].toInt() and 0xFF)
                }
            }

            // Stops once the index reaches or passes the end, so a payload with fewer than five
            // entries ends without reading further.
            if (currentIndex >= size) {
                break
            }
        }

        return fieldsMap.values.toTypedArray()
    }

    /**
     * Copies the inclusive range into a new array. An empty range such as 2..1 gives size 0 and an
     * empty array, which parseQR turns into an empty string.
     */
    private fun ByteArray.subArray(range: IntRange): ByteArray {
        val newSize = range.last - range.first + 1
        val newByteArray = ByteArray(newSize)
        for (i in range) {
            val newIndex = i - range.first
            newByteArray[newIndex] = this[i]
        }
        return newByteArray
    }

    private fun startResultActivity(result: ScanResult) {
        Intent(this, ResultActivity::class.java).apply {
            putExtra(SCAN_RESULT_EXTRA, result)
        }.also { startActivity(it) }
        // MainActivity closes once a result is shown, so ResultActivity must start a new one to
        // return.
        finish()
    }

    private fun startFailureActivity() {
        Intent(this, FailureActivity::class.java).also { startActivity(it) }
    }

    private val permissions = arrayOf(
        Manifest.permission.CAMERA
    )

    companion object {
        const val SCAN_RESULT_EXTRA = "SCAN_RESULT"
        const val AUTO_SCAN_EXTRA = "AUTO_SCAN"
    }

    private fun getUngrantedPermissions(): Array<String> = permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
}
