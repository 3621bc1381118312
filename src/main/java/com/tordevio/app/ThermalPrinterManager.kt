/*
 * Connects to a paired Bluetooth thermal printer and prints receipt text on it as ESC/POS bytes.
 * After initialize fetches the adapter, showConnectDialog lets the user pick a bonded device, and
 * connect opens an RFCOMM socket on a background thread, then publishes socket, device and output.
 * printText sanitizes the text and turns it into one byte array with buildEscPos, which parses
 * ::TYPE:: markers, wraps lines and can add a logo raster fetched from a URL. It then writes the
 * bytes in chunks while holding this object's lock, the same lock disconnect takes. Results and
 * toasts are posted back on the UI thread.
 */
package com.tordevio.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Cetak struk ke printer thermal Bluetooth via ESC/POS (32 kolom).
 * Baris berformat ::TIPE::isi diparse sebagai marker formatting.
 */
class ThermalPrinterManager(private val activity: Activity) {

    /**
     * Log tag used for connect, print and logo failures.
     */
    private val tag = "TordeVioPrint"
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord in connect.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Stays null until initialize runs; then hasAdapter is false and the device list is empty.
     */
    private var adapter: BluetoothAdapter? = null
    // Read by the JavaScript, print and connect threads alike, so each write is seen at once.
    @Volatile private var socket: BluetoothSocket? = null
    /**
     * Only connectedName reads it, to show the printer's name.
     */
    @Volatile private var device: BluetoothDevice? = null
    /**
     * Taken from the connected socket; printText treats null as not ready and fails.
     */
    @Volatile private var output: OutputStream? = null

    /**
     * Column count used by wrap, padCols and the LINE rule; CATATAN and NOTE text uses 42 columns
     * instead.
     */
    private val lineWidth = 32

    companion object {
        /**
         * Request code that requestPermissions passes to the system; the permission result comes
         * back to the activity with this code.
         */
        const val REQ_BT = 2001
    }

    fun initialize() {
        // Stays null when the Bluetooth system service or its adapter is missing.
        adapter = activity.getSystemService(BluetoothManager::class.java)?.adapter
    }

    fun hasAdapter(): Boolean = adapter != null

    /**
     * Both a connected socket and a non-null stream are needed; if the socket check throws, the
     * printer counts as not connected.
     */
    fun isConnected(): Boolean = try {
        socket?.isConnected == true && output != null
    } catch (_: Exception) {
        false
    }

    fun connectedName(): String {
        // Returns "" without permission, or when no device is set, so callers always get a string.
        if (!hasConnectPermission()) return ""
        return try {
            device?.name ?: ""
        } catch (_: SecurityException) {
            ""
        }
    }

    fun showConnectDialog(onConnected: (() -> Unit)? = null) {
        // Without permission this only starts the request and returns; the caller must open the
        // dialog again once it is granted.
        if (!hasConnectPermission()) {
            requestPermissions()
            return
        }
        val paired = try {
            adapter?.bondedDevices?.toList() ?: emptyList()
        } catch (_: SecurityException) {
            emptyList()
        }
        if (paired.isEmpty()) {
            AlertDialog.Builder(activity)
                .setTitle("Printer Bluetooth")
                .setMessage("Belum ada perangkat Bluetooth yang dipasangkan (pair). Buka Pengaturan Bluetooth dan pair printer thermal Anda dulu.")
                .setPositiveButton("Buka Bluetooth") { _, _ ->
                    activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }
                .setNegativeButton("Batal", null)
                .show()
            return
        }
        // A device with no name shows its address; the tapped index refers to the same position in
        // paired.
        val names = paired.map { it.name ?: it.address }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle("Pilih Printer Thermal")
            .setItems(names) { _, idx -> connect(paired[idx], onConnected) }
            .setNegativeButton("Batal", null)
            .show()
    }

