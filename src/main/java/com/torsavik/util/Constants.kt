/*
 * Holds the preference keys, the notification data key, the OneSignal app id and the site base URL
 * with its app flag, shared by the application class and the web view activity.
 */
package com.torsavik.util

object Constants {
    const val BaseUrlFlag = "is_app=true"

    // First app open & app settings
    const val FirstLaunch = "FIRST_LAUNCH"
    const val EnableNotifications = "ENABLE_NOTIFICATIONS"

    // OneSignal configuration
    const val hasNotifications: Boolean = true
    const val NotificationUrl = "url"
    const val NotificationPendingUrl = "pending_url"
    const val OneSignalID = "YOUR_ONESIGNAL_APP_ID"
    const val BaseUrl = "https://www.newsportal.example/"
}
