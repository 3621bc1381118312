/*
 * Hosts the cashier web app in a WebView and exposes a WebAppBridge to its JavaScript as
 * "Android", built around a ThermalPrinterManager that is created and initialized first. The
 * single menu item and a granted permission result both open the printer's connect dialog.
 */
package com.tordevio.app

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Layar utama: web app kasir di WebView, dengan jembatan "Android" untuk printer dan WhatsApp.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var printer: ThermalPrinterManager

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        printer = ThermalPrinterManager(this)
        printer.initialize()
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(WebAppBridge(this, webView, printer), "Android")
        setContentView(webView)
        webView.loadUrl(getString(R.string.web_url))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add("Hubungkan Printer")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        printer.showConnectDialog()
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant for the printer's REQ_BT request reopens the dialog, so the menu flow
        // resumes after the user allows Bluetooth; a denial or an empty result array does nothing.
        if (requestCode == ThermalPrinterManager.REQ_BT && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            printer.showConnectDialog()
        }
    }
}