    fun connect(target: BluetoothDevice, onConnected: (() -> Unit)? = null) {
        // Runs off the UI thread because socket connect blocks; disconnect first waits for any
        // print that holds the lock.
        Thread {
            disconnect()
            var sock: BluetoothSocket? = null
            try {
                // Without permission the thread just ends: no toast and no callback.
                if (!hasConnectPermission()) return@Thread
                sock = try {
                    target.createRfcommSocketToServiceRecord(sppUuid)
                } catch (_: Exception) {
                    // If the standard call throws, this uses reflection to open RFCOMM channel 1
                    // directly.
                    val m = target.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    m.invoke(target, 1) as BluetoothSocket
                }
                // Discovery is stopped before connecting because an active scan slows the RFCOMM
                // connection.
                adapter?.cancelDiscovery()
                sock.connect()
                // The fields are set only after connect succeeds, so isConnected stays false
                // during the attempt.
                socket = sock
                device = target
                output = sock.outputStream
                activity.runOnUiThread {
                    Toast.makeText(activity, "Printer terhubung: ${target.name ?: "Unknown"}", Toast.LENGTH_SHORT).show()
                    onConnected?.invoke()
                }
            } catch (e: Exception) {
                Log.e(tag, "Connect failed", e)
                activity.runOnUiThread {
                    Toast.makeText(activity, "Gagal hubung printer: ${e.message}", Toast.LENGTH_LONG).show()
                }
                // The new socket may not be stored in a field yet, so it is closed here directly;
                // disconnect then clears the fields.
                try { sock?.close() } catch (_: Exception) {}
                disconnect()
            }
        }.start()
    }

    // Synchronized with the print loop, so a new connect waits for a nota being printed.
    @Synchronized
    fun disconnect() {
        try {
            output?.close()
            socket?.close()
        } catch (_: Exception) {
        } finally {
            // The fields are cleared in finally, so they end up null even if a close throws.
            output = null
            socket = null
            device = null
        }
    }

    fun printText(rawText: String, logoUrl: String? = null, onDone: (Boolean) -> Unit) {
        Thread {
            try {
                // Checked before any bytes are built; onDone(false) is also posted on the UI
                // thread.
                if (!isConnected()) {
                    activity.runOnUiThread { onDone(false) }
                    return@Thread
                }
                val text = sanitize(rawText)
                // A blank or all-space logo URL counts as no logo.
                val data = buildEscPos(text, logoUrl?.trim()?.takeIf { it.isNotEmpty() })
                synchronized(this) {
                    val out = output ?: throw IOException("Printer tidak siap")
                    // Example: 1300 bytes go out as 512, 512 and 276, with an 80 ms pause after
                    // each write.
                    val chunk = 512
                    var offset = 0
                    while (offset < data.size) {
                        val len = min(chunk, data.size - offset)
                        out.write(data, offset, len)
                        out.flush()
                        offset += len
                        Thread.sleep(80)
                    }
                }
                // Extra wait after the last chunk before success is reported.
                Thread.sleep(300)
                activity.runOnUiThread { onDone(true) }
            } catch (e: Exception) {
                Log.e(tag, "Print error", e)
                // Any failure during building or writing drops the connection, so the next print
                // needs a new connect.
                disconnect()
                activity.runOnUiThread { onDone(false) }
            }
        }.start()
    }

    /**
     * Marker name and the text that follows the second "::".
     */
    private data class MarkedLine(val type: String, val content: String)

    /** @return null jika baris bukan format marker */
    private fun parseMarkedLine(raw: String): MarkedLine? {
        /**
         * Example: "::ROW::Kopi|15.000" gives type ROW and content "Kopi|15.000"; "::ROW" gives
         * null.
         */
        if (!raw.startsWith("::")) return null
        val end = raw.indexOf("::", 2)
        if (end < 0) return null
        val type = raw.substring(2, end)
        val content = raw.substring(end + 2)
        return MarkedLine(type, content)
    }

