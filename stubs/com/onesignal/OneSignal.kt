// Stand-in for the OneSignal push SDK, which no registry here serves: it sends and receives nothing,
// and only keeps what the app gives it, so that a run can see it and hand a notification to the handler.
package com.onesignal

import android.content.Context
import org.json.JSONObject

object OneSignal {
    @JvmField var context: Context? = null
    @JvmField var appId: String? = null
    @JvmField var handler: OSNotificationOpenedHandler? = null
    @JvmField var pushDisabled = false

    fun initWithContext(context: Context) { this.context = context }
    fun setAppId(appId: String) { this.appId = appId }
    fun setNotificationOpenedHandler(handler: OSNotificationOpenedHandler) { this.handler = handler }
    fun disablePush(disable: Boolean) { pushDisabled = disable }

    interface OSNotificationOpenedHandler {
        fun notificationOpened(result: OSNotificationOpenedResult)
    }
}

class OSNotificationOpenedResult(val notification: OSNotification)

class OSNotification(val additionalData: JSONObject?)
