/*
 * Robolectric tests drive MainActivity end to end: each test starts the activity, takes the
 * WebAppBridge registered as "Android" from the shadow WebView and calls it as the page would.
 * Before each test a shadow adapter holds one bonded device named Printer-58, which tests pick
 * from the latest AlertDialog. Connecting and printing finish asynchronously, so tests poll with
 * waitUntil, which idles the main looper. Results are read from the page callback, toasts, started
 * intents and the raw bytes left in the socket's output sink.
 */
package com.tordevio.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var adapter: BluetoothAdapter
    private lateinit var device: BluetoothDevice
    private lateinit var socket: BluetoothSocket

    /**
     * Runs before every test so each starts with exactly one bonded printer; a test can replace
     * the bonded set afterwards.
     */
    @Before
    fun pairPrinter() {
        adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Printer-58")
        shadowOf(adapter).setBondedDevices(setOf(device))
        // written() reads from this socket's sink, so byte assertions depend on the printer code
        // writing through the socket created here for this device and UUID.
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    }

    /**
     * With grant false the permission stays ungranted, so the menu path has to request it; setup()
     * takes the activity through onCreate, which loads the page.
     */
    private fun start(grant: Boolean = true): MainActivity {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * onCreate passes the WebView itself to setContentView, so it is the first child of the
     * content frame.
     */
    private fun webView(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private fun bridge(activity: MainActivity) = shadowOf(webView(activity)).getJavascriptInterface("Android") as WebAppBridge

    /**
     * The single item is checked by title and then selected; onOptionsItemSelected ignores which
     * item it gets.
     */
    private fun clickMenu(activity: MainActivity) {
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        assertEquals("Hubungkan Printer", menu.getItem(0).title)
        activity.onOptionsItemSelected(menu.getItem(0))
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Asserts the bonded printer is the first picker entry and clicks it as a user would.
     */
    private fun pickPrinter() {
        val list = latestDialog().listView
        assertEquals("Printer-58", list.adapter.getItem(0))
        list.performItemClick(null, 0, 0L)
    }

    /**
     * Yields a bridge that is already connected: it opens the picker through the page API, picks
     * the printer and waits for the connection flag.
     */
    private fun connectedBridge(activity: MainActivity) = bridge(activity).also { page ->
        page.connectBluetooth()
        pickPrinter()
        waitUntil { page.isBluetoothConnected() }
    }

    /**
     * Polls up to 300 times with 20 ms sleeps, about six seconds, idling the main looper first so
     * callbacks posted from background work run before the check.
     */
    private fun waitUntil(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * A print counts as done when the last JavaScript the WebView evaluated calls
     * bcOnNativePrintDone with the expected result.
     */
    private fun printDone(activity: MainActivity, ok: Boolean): () -> Boolean = {
        shadowOf(webView(activity)).lastEvaluatedJavascript?.contains("bcOnNativePrintDone($ok)") == true
    }

    /**
     * ISO-8859-1 maps each byte to one char, so control bytes compare one to one with expected
     * strings; reading drains the sink, so a later call sees only new bytes.
     */
    private fun written(): String {
        val sink = shadowOf(socket).outputStreamSink
        return String(sink.readNBytes(sink.available()), Charsets.ISO_8859_1)
    }

    @Test
    fun startsWebAppWithBridgeAndMenu() {
        val activity = start()
        assertEquals(activity.getString(R.string.web_url), shadowOf(webView(activity)).lastLoadedUrl)
        assertTrue(webView(activity).settings.javaScriptEnabled)
        assertTrue(bridge(activity).isAndroidApp())
        clickMenu(activity)
        pickPrinter()
    }

    @Test
    fun menuRequestsBluetoothPermissionThenOpensPicker() {
        val activity = start(grant = false)
        clickMenu(activity)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(ThermalPrinterManager.REQ_BT, request.requestCode)
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        pickPrinter()
    }

    @Test
    fun openWhatsAppNormalisesNumberAndEncodesMessage() {
        val activity = start()
        // Dashes and spaces go and the leading 0 becomes 62, giving 62812345678; the text is
        // percent-encoded, e.g. # as %23 and the newline as %0A.
        bridge(activity).openWhatsApp("0812-3456 78", "Nota #12\nTotal: 5.000")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://wa.me/62812345678?text=Nota%20%2312%0ATotal%3A%205.000", intent.dataString)
    }

    @Test
    fun notaKeptUntilPrinterPickedThenPrintedOnce() {
        val activity = start()
        val page = bridge(activity)
        assertFalse(page.isBluetoothConnected())
        val nota = listOf(
            "::TITLE::TOKO",
            "::ROW::Teh|5.000",
            "::ROW::Nasi goreng spesial pakai telur|25.000",
            "Terima kasih atas kunjungan Anda di toko kami",
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789",
            "::CATATAN::Tanpa gula",
            "Teh 2\u00D73 \uD83D\uDE00",
        ).joinToString("\n")
        // Printing while unconnected opens the picker and keeps the nota; after the pick it must
        // be written exactly once.
        page.printNotaText(nota, null)
        pickPrinter()
        waitUntil(printDone(activity, true))
        assertTrue(page.isBluetoothConnected())
        assertEquals("Printer-58", page.getConnectedPrinterName())
        assertEquals("Nota tercetak", ShadowToast.getTextOfLatestToast())

        val left = "\u001Ba\u0000"; val center = "\u001Ba\u0001"; val normal = "\u001D!\u0000"
        // Each line holds 32 chars: a ROW pads name and price to 32 (3 + 24 + 5), a name too long
        // for that stands alone and its price is right-aligned below (26 + 6), and text wraps at
        // 32, at a space when one falls there, else mid-word. The emoji is dropped and the
        // multiplication sign becomes x.
        val expected = "\u001B@" + "\u001Bt\u0000" + "\u001B3\u0018" +
            center + "\u001D!\u0011" + "\u001BE\u0001" + "TOKO\n" + "\u001BE\u0000" + normal + left +
            left + normal + "Teh" + " ".repeat(24) + "5.000\n" +
            left + normal + "Nasi goreng spesial pakai telur\n" + " ".repeat(26) + "25.000\n" +
            left + normal + "Terima kasih atas kunjungan Anda\n" + "di toko kami\n" +
            left + normal + "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345\n" + "6789\n" +
            left + normal + "\u001B\u000F" + "Tanpa gula\n" + "\u0012" +
            left + normal + "Teh 2x3\n" +
            "\u001B2" + "\n" + "\u001DVB\u0000"
        assertEquals(expected, written())
    }

    @Test
    fun logoIsSentAsRasterImage() {
        val activity = start()
        val page = connectedBridge(activity)
        val logo = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888)
        logo.eraseColor(Color.WHITE)
        logo.setPixel(0, 0, Color.BLACK)
        logo.setPixel(15, 1, Color.BLACK)
        val file = File.createTempFile("logo", ".png")
        file.outputStream().use { logo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        page.printNotaText("Halo", file.toURI().toString())
        waitUntil(printDone(activity, true))
        // 16 px wide packs into 2 bytes per row over 2 rows; black (0,0) sets the top bit of the
        // first byte and black (15,1) the low bit of the last.
        val raster = "\u001Ba\u0001" + "\u001Dv0\u0000" + "\u0002\u0000\u0002\u0000" + "\u0080\u0000\u0000\u0001" + "\u001Ba\u0000\n"
        assertTrue(written().contains(raster))
    }

    @Test
    fun reconnectWaitsForNotaBeingPrinted() {
        val activity = start()
        val page = connectedBridge(activity)
        // Opens the picker again while connected, so the pick below reconnects while a nota is
        // printing.
        clickMenu(activity)
        // 160 lines of 10 bytes is 1600 bytes, more than the socket pipe holds.
        page.printNotaText("Teh manis\n".repeat(160), null)
        // The socket's 1024-byte pipe is full, so the print waits mid-nota until it is read.
        waitUntil { shadowOf(socket).outputStreamSink.available() == 1024 }
        pickPrinter()
        // Each poll drains the sink so the blocked write can go on; the reconnect must not cut the
        // nota short, which still has to end with true.
        waitUntil { written(); printDone(activity, true)() }
    }

    @Test
    fun noPairedPrinterOffersBluetoothSettings() {
        // Overrides the setup so the picker has nothing to list.
        shadowOf(adapter).setBondedDevices(emptySet())
        val activity = start()
        bridge(activity).connectBluetooth()
        val positive = latestDialog().getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Buka Bluetooth", positive.text)
        positive.performClick()
        // The button's action runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun failedConnectShowsToastAndStaysUnconnected() {
        shadowOf(socket).setConnectException(IOException("tidak ada respons"))
        socket.close() // the shadow socket throws that exception only once closed
        val activity = start()
        bridge(activity).connectBluetooth()
        pickPrinter()
        // The connect attempt finishes asynchronously, so this polls until its toast appears.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Gagal hubung printer: tidak ada respons", ShadowToast.getTextOfLatestToast())
        assertFalse(bridge(activity).isBluetoothConnected())
    }

    @Test
    fun failedWriteReportsFalseAndDisconnects() {
        val activity = start()
        val page = connectedBridge(activity)
        // Closing the sink makes the next write to the socket fail.
        shadowOf(socket).outputStreamSink.close()
        page.printNotaText("Halo", null)
        // The failure must reach the page as false and drop the connection.
        waitUntil(printDone(activity, false))
        assertFalse(page.isBluetoothConnected())
    }
}
