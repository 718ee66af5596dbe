package com.obmetra.resolvepdv

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import cielo.terminal.LioPaymentApp
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What the host (Android and the JavaScript layer) does for the tests and the start.

// The JavaScript layer's promise: settled by the module, waited for by the caller.
class JsPromise : Promise {
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
        this.code = code
        settled.countDown()
    }

    fun await() = apply { check(settled.await(5, TimeUnit.SECONDS)) { "promise not settled" } }

    override fun toString() = code?.let { "rejected $it" } ?: "resolved $value"
}

// Calls a registered module's function by its JS name, as the JavaScript layer does, without awaiting.
fun jsCall(module: String, function: String, vararg args: Any?, appContext: AppContext = AppContext.current!!) =
    JsPromise().also { appContext.call(module, function, args.toList(), it) }

// The same, awaited.
fun js(module: String, function: String, vararg args: Any?, appContext: AppContext = AppContext.current!!) =
    jsCall(module, function, *args, appContext = appContext).await()

// Makes the terminal's payment app known to the package manager, as installing it would.
fun installTerminal() {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.addActivityIfNotPresent(LioPaymentApp.component)
    packageManager.addIntentFilterForActivity(
        LioPaymentApp.component,
        IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("lio") },
    )
}

// Starts the activity that the manifest routes a deeplink to, as Android does.
@Suppress("UNCHECKED_CAST")
fun route(intent: Intent): Activity {
    val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
    return Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).create().get()
}

// Starts the service that the app last asked for, as Android does.
@Suppress("UNCHECKED_CAST")
fun startRequestedService(): Service {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    return Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent)
        .create().startCommand(0, 1).get()
}
