package com.obmetra.resolvepdv

import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import cielo.terminal.LioPaymentApp
import com.elgin.e1.Impressora.Termica
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The start: Android (Robolectric) launches MainActivity, then this plays the JavaScript layer, the
// terminal's apps and Android's routing for one short session, printing each call and its result.
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()

    private fun call(module: String, function: String, vararg args: Any?) {
        val result = js(module, function, *args)
        println("$module.$function(${args.joinToString { if (it is String) "'$it'" else "$it" }}) -> $result")
    }

    /**
     * Pops the oldest started activity from Robolectric's queue, so it must follow each call that
     * launches one, or the output drifts to an earlier intent.
     */
    private fun opened() = println("  opened ${shadowOf(app).nextStartedActivity.dataString}")

    @Test
    fun session() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        println("MainActivity started, main component '${root.text}'")
        AppContext.current!!.modules.forEach { (name, module) ->
            println("module $name: ${module.functions.keys.joinToString()}")
        }

        println("\n== CieloDeepLink")
        call("CieloDeepLink", "isAvailable")
        installTerminal()
        println("  (the terminal's payment app is installed)")
        call("CieloDeepLink", "isAvailable")
        call("CieloDeepLink", "startPayment", """{"value":"1250","paymentCode":"CREDITO_AVISTA"}""")
        val request = shadowOf(app).nextStartedActivity
        println("  opened ${request.dataString}")
        // Android starts the handoff service the module asked for.
        val notification = shadowOf(startRequestedService()).lastForegroundNotification
        println("  notification: ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        // answer reads the request's Base64 request and urlCallback parameters, then appends a
        // response with responsecode 0 to that callback.
        val reply = LioPaymentApp.answer(request)
        println("  the terminal replies ${reply.dataString}")
        println("  routed to ${route(reply).javaClass.simpleName}; service stopped: ${shadowOf(app).nextStoppedService != null}")
        call("CieloDeepLink", "drainInboxFor", "payment")
        call("CieloDeepLink", "query", "terminalinfo", "{}")
        opened()
        call("CieloDeepLink", "print", """{"text":"Obrigado"}""")
        opened()
        val keypad = Intent(Intent.ACTION_VIEW, Uri.parse("pdvupcielo://cashfront?amount=12.50"))
        println("  the keypad sends ${keypad.dataString}, routed to ${route(keypad).javaClass.simpleName}")
        call("CieloDeepLink", "consumeCashFront")
        call("CieloDeepLink", "endHandoff")

        println("\n== ElginPrinter")
        call("ElginPrinter", "openConnection", "i9")
        call("ElginPrinter", "printText", "Total R$ 12,50", 1, 0, 0)
        call("ElginPrinter", "printQrCode", "pix-0001", 4, 2)
        call("ElginPrinter", "feedPaper", 1)
        call("ElginPrinter", "cutPaper", 1)
        call("ElginPrinter", "openDrawer")
        call("ElginPrinter", "openDrawerPulse", 1, 50, 200)
        call("ElginPrinter", "getStatus")
        call("ElginPrinter", "closeConnection")
        // The paper holds everything printed in the session, since the stub keeps it in a static
        // buffer.
        println("paper:\n${Termica.getPaper()}")
    }
}
