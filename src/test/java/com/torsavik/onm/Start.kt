/*
 * Finds the launcher activity class by name from the launch intent, so WebViewActivity is never
 * referenced, and prints instead of asserting.
 */
package com.torsavik.onm

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// The start: launches the app's launcher activity in Robolectric and prints what the screen shows.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // The safe calls print "null" when no dialog was shown.
        println("Dialog: " + ShadowDialog.getLatestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
        println("Web view: " + shadowOf(screen.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
