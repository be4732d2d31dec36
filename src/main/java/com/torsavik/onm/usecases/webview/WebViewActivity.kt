/*
 * Hosts the site in a full-screen WebView with pull-to-refresh, a first-launch notification prompt
 * and link routing. setup wires the swipe container and the chrome and view clients, then loads
 * the start URL from buildBaseUrl. That start URL is a URL left pending by a notification, if
 * there is one. Links under the base URL stay in the WebView with the app flag appended, and every
 * other link is handed to another app. The companion's instance lets the notification handler load
 * URLs into a running activity.
 */
package com.torsavik.onm.usecases.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.onesignal.OneSignal
import com.torsavik.onm.R
import com.torsavik.util.Constants
import kotlinx.android.synthetic.main.activity_webview.*
import java.net.URISyntaxException

class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setup()

        // Set after setup. onDestroy clears it only when it still points to this activity, so
        // destroying an older instance does not drop a newer one.
        instance = this
    }

    override fun onDestroy() {
        if (instance == this) instance = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back first walks the WebView's history, and only with no history left does it leave the
        // activity.
        if (this.webView.canGoBack()) {
            this.webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
    companion object {
        var instance: WebViewActivity? = null

        /**
         * Builds the launch intent for this activity with the transition animation turned off.
         */
        fun get(context: Context): Intent {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            return intent
        }
    }

    private fun setup() {
        // Notifications
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // First launch
        if (preferences.getBoolean(Constants.FirstLaunch, true)) {
            val editor = preferences.edit()

            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.push_title))
                    .setMessage(getString(R.string.push_body))
                    .setPositiveButton(R.string.push_allow) { _, _ ->
                        editor.putBoolean(Constants.FirstLaunch, false)
                        // ApplicationClass reads this only in its onCreate, so the choice governs
                        // notification startup from the next process start.
                        editor.putBoolean(Constants.EnableNotifications, true)
                        editor.apply()
                    }
                    .setNegativeButton(R.string.push_not_allow) { _, _ ->
                        OneSignal.disablePush(true)
                        editor.putBoolean(Constants.FirstLaunch, false)
                        editor.putBoolean(Constants.EnableNotifications, false)
                        editor.apply()
                    }

            val popup = builder.create()
            popup.show()
        }

        // Hide the action bar
        supportActionBar?.hide()

        // Configure the WebView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.swipeContainer.setColorSchemeColors(getColor(R.color.colorPrimary))
        }
        this.swipeContainer.setOnRefreshListener {
            // Reload whatever is currently in the WebView instead of the base url
            this.webView.reload()
        }
        this.webView.viewTreeObserver.addOnScrollChangedListener {
            // Pull-to-refresh works only when the page is scrolled to its top, and elsewhere a
            // downward drag scrolls the page instead.
            this.swipeContainer.setEnabled(this.webView.getScrollY() == 0)
        }
        this.webView.setWebChromeClient(object : WebChromeClient() {
            // Instead of opening a new window, reloads the requesting WebView's current URL in
            // place and reports the window request as handled.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                val url = view?.url
                url?.let {
                    this@WebViewActivity.webView.loadUrl(url)
                }
                return true
            }
        })

        this.webView.setWebViewClient(object : WebViewClient() {

            override fun onPageCommitVisible (view: WebView?, url: String?) {
                // The progress bar is shown when an internal link starts loading and is hidden
                // once the new page first becomes visible.
                findViewById<ProgressBar>(R.id.progressBarWebView).visibility = View.GONE
                super.onPageCommitVisible(view, url)
            }
            override fun onPageFinished (view: WebView?, url: String?) {
                // Ends the spinner started by a pull-to-refresh.
                findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
                super.onPageFinished(view, url)
            }
            override fun shouldOverrideUrlLoading(view: WebView, url: String) : Boolean {
                if (url.startsWith(Constants.BaseUrl)) {
                    findViewById<ProgressBar>(R.id.progressBarWebView).visibility = View.VISIBLE

                    // Example: BaseUrl + "news" becomes BaseUrl + "news?is_app=true", and BaseUrl
                    // + "news?id=5" gets "&is_app=true" appended. A URL that already contains the
                    // flag is loaded unchanged.
                    val cleanUrl = if (url.contains(Constants.BaseUrlFlag)) {
                        url
                    } else {
                        val separator = if (url.contains("?")) "&" else "?"
                        url + separator + Constants.BaseUrlFlag
                    }

                    this@WebViewActivity.webView.loadUrl(cleanUrl)
                    return true
                }

                try {
                    // Any other URL, including intent: links, is parsed into an intent. Clearing
                    // component and selector and adding the browsable category leave only
                    // activities that accept browsable links able to match.
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Started only when some activity resolves, otherwise the link is dropped.
                    if (intent.resolveActivity(this@WebViewActivity.packageManager) != null) {
                        this@WebViewActivity.startActivity(intent)
                    }
                } catch (e: ActivityNotFoundException) {
                    // If the launch throws ActivityNotFoundException, falls back to a plain view
                    // intent for the raw URL. A URL that cannot be parsed is ignored.
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    this@WebViewActivity.startActivity(intent)
                } catch (e: URISyntaxException) {
                }
                // Always true, so the WebView never navigates to a non-base URL itself.
                return true
            }
        })

        // Load the url
        this.webView.loadUrl(buildBaseUrl())

        // Set the webview preferences
        this.webView.settings.javaScriptEnabled = true
        this.webView.settings.allowFileAccess = true
        this.webView.settings.allowContentAccess = true
        this.webView.settings.useWideViewPort = true
        this.webView.settings.loadWithOverviewMode = true
        this.webView.settings.javaScriptCanOpenWindowsAutomatically = true
        this.webView.settings.allowUniversalAccessFromFileURLs = false
        this.webView.settings.allowFileAccessFromFileURLs = false
        this.webView.settings.databaseEnabled = true
        this.webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        this.webView.settings.domStorageEnabled = true
        this.webView.settings.blockNetworkImage = false
        this.webView.settings.blockNetworkLoads = false
        this.webView.settings.setSupportMultipleWindows(false)
        this.webView.settings.loadsImagesAutomatically = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }

    private fun buildBaseUrl() : String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // A pending URL is consumed once and removed before returning, so later launches get the
        // base URL. It is returned as stored, without the app flag added.
        val value = prefs.getString(Constants.NotificationPendingUrl, null)
        if (value != null) {
            val editor = prefs.edit()
            editor.remove(Constants.NotificationPendingUrl)
            editor.apply()
            return value
        }

        // With nothing pending, the start URL is the base URL with the app flag as its only query
        // parameter.
        return Constants.BaseUrl + "?" + Constants.BaseUrlFlag
    }
}
