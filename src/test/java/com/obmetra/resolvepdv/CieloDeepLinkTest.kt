package com.obmetra.resolvepdv

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.util.Base64
import cielo.terminal.LioPaymentApp
import expo.modules.cielodeeplink.CieloCashFrontActivity
import expo.modules.cielodeeplink.CieloDeepLinkModule
import expo.modules.cielodeeplink.CieloHandoffService
import expo.modules.cielodeeplink.CieloInbox
import expo.modules.cielodeeplink.CieloResponseActivity
import expo.modules.kotlin.AppContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CieloDeepLinkTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun launch() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun cielo(function: String, vararg args: Any?) = js("CieloDeepLink", function, *args)

    @Suppress("UNCHECKED_CAST")
    private fun inbox(function: String, vararg args: Any?) =
        (cielo(function, *args).value as List<Map<String, Any?>>)

    private fun cashFront(function: String) = cielo(function).value as Map<*, *>?

    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * Null when nothing has been stopped since the last read; otherwise the class name of the
     * oldest stopped service.
     */
    private fun stoppedService() = shadowOf(app).nextStoppedService?.component?.className

    private fun reply(uri: String) = route(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    @Test
    fun isAvailableOnlyWithAnAppForLioPayment() {
        assertEquals(false, cielo("isAvailable").value)
        installTerminal()
        assertEquals(true, cielo("isAvailable").value)
        // With neither a context nor an activity, isAvailable still resolves, with false, instead
        // of rejecting.
        val noContext = AppContext(null, null).apply { register(CieloDeepLinkModule()) }
        assertEquals(false, js("CieloDeepLink", "isAvailable", appContext = noContext).value)
    }

    @Test
    fun paymentAndReversalOpenTheirDeeplinksAndStartTheService() {
        val request = """{"value":"1250","paymentCode":"DEBITO_AVISTA","items":[{"name":"Café","quantity":2}]}"""
        // NO_WRAP keeps the encoding on one line, matching the request parameter exactly as
        // asserted below.
        val encoded = Base64.encodeToString(request.toByteArray(), Base64.NO_WRAP)
        // Kotlin's List destructuring takes the first four elements, so each row reads as
        // function, deeplink path, operation and notification text.
        for ((function, path, operation, text) in listOf(
            listOf("startPayment", "payment", "payment", "Pagamento em andamento"),
            listOf("startReversal", "payment-reversal", "reversal", "Estorno em andamento"),
        )) {
            assertNull(cielo(function, request).code)
            // For a reversal, the callback path says reversal while the deeplink path says
            // payment-reversal.
            val callback = "pdvupcielo://com.obmetra.resolvepdv/$operation"
            assertEquals("lio://$path?request=$encoded&urlCallback=$callback", started().dataString)
            assertEquals(operation, CieloInbox.pendingOperation(app))
            val service = shadowOf(app).nextStartedService
            assertEquals(CieloHandoffService::class.java.name, service.component!!.className)
            assertEquals(text, service.getStringExtra("text"))
        }
    }

    @Test
    fun queriesAndPrintOpenTheirPathsWithoutTheService() {
        for (operation in listOf("order", "orders", "enabledproducts", "terminalinfo")) {
            assertNull(cielo("query", operation, "{}").code)
            assertTrue(started().dataString!!.startsWith("lio://$operation?request="))
        }
        assertNull(cielo("print", "{}").code)
        assertTrue(started().dataString!!.startsWith("lio://print?request="))
        // Null because none of the five calls above queued a service start.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("CIELO_BAD_OPERATION", cielo("query", "refund", "{}").code)
        // A rejected operation opens nothing, so the activity queue stays empty.
        assertNull(started())
    }

    @Test
    fun dispatchErrorsRejectClearThePendingOperationAndStopTheService() {
        val noActivity = AppContext(app, null).apply { register(CieloDeepLinkModule()) }
        assertEquals("CIELO_NO_ACTIVITY", js("CieloDeepLink", "print", "{}", appContext = noActivity).code)
        // No app answers lio:// and Android checks, so the launch throws.
        shadowOf(app).checkActivities(true)
        assertEquals("CIELO_DISPATCH_FAILED", cielo("startReversal", "{}").code)
        // The failed reversal does not stay pending: the pending operation reads payment again.
        assertEquals("payment", CieloInbox.pendingOperation(app))
        assertEquals(CieloHandoffService::class.java.name, stoppedService())
    }

    @Test
    fun terminalReplyIsQueuedStopsTheServiceAndRelaunchesTheApp() {
        installTerminal()
        cielo("startPayment", """{"value":"1250"}""")
        // The reply is built from the very intent that startPayment opened. It resolves to
        // CieloResponseActivity, which queues the reply, stops the service and relaunches
        // MainActivity.
        val activity = route(LioPaymentApp.answer(started()))
        assertTrue(activity is CieloResponseActivity && activity.isFinishing)
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        assertEquals(CieloHandoffService::class.java.name, stoppedService())
        val entry = inbox("drainInboxFor", "payment").single()
        // The responsecode query parameter arrives as the Int 0, and the decoded response carries
        // the request's value plus the terminal's status.
        assertEquals(0, entry["responseCode"])
        val response = JSONObject(entry["rawJson"] as String)
        assertEquals("1250", response.getString("value"))
        assertEquals("PAID", response.getString("status"))
    }

    @Test
    fun replyOperationComesFromThePathElseThePendingOne() {
        cielo("print", "{}")
        // This reply has no path, so its operation comes from the print still pending. With no
        // responsecode the code is null, and the response a is kept as given.
        reply("pdvupcielo://com.obmetra.resolvepdv?response=a")
        reply("pdvupcielo://com.obmetra.resolvepdv/reversal?response=e30=&responsecode=2")
        // peekInbox lists entries in arrival order and leaves them queued.
        val (print, reversal) = inbox("peekInbox")
        assertEquals(listOf("print", null, "a"), listOf(print["operation"], print["responseCode"], print["rawJson"]))
        assertEquals(listOf("reversal", 2, "{}"), listOf(reversal["operation"], reversal["responseCode"], reversal["rawJson"]))
    }

    @Test
    fun inboxDrainsOneOperationOrAll() {
        reply("pdvupcielo://com.obmetra.resolvepdv/payment?response=e30=&responsecode=0")
        reply("pdvupcielo://com.obmetra.resolvepdv/print?response=e30=&responsecode=0")
        // Draining one operation leaves the entries for other operations queued.
        assertEquals(listOf("print"), inbox("drainInboxFor", "print").map { it["operation"] })
        assertEquals(listOf("payment"), inbox("peekInbox").map { it["operation"] })
        assertEquals(listOf("payment"), inbox("drainInbox").map { it["operation"] })
        assertEquals(emptyList<Any>(), inbox("peekInbox"))
    }

    @Test
    fun cashFrontAmountIsConsumedOnceAndPeekKeepsIt() {
        val activity = route(Intent(Intent.ACTION_VIEW, Uri.parse("pdvupcielo://cashfront?amount=12.50")))
        assertTrue(activity is CieloCashFrontActivity && activity.isFinishing)
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        val entry = cashFront("consumeCashFront")!!
        assertEquals(listOf("12.50", null), listOf(entry["rawAmount"], entry["amountKey"]))
        // A second consume finds nothing, yet peek still returns the last amount.
        assertNull(cashFront("consumeCashFront"))
        assertEquals("12.50", cashFront("peekCashFront")!!["rawAmount"])
    }

    @Test
    fun cashFrontAmountFromAnExtraOrNone() {
        route(Intent(Intent.ACTION_VIEW, Uri.parse("pdvupcielo://cashfront")).putExtra("valor", 990))
        val entry = cashFront("consumeCashFront")!!
        // Without an amount query parameter, the value is read from the valor extra and turned
        // into the string 990, and the key it came from is reported.
        assertEquals(listOf("990", "valor"), listOf(entry["rawAmount"], entry["amountKey"]))
        route(Intent(Intent.ACTION_VIEW, Uri.parse("pdvupcielo://cashfront")))
        val none = cashFront("consumeCashFront")!!
        // With no amount at all, an entry is still queued, with both fields null.
        assertEquals(listOf(null, null), listOf(none["rawAmount"], none["amountKey"]))
    }

    @Test
    fun handoffServiceShowsItsNotificationUntilEnded() {
        cielo("startReversal", "{}")
        // Runs the service's onCreate and onStartCommand, so its foreground notification can be
        // read back.
        val service = startRequestedService()
        assertTrue(service is CieloHandoffService)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Estorno em andamento", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Android refuses a foreground notification whose channel does not exist.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        assertEquals("Pagamento no terminal", channel.name)
        // endHandoff stops the same service without any reply arriving.
        cielo("endHandoff")
        assertEquals(CieloHandoffService::class.java.name, stoppedService())
    }
}
