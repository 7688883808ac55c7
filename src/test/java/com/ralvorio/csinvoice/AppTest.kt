/*
 * Drives the invoice QR app under Robolectric from launch through its result and failure screens.
 * start builds the launcher activity, optionally granting the camera permission. scan taps Scan,
 * checks the request sent to the capture screen and feeds back a fake answer, which tlv builds as
 * a Base64 tag-length-value payload. The tests then read the ScanResult on the next started
 * intent, or open ResultActivity and FailureActivity directly, to check parsing, alignment, the
 * way back to MainActivity and the support link.
 */
package com.ralvorio.csinvoice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The five values in tag order 1 to 5, matched index by index with fieldIds.
     */
    private val fields = listOf("Shop", "300000000000003", "2026-12-17T10:00:00Z", "115.00", "15.00")
    private val fieldIds = listOf(R.id.saller_name, R.id.saller_trn, R.id.invoice_date, R.id.invoice_total, R.id.vat_total)

    /** Starts the app as the launcher does; AUTO_SCAN is added when given. */
    private fun start(grant: Boolean = true, autoScan: Boolean? = null): MainActivity {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        autoScan?.let { intent.putExtra(MainActivity.AUTO_SCAN_EXTRA, it) }
        // The launcher component is resolved by name and then cast to MainActivity, so the cast
        // fails if the launcher entry points anywhere else.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() runs create, start and resume, which is when MainActivity asks for the camera or
        // starts an automatic scan.
        return Robolectric.buildActivity(activityClass, intent).setup().get() as MainActivity
    }

    /** Taps Scan, answers as the capture screen would, and returns the screen MainActivity opens. */
    private fun scan(main: MainActivity, text: String?): Intent {
        main.findViewById<TextView>(R.id.scan).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, request.component!!.className)
        assertEquals("QR_CODE", request.getStringExtra("SCAN_FORMATS"))
        assertEquals("", request.getStringExtra("PROMPT_MESSAGE"))
        val answer = text?.let { Intent().putExtra("SCAN_RESULT", it) }
        // A null text stands for a cancelled scan: RESULT_CANCELED with no data intent.
        shadowOf(main).receiveResult(request, if (text == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, answer)
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Each entry becomes a tag byte, one length byte and the UTF-8 value bytes. A length above 127
     * is written as its low byte, so 176 becomes 0xB0, which reads as -80 if the parser treats the
     * byte as signed.
     */
    private fun tlv(vararg entries: Pair<Int, String>): String = Base64.getEncoder().encodeToString(
        entries.flatMap { (tag, value) -> value.toByteArray().let { listOf(tag.toByte(), it.size.toByte()) + it.toList() } }.toByteArray()
    )

    private fun <T : AppCompatActivity> open(activityClass: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(activityClass, intent.setClass(app, activityClass)).setup().get()

    /**
     * Opens the result screen directly with a fixed ScanResult, skipping the scan flow.
     */
    private fun result() = open(ResultActivity::class.java, Intent().putExtra(MainActivity.SCAN_RESULT_EXTRA, ScanResult("N", "T", "D", "I", "V")))

    @Test
    fun launcherOpensMainActivityAndAsksForTheCamera() {
        val refused = start(grant = false)
        val request = shadowOf(refused).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(refused.isFinishing)

        val granted = start()
        assertTrue(granted.findViewById<TextView>(R.id.scan).isShown)
        assertFalse(granted.isFinishing)
    }

    @Test
    fun scanOpensResultWithTheFiveValues() {
        val main = start()
        val opened = scan(main, tlv(*fields.mapIndexed { i, value -> i + 1 to value }.toTypedArray()))
        // MainActivity finishes only on success; the failure test expects it to stay open.
        assertTrue(main.isFinishing)
        val screen = open(ResultActivity::class.java, opened)
        assertEquals(fields, fieldIds.map { screen.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun parserTakesTagsInAnyOrderSkipsUnknownOnesAndReadsFiveEntries() {
        // Tag 9 is unknown and only skipped; absent tags 2, 4 and 5 come back as empty strings.
        val mixed = scan(start(), tlv(3 to "D", 1 to "N", 9 to "X"))
        assertEquals(ScanResult("N", "", "D", "", ""), mixed.getSerializableExtra(MainActivity.SCAN_RESULT_EXTRA))
        // The unknown tag 9 still counts toward the five entries read, so the sixth entry (4,
        // "late") is never reached and the total stays empty.
        val six = scan(start(), tlv(1 to "N", 2 to "T", 3 to "D", 9 to "X", 5 to "V", 4 to "late"))
        assertEquals(ScanResult("N", "T", "D", "", "V"), six.getSerializableExtra(MainActivity.SCAN_RESULT_EXTRA))
        val long = "متجر الرياض ".repeat(8) // 176 bytes, over 127
        // The long unknown entry must be skipped by its full unsigned length for tag 1 to be found
        // right after it.
        assertEquals(ScanResult(long, "", "", "", ""), scan(start(), tlv(9 to long, 1 to long)).getSerializableExtra(MainActivity.SCAN_RESULT_EXTRA))
    }

    @Test
    fun cancelledEmptyOrUnreadableScanOpensFailure() {
        // Covers a cancelled scan, an empty string, and text that is not valid Base64.
        for (text in listOf(null, "", "not base64!")) {
            val main = start()
            assertEquals(FailureActivity::class.java.name, scan(main, text).component!!.className)
            assertFalse(main.isFinishing)
        }
    }

    /** Scan again reopens MainActivity scanning at once, Up without scanning; each finishes the screen. */
    private fun assertLeadsBackToMain(screen: () -> AppCompatActivity) {
        val scanAgain = screen()
        scanAgain.findViewById<TextView>(R.id.scan_again).performClick()
        assertReopensMain(scanAgain, autoScan = true)
        val up = screen()
        // Kotlin's infix and binds tighter than !=, so the mask is applied before the comparison
        // with zero.
        assertTrue(up.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        shadowOf(up).clickMenuItem(android.R.id.home)
        assertReopensMain(up, autoScan = false)
    }

    private fun assertReopensMain(activity: Activity, autoScan: Boolean) {
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The default is the opposite of the expected value, so a missing extra fails the check
        // instead of passing by default.
        assertEquals(autoScan, next.getBooleanExtra(MainActivity.AUTO_SCAN_EXTRA, !autoScan))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resultScreenAlignsArabicRightAndLeadsBack() {
        val default = Locale.getDefault()
        // The default locale is changed process-wide, so the finally block restores it for later
        // tests.
        Locale.setDefault(Locale("ar"))
        try {
            val screen = result()
            for (id in fieldIds) {
                // Gravity also carries vertical bits, so only the horizontal part is compared.
                assertEquals(Gravity.RIGHT, screen.findViewById<TextView>(id).gravity and Gravity.HORIZONTAL_GRAVITY_MASK)
            }
        } finally {
            Locale.setDefault(default)
        }
        assertLeadsBackToMain { result() }
    }

    @Test
    fun failureScreenLeadsBack() {
        assertLeadsBackToMain { open(FailureActivity::class.java, Intent()) }
    }

    @Test
    fun autoScanOpensTheScannerWithoutATap() {
        assertEquals(CaptureActivity::class.java.name,
            shadowOf(start(autoScan = true)).nextStartedActivityForResult.intent.component!!.className)
        // Without auto scan, nothing starts until Scan is tapped.
        assertNull(shadowOf(start(autoScan = false)).nextStartedActivityForResult)
    }

    @Test
    fun supportLinkIsClickableOnEachScreen() {
        for (screen in listOf(start(), result(), open(FailureActivity::class.java, Intent()))) {
            val link = screen.findViewById<TextView>(R.id.cs_link)
            // The cast requires styled text; the link counts only if it holds at least one URLSpan
            // and LinkMovementMethod is set to make it respond to taps.
            assertTrue((link.text as Spanned).getSpans(0, link.text.length, URLSpan::class.java).isNotEmpty())
            assertTrue(link.movementMethod is LinkMovementMethod)
        }
    }
}
