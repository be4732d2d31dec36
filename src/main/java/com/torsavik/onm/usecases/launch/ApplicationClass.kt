/*
 * Starts push notifications when the app process starts and routes an opened notification's URL
 * into the web view. If a WebViewActivity is live, the URL loads in its WebView at once. Otherwise
 * it is saved under the pending-URL preference key, and WebViewActivity loads it on its next
 * creation.
 */
package com.torsavik.onm.usecases.launch

import android.app.Application
import android.content.Context
import android.webkit.WebView
import androidx.preference.PreferenceManager
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal
import com.torsavik.onm.R
import com.torsavik.onm.usecases.webview.WebViewActivity
import com.torsavik.util.Constants

class ApplicationClass : Application() {

    override fun onCreate() {
        super.onCreate()
        // Kept so NotificationHandler, which has no context of its own, can reach shared
        // preferences.
        appContext = applicationContext

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // An unset preference counts as enabled, so notifications start even before the
        // first-launch dialog has been answered.
        if (prefs.getBoolean(Constants.EnableNotifications, true) && Constants.hasNotifications) {
            OneSignal.initWithContext(this)
            OneSignal.setAppId(Constants.OneSignalID)
            OneSignal.setNotificationOpenedHandler(NotificationHandler())
        }
    }

    private class NotificationHandler : OneSignal.OSNotificationOpenedHandler {
        override fun notificationOpened(result: OSNotificationOpenedResult) {
            try {
                val json = result.notification.additionalData
                if (json != null) {
                    val url = json.optString(Constants.NotificationUrl, null)
                    if (url != null) {
                        if (WebViewActivity.instance != null) {
                            WebViewActivity.instance!!.findViewById<WebView>(R.id.webView).loadUrl(url)
                        } else {
                            PreferenceManager.getDefaultSharedPreferences(appContext!!).edit()
                                .putString(Constants.NotificationPendingUrl, url).apply()
                        }
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        var appContext: Context? = null
            private set
    }
}
