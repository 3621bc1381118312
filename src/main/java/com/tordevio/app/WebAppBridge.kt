package com.tordevio.app

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

/**
 * Jembatan JavaScript; web memanggil metode ini lewat @JavascriptInterface.
 */
class WebAppBridge(
    private val activity: MainActivity,
    private val webView: WebView,
    private val printer: ThermalPrinterManager,
) {

    private val tag = "TordeVioBridge"

    /** Cetak nota yang tertunda — dipakai ulang setelah user pilih printer. */
    private var pendingPrint: String? = null
    private var pendingLogoUrl: String? = null

    @JavascriptInterface
    fun isAndroidApp(): Boolean = true

    @JavascriptInterface
    fun isBluetoothConnected(): Boolean = printer.isConnected()

    @JavascriptInterface
    fun getConnectedPrinterName(): String = printer.connectedName()

    /** Buka dialog pilih+hubungkan printer. */
    @JavascriptInterface
    fun connectBluetooth() {
        // JavascriptInterface methods run on a WebView background thread, so the dialog and its
        // callback are moved onto the UI thread.
        activity.runOnUiThread {
            printer.showConnectDialog {
                // Setelah berhasil terhubung, lanjutkan nota yang tertunda (kalau ada)
                pendingPrint?.let { text ->
                    val logo = pendingLogoUrl
                    // Clearing the pending nota before printing stops a later successful connect
                    // from printing the same nota twice.
                    pendingPrint = null
                    pendingLogoUrl = null
                    printNotaTextInternal(text, logo)
                }
            }
        }
    }

    @JavascriptInterface
    fun printNotaText(text: String, logoUrl: String?) {
        Log.d(tag, "printNotaText (${text.length} chars, logo=${!logoUrl.isNullOrBlank()})")
        activity.runOnUiThread {
            if (!printer.isConnected()) {
                // Simpan dulu, minta user pilih printer — lanjut cetak otomatis saat terhubung
                pendingPrint = text
                pendingLogoUrl = logoUrl
                Toast.makeText(activity, "Pilih printer Bluetooth…", Toast.LENGTH_SHORT).show()
                printer.showConnectDialog {
                    pendingPrint?.let { t ->
                        val logo = pendingLogoUrl
                        pendingPrint = null
                        pendingLogoUrl = null
                        printNotaTextInternal(t, logo)
                    }
                }
                return@runOnUiThread
            }
            printNotaTextInternal(text, logoUrl)
        }
    }

    /** Cetak langsung (printer sudah terhubung). Beri tahu web hasilnya via JS callback. */
    private fun printNotaTextInternal(text: String, logoUrl: String? = null) {
        printer.printText(text, logoUrl) { ok ->
            // Beri tahu web apakah cetak sukses
            val js = "window.bcOnNativePrintDone && window.bcOnNativePrintDone(${if (ok) "true" else "false"});"
            // Posting to the WebView keeps evaluateJavascript on its own thread, whatever thread
            // the print callback arrives on.
            webView.post { webView.evaluateJavascript(js, null) }
            if (ok) {
                Toast.makeText(activity, "Nota tercetak", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "Gagal cetak. Hubungkan printer lewat menu ⋮", Toast.LENGTH_LONG).show()
            }
        }
    }

    @JavascriptInterface
    fun openWhatsApp(phone: String, message: String) {
        activity.runOnUiThread {
            // Every non-digit is dropped, so "0812-3456 78" becomes "0812345678".
            val cleaned = Regex("[^0-9]").replace(phone, "")
            // Normalkan nomor Indonesia: buang leading 0 -> prefix 62
            val wa = when {
                // For example, "0812345678" becomes "62812345678" by swapping the leading 0 for 62;
                // an empty input gives just "62".
                cleaned.startsWith("0") -> "62" + cleaned.substring(1)
                cleaned.startsWith("62") -> cleaned
                else -> "62" + cleaned
            }
            // The message is URL-encoded so spaces and line breaks survive in the text parameter.
            val uri = Uri.parse("https://wa.me/$wa?text=" + Uri.encode(message))
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }
}
