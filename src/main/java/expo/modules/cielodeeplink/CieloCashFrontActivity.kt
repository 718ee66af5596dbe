package expo.modules.cielodeeplink

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

// Exported no-UI activity that captures the result of the Cielo frente-de-caixa
// keypad (deeplink carrying the typed amount), pushes it to CieloCashFront and
// relaunches the app — same pattern as CieloResponseActivity.
class CieloCashFrontActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    handle(intent)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    handle(intent)
  }

  private fun handle(intent: Intent?) {
    try {
      store(intent)
    } finally {
      // One shot: bring the app back to foreground and leave immediately.
      relaunchApp()
      finish()
    }
  }

  private fun store(intent: Intent?) {
    if (intent == null) return

    // The Cielo keypad returns the typed amount under one of these keys; capture
    // it raw, from the extras first, then from the URI query.
    val amountKey = AMOUNT_KEYS.firstOrNull { intent.hasExtra(it) }
    val queryAmount = AMOUNT_KEYS.firstNotNullOfOrNull { intent.data?.getQueryParameter(it) }
    val rawAmount: Any =
      amountKey?.let { intent.extras?.get(it)?.toString() }
        ?: queryAmount
        ?: JSONObject.NULL  // null when no amount is found

    val entry = JSONObject().apply {
      put("rawAmount", rawAmount)
      put("amountKey", amountKey ?: JSONObject.NULL)  // null when no extra key matched
      put("receivedAt", System.currentTimeMillis())
      put("action", intent.action ?: JSONObject.NULL)  // null when intent has no action
      put("uri", intent.data?.toString() ?: JSONObject.NULL)  // null when intent has no data URI
      // Debug breadcrumb: all incoming extras as key=value.
      put("extras", describeExtras(intent))
    }
    CieloCashFront.store(applicationContext, entry)
  }

  private fun describeExtras(intent: Intent): String {
    val bundle = intent.extras ?: return ""  // empty string when intent has no extras
    return bundle.keySet().joinToString("; ") { key ->
      val value = try {
        bundle.get(key)?.toString() ?: "null"
      } catch (_: Exception) {
        "?"
      }
      "$key=$value"
    }
  }

  private fun relaunchApp() {
    val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
    launch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    startActivity(launch)
  }

  companion object {
    // Amount keys the Cielo keypad may return.
    private val AMOUNT_KEYS = listOf(
      "saleAmount",
      "amount",
      "value",
      "valor",
      "total",
      "transactionAmount",
    )
  }
}
