/*
 * Robolectric tests for WebViewActivity and the application that drive their callbacks directly
 * and read results from shadows, dialogs and preferences. Each test builds the activity with
 * start(), which runs its whole lifecycle, then calls the WebView client, the chrome client, the
 * back handler or the OneSignal notification handler and checks the last loaded URL or view state.
 * Consent is stored in the application's default SharedPreferences, so whether the dialog appears
 * depends on the FirstLaunch key. Notifications reach the screen only through the handler that
 * application startup sets on OneSignal.
 */
package com.torsavik.onm

import android.content.*
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.preference.PreferenceManager
import com.onesignal.*
import com.torsavik.onm.usecases.launch.ApplicationClass
import com.torsavik.onm.usecases.webview.WebViewActivity
import com.torsavik.util.Constants
import kotlinx.android.synthetic.main.activity_webview.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The URL a fresh start must load: BaseUrl followed by the ?is_app=true query.
     */
    private val base = Constants.BaseUrl + "?is_app=true"
    private val news = Constants.BaseUrl + "news"

    /**
     * setup() drives create through resume, so onCreate side effects such as the consent dialog
     * and the first loadUrl have already happened when this returns.
     */
    private fun start(intent: Intent = WebViewActivity.get(app)) =
        Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()

    /**
     * The argument of the WebView's most recent loadUrl call, or null if it never loaded anything.
     */
    private fun loaded(activity: WebViewActivity) = shadowOf(activity.webView).lastLoadedUrl

    /**
     * The WebViewClient that the activity installed, read from the shadow so tests can call its
     * callbacks by hand.
     */
    private val WebViewActivity.client get() = shadowOf(webView).webViewClient

    /**
     * Parses data as the notification's additionalData and passes it to whatever handler OneSignal
     * holds; the !! fails the test when no handler was set.
     */
    private fun open(data: String) =
        OneSignal.handler!!.notificationOpened(OSNotificationOpenedResult(OSNotification(JSONObject(data))))

    @Test
    fun startsFromTheManifestWithItsLayout() {
        // Launching through the package's launch intent checks the manifest entry; the layout must
        // put the WebView directly inside the swipe container.
        val activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertTrue(app is ApplicationClass)
        assertSame(activity.swipeContainer, activity.webView.parent)
    }

    /**
     * Presses the given button on the latest dialog; FirstLaunch must end up false whichever
     * button was pressed.
     */
    private fun consent(button: Int): AlertDialog {
        start()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(button).performClick()
        // Runs any work that the click posted to the main thread before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.getBoolean(Constants.FirstLaunch, true))
        return dialog
    }

    @Test
    fun consentDialogAllowIsAskedOnce() {
        val dialog = consent(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.push_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The default of false means the test passes only if Allow actually wrote true.
        assertTrue(prefs.getBoolean(Constants.EnableNotifications, false))
        // Clears the record of shown dialogs, so a null on the next start proves that no second
        // dialog opened.
        ShadowDialog.reset()
        start()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun consentDialogDontAllowDisablesPush() {
        consent(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(OneSignal.pushDisabled)
        // The default of true makes a missing key fail, so the negative button must write false.
        assertFalse(prefs.getBoolean(Constants.EnableNotifications, true))
    }

    @Test
    fun loadsTheSite() {
        val activity = start()
        assertEquals(base, loaded(activity))
        assertTrue(activity.webView.settings.javaScriptEnabled && activity.webView.settings.domStorageEnabled)
    }

    @Test
    fun linksInsideTheSiteStayWithTheAppFlagOnce() {
        val activity = start()
        // Pairs of a link and the URL expected to load: the flag starts a new query ("a"), is
        // appended with & to an existing one ("a?b=1"), and is not added twice.
        for ((link, url) in listOf("a" to "a?is_app=true", "a?b=1" to "a?b=1&is_app=true", "a?is_app=true" to "a?is_app=true")) {
            // Hiding the bar first means the VISIBLE check proves that the override showed it
            // again.
            activity.progressBarWebView.visibility = View.GONE
            assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, Constants.BaseUrl + link))
            assertEquals(Constants.BaseUrl + url, loaded(activity))
            assertEquals(View.VISIBLE, activity.progressBarWebView.visibility)
        }
    }

    @Test
    fun linksElsewhereGoToAnotherAppWhenOneResolves() {
        val activity = start()
        val link = "https://other.example/"
        // With no app to resolve them, an outside https link and an intent: URI are both consumed,
        // and nothing is started.
        for (url in listOf(link, "intent:#Intent;X.a=b;end")) assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, url))
        assertNull(shadowOf(activity).nextStartedActivity)
        val browser = ComponentName("org.example", "org.example.Browser")
        // Registering a browsable https activity lets the VIEW intent resolve, so the link now
        // starts it while the WebView stays on base.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("https")
        })
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, link))
        assertEquals(link, shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(base, loaded(activity))
    }

    @Test
    fun progressHidesWhenVisibleAndRefreshStopsWhenFinished() {
        val activity = start()
        // Refreshing is set beforehand to show that commit-visible only hides the progress bar and
        // that only onPageFinished stops the refresh.
        activity.swipeContainer.isRefreshing = true
        activity.client.onPageCommitVisible(activity.webView, base)
        assertEquals(View.GONE, activity.progressBarWebView.visibility)
        assertTrue(activity.swipeContainer.isRefreshing)
        activity.client.onPageFinished(activity.webView, base)
        assertFalse(activity.swipeContainer.isRefreshing)
    }

    @Test
    fun pullToRefreshReloadsOnlyAtTheTop() {
        val activity = start()
        val web = activity.webView
        // A press at y 0 dragged 800 px down and released at x 100 is a pull long enough to start
        // a refresh.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 800f, MotionEvent.ACTION_UP to 800f)) {
            activity.swipeContainer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        }
        // Robolectric draws no frames: end the spinner's animation and dispatch the scroll as a frame would
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }
            .invoke(activity.swipeContainer.children.first { it !== web })
        // The refresh must reload the WebView exactly once.
        assertEquals(1, shadowOf(web).reloadInvocations)
        // The method is not public and is called by reflection; the swipe container is enabled
        // only while the WebView is scrolled to 0: at 50 it is disabled, and at 0 it is enabled
        // again.
        val scrolled = ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }
        web.scrollTo(0, 50)
        scrolled.invoke(web.viewTreeObserver)
        assertFalse(activity.swipeContainer.isEnabled)
        web.scrollTo(0, 0)
        scrolled.invoke(web.viewTreeObserver)
        assertTrue(activity.swipeContainer.isEnabled)
    }

    @Test
    fun newWindowRequestsLoadInTheSameWebView() {
        val activity = start()
        activity.webView.loadUrl(news)
        // The request must be handled (true) and leave the WebView on news instead of opening
        // another window.
        assertTrue(shadowOf(activity.webView).webChromeClient.onCreateWindow(activity.webView, false, true, null))
        assertEquals(news, loaded(activity))
    }

    @Test
    fun backGoesBackInHistoryThenLeaves() {
        val activity = start()
        // Two entries let the first back press return to base without finishing; the second, with
        // no history left, finishes the activity.
        shadowOf(activity.webView).pushEntryToHistory(base)
        shadowOf(activity.webView).pushEntryToHistory(news)
        activity.onBackPressed()
        assertEquals(base, activity.webView.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pushStartsWithTheAppIdUnlessTurnedOff() {
        // Startup has already handed OneSignal the application context and the OneSignalID and set
        // a handler.
        assertSame(app, OneSignal.context)
        assertEquals(Constants.OneSignalID, OneSignal.appId)
        assertNotNull(OneSignal.handler)
        prefs.edit().putBoolean(Constants.EnableNotifications, false).commit()
        // Clearing the handler first means a null after onCreate shows that registration was
        // skipped with notifications off.
        OneSignal.handler = null
        app.onCreate()
        assertNull(OneSignal.handler)
    }

    @Test
    fun notificationOpensItsUrlInTheScreen() {
        val activity = start()
        open("""{"url": "$news"}""")
        // A notification without a url must not replace the news page that is already loaded.
        open("{}")
        assertEquals(news, loaded(activity))
    }

    @Test
    fun notificationBeforeTheScreenWaitsForItOnce() {
        // With no screen open, the url is held and the url-less "{}" does not overwrite it; the
        // first start loads it in place of base, and the second loads base, so it is used once.
        WebViewActivity.instance = null
        open("""{"url": "$news"}""")
        open("{}")
        assertEquals(news, loaded(start()))
        assertEquals(base, loaded(start()))
    }
}