    private fun buildEscPos(text: String, logoUrl: String? = null): ByteArray {
        val defaultLineSpacing = byteArrayOf(0x1B, 0x32)
        val alignLeft = byteArrayOf(0x1B, 0x61, 0x00)
        val alignCenter = byteArrayOf(0x1B, 0x61, 0x01)
        val boldOn = byteArrayOf(0x1B, 0x45, 0x01)
        val boldOff = byteArrayOf(0x1B, 0x45, 0x00)
        val doubleOn = byteArrayOf(0x1D, 0x21, 0x11)
        val normalSize = byteArrayOf(0x1D, 0x21, 0x00)
        val compressed = byteArrayOf(0x1B, 0x0F)
        val compressedOff = byteArrayOf(0x12)
        val lf = byteArrayOf(0x0A)
        val cut = byteArrayOf(0x1D, 0x56, 0x42, 0x00)

        // Every emit helper appends to this one list, in the order the commands are to run.
        val out = mutableListOf<Byte>()
        fun add(b: ByteArray) = out.addAll(b.toList())
        fun blank() = add(lf)
        fun printLine(s: String) {
            out.addAll(s.toByteArray(Charsets.UTF_8).toList())
            add(lf)
        }
        fun padCols(left: String, right: String): String {
            // Widths count chars. Example: "Kopi" and "15.000" leave a 22-space gap; if they don't
            // fit, right goes right-aligned on a second line.
            val gap = lineWidth - left.length - right.length
            return if (gap >= 1) left + " ".repeat(gap) + right
            else left + "\n" + " ".repeat(max(0, lineWidth - right.length)) + right
        }
        // Resets alignment and size first, so a line never keeps the large size set by an earlier
        // TITLE.
        fun emitLeft(line: String, bold: Boolean = false, width: Int = lineWidth) {
            add(alignLeft); add(normalSize)
            if (bold) add(boldOn)
            wrap(line, width).forEach { printLine(it) }
            if (bold) add(boldOff)
        }
        // Switches alignment back to left at the end so that the next line starts left-aligned.
        fun emitCenter(line: String, bold: Boolean = false, large: Boolean = false) {
            add(alignCenter)
            if (large) add(doubleOn)
            if (bold) add(boldOn)
            wrap(line).forEach { printLine(it) }
            if (bold) add(boldOff)
            if (large) add(normalSize)
            add(alignLeft)
        }
        fun emitPad(pair: String, bold: Boolean = false) {
            // Splits at the first '|' only; "Total" with no '|' prints as left text padded to full
            // width.
            val parts = pair.split('|', limit = 2)
            val l = parts.getOrElse(0) { "" }
            val r = parts.getOrElse(1) { "" }
            add(alignLeft); add(normalSize)
            if (bold) add(boldOn)
            padCols(l, r).split('\n').forEach { printLine(it) }
            if (bold) add(boldOff)
        }
        fun emitCatatan(line: String) {
            // Wraps at 42 columns while compressed mode is on, then turns compressed mode off.
            add(alignLeft); add(normalSize); add(compressed)
            wrap(line, 42).forEach { printLine(it) }
            add(compressedOff)
        }

        add(byteArrayOf(0x1B, 0x40))
        add(byteArrayOf(0x1B, 0x74, 0x00))
        add(byteArrayOf(0x1B, 0x33, 0x18))

        // Logo raster ESC/POS dari URL
        if (!logoUrl.isNullOrBlank()) {
            // The logo is fetched on the print thread; if it fails the receipt prints without it.
            loadLogoEscPos(logoUrl)?.let {
                add(alignCenter)
                add(it)
                add(alignLeft)
                blank()
            }
        }

        for (raw in text.split('\n')) {
            val marked = parseMarkedLine(raw)
            if (marked == null) {
                // A blank line that has no marker feeds one empty line; other text is trimmed and
                // printed left-aligned.
                if (raw.isBlank()) blank() else emitLeft(raw.trim(), bold = false)
                continue
            }
            // Padded pairs: ROW, TOTAL, GRANDTOTAL; centered: HEADER, CENTER, TITLE (TITLE also
            // large); an unknown type prints only its content, plain and left-aligned.
            when (marked.type) {
                "HEADER" -> emitCenter(marked.content, bold = true, large = false)
                "CENTER" -> emitCenter(marked.content, bold = false, large = false)
                "LINE" -> { add(alignLeft); add(normalSize); printLine("-".repeat(lineWidth)) }
                "BOLD" -> emitLeft(marked.content, bold = true)
                "BLANK" -> blank()
                "TOTAL" -> emitPad(marked.content, bold = true)
                "SECTION" -> emitLeft(marked.content, bold = true)
                "ROW" -> emitPad(marked.content, bold = false)
                "GRANDTOTAL" -> emitPad(marked.content, bold = true)
                "CATATAN" -> emitCatatan(marked.content)
                "NOTE" -> emitCatatan(marked.content)
                "INDENT" -> emitLeft("  " + marked.content, bold = false)
                "TITLE" -> emitCenter(marked.content, bold = true, large = true)
                "ITEM" -> emitLeft(marked.content, bold = true)
                else -> emitLeft(marked.content, bold = false)
            }
        }

        // Line spacing is restored and one line fed before the cut.
        add(defaultLineSpacing)
        blank()
        add(cut)
        return out.toByteArray()
    }

    private fun wrap(s: String, w: Int = lineWidth): List<String> {
        // Example with w=7: "aaa bbb ccc" gives "aaa bbb" and "ccc"; with w=4, "abcdefghij" gives
        // "abcd", "efgh", "ij".
        if (s.length <= w) return listOf(s)
        val result = mutableListOf<String>()
        var current = ""
        for (word in s.split(' ')) {
            val test = if (current.isEmpty()) word else "$current $word"
            if (test.length <= w) current = test
            else {
                if (current.isNotEmpty()) result.add(current)
                if (word.length > w) {
                    var remaining = word
                    while (remaining.length > w) {
                        result.add(remaining.substring(0, w))
                        remaining = remaining.substring(w)
                    }
                    current = remaining
                } else current = word
            }
        }
        if (current.isNotEmpty()) result.add(current)
        // If no word is left, for example when the text is only spaces, one slice w chars long is
        // returned instead.
        return result.ifEmpty { listOf(s.take(w)) }
    }

    /** Muat logo dari URL lalu konversi ke raster GS v 0. */
    private fun loadLogoEscPos(url: String): ByteArray? = try {
        val conn = URL(url).openConnection()
        // Connect and read each time out after 8 seconds; a timeout is caught below and returns
        // null.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        // A stream that BitmapFactory can't decode returns null; the logo is scaled to at most 280
        // dots wide.
        conn.getInputStream().use { stream ->
            val bmp = BitmapFactory.decodeStream(stream) ?: return null
            bitmapToRasterEscPos(bmp, maxWidthPx = 280)
        }
    } catch (e: Exception) {
        Log.e(tag, "Logo load failed: $url", e)
        null
    }

    private fun bitmapToRasterEscPos(src: Bitmap, maxWidthPx: Int): ByteArray {
        // Example: 600x300 at max 280 gives w=280, h=140, 35 bytes per row and 4900 raster bytes.
        var w = minOf(src.width, maxWidthPx).coerceAtLeast(8)
        val h = (src.height.toFloat() / src.width.coerceAtLeast(1) * w).toInt().coerceAtLeast(1)
        // Lebar harus kelipatan 8 untuk ESC/POS raster
        w -= w % 8
        // The height came from the width before rounding, so 100x50 becomes 96x50.
        val scaled = Bitmap.createScaledBitmap(src, w, h, true)
        val bytesPerRow = (w + 7) / 8
        val raster = ByteArray(bytesPerRow * h)
        val threshold = 160
        for (y in 0 until h) {
            for (x in 0 until w) {
                val c = scaled.getPixel(x, y)
                val gray = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3
                // A pixel darker than 160 on average is printed as a dot.
                if (gray < threshold) {
                    val idx = y * bytesPerRow + x / 8
                    // Example: x=10 sets bit 0x20 in the row's second byte; the leftmost pixel is
                    // the high bit.
                    raster[idx] = (raster[idx].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        // createScaledBitmap can return src itself, so only a new copy is recycled.
        if (scaled !== src) scaled.recycle()
        // Width in bytes and height in dots, each sent low byte first.
        val header = byteArrayOf(
            0x1D, 0x76, 0x30, 0x00,
            (bytesPerRow and 0xFF).toByte(),
            ((bytesPerRow shr 8) and 0xFF).toByte(),
            (h and 0xFF).toByte(),
            ((h shr 8) and 0xFF).toByte()
        )
        return header + raster
    }

    /** Normalkan karakter Unicode agar bisa dicetak printer thermal. */
    private fun sanitize(text: String): String {
        // Multiplication sign, middle dot and the dashes map to ASCII before filtering.
        val mapped = text
            .replace('\u00D7', 'x')
            .replace('\u00B7', '-')
            .replace('\u2013', '-')
            .replace('\u2014', '-')
        // Removes code points above U+FFFF, such as emoji, as whole surrogate pairs.
        val cleaned = mapped.replace(Regex("[\\x{10000}-\\x{10FFFF}]"), "")
        val out = StringBuilder()
        // Keeps printable ASCII, newlines and the listed accented letters; every other char is
        // dropped.
        for (ch in cleaned) {
            when {
                ch == '\n' || ch == '\r' -> out.append('\n')
                ch == ':' || ch == '|' -> out.append(ch) // pertahankan karakter marker
                ch.code in 0x20..0x7E -> out.append(ch)
                else -> {
                    // pertahankan huruf alfabet aksen umum
                    if (ch in "àáâãäåæçèéêëìíîïñòóôõöùúûüÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÑÒÓÔÕÖÙÚÛÜ") out.append(ch)
                }
            }
        }
        // Runs of three or more newlines shrink to one blank line, and the ends are trimmed.
        return out.toString().replace(Regex("\n{3,}"), "\n\n").trim()
    }

    /**
     * From Android S the check uses BLUETOOTH_CONNECT; older versions use BLUETOOTH.
     */
    private fun hasConnectPermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.BLUETOOTH
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermissions() {
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        }
        // The request is asynchronous, and nothing here opens the dialog again when it is granted.
        ActivityCompat.requestPermissions(activity, perms, REQ_BT)
    }
}
