package expo.modules.cielodeeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONArray
import org.json.JSONObject

class CieloDeepLinkModule : Module() {

  /**
   * `SCHEME` plus a path forms the outgoing link, while an operation name forms the callback path.
   * The reversal pair differs: path `payment-reversal`, operation `reversal`.
   */
  private companion object {
    const val SCHEME = "lio"
    const val CALLBACK_SCHEME = "pdvupcielo"
    const val PATH_PAYMENT = "payment"
    const val PATH_REVERSAL = "payment-reversal"
    const val PATH_PRINT = "print"
    const val PATH_ORDER = "order"
    const val PATH_ORDERS = "orders"
    const val PATH_ENABLED_PRODUCTS = "enabledproducts"
    const val PATH_TERMINAL_INFO = "terminalinfo"
    const val OPERATION_PAYMENT = "payment"
    const val OPERATION_REVERSAL = "reversal"
    const val OPERATION_PRINT = "print"
    const val OPERATION_ORDER = "order"
    const val OPERATION_ORDERS = "orders"
    const val OPERATION_ENABLED_PRODUCTS = "enabledproducts"
    const val OPERATION_TERMINAL_INFO = "terminalinfo"
  }

  override fun definition() = ModuleDefinition {
    Name("CieloDeepLink")

    // True quando há um app que atende o deep link de pagamento da Cielo.
    Function("isAvailable") {
      // Returns false instead of failing when no React context exists.
      val context = appContext.reactContext ?: return@Function false
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$SCHEME://$PATH_PAYMENT"))
      context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
    }

    AsyncFunction("startPayment") { requestJson: String, promise: Promise ->
      dispatch(PATH_PAYMENT, OPERATION_PAYMENT, requestJson, "Pagamento em andamento", promise)
    }

    AsyncFunction("startReversal") { requestJson: String, promise: Promise ->
      dispatch(PATH_REVERSAL, OPERATION_REVERSAL, requestJson, "Estorno em andamento", promise)
    }

    // Consultas não iniciam o foreground service.
    AsyncFunction("query") { operation: String, requestJson: String, promise: Promise ->
      val path = when (operation) {
        OPERATION_ORDER -> PATH_ORDER
        OPERATION_ORDERS -> PATH_ORDERS
        OPERATION_ENABLED_PRODUCTS -> PATH_ENABLED_PRODUCTS
        OPERATION_TERMINAL_INFO -> PATH_TERMINAL_INFO
        else -> {
          // Rejecting before `dispatch` means no pending operation is recorded for a bad name.
          promise.reject("CIELO_BAD_OPERATION", "Operação desconhecida: $operation", null)
          return@AsyncFunction
        }
      }
      // A null foreground text skips starting `CieloHandoffService`.
      dispatch(path, operation, requestJson, null, promise)
    }

    AsyncFunction("print") { requestJson: String, promise: Promise ->
      dispatch(PATH_PRINT, OPERATION_PRINT, requestJson, null, promise)
    }

    AsyncFunction("drainInbox") { promise: Promise ->
      val context = appContext.reactContext
      // Resolves an empty list instead of rejecting, so callers need no special handling when
      // there is no context.
      if (context == null) {
        promise.resolve(emptyList<Map<String, Any>>())
        return@AsyncFunction
      }
      promise.resolve(CieloInbox.drain(context).toList())
    }

    AsyncFunction("drainInboxFor") { operation: String, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.resolve(emptyList<Map<String, Any>>())
        return@AsyncFunction
      }
      promise.resolve(CieloInbox.drainOperation(context, operation).toList())
    }

    AsyncFunction("peekInbox") { promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.resolve(emptyList<Map<String, Any>>())
        return@AsyncFunction
      }
      promise.resolve(CieloInbox.peek(context).toList())
    }

    AsyncFunction("consumeCashFront") { promise: Promise ->
      val context = appContext.reactContext
      // Resolves null when there is no context or when `consume` returns nothing.
      promise.resolve(context?.let { CieloCashFront.consume(it) }?.toCashFront())
    }

    AsyncFunction("peekCashFront") { promise: Promise ->
      val context = appContext.reactContext
      promise.resolve(context?.let { CieloCashFront.peekLast(it) }?.toCashFront())
    }

    // Resolves even when there is no context to stop the service with.
    AsyncFunction("endHandoff") { promise: Promise ->
      appContext.reactContext?.let { CieloHandoffService.stop(it) }
      promise.resolve(null)
    }
  }

  private fun dispatch(
    path: String,
    operation: String,
    requestJson: String,
    foregroundText: String?,
    promise: Promise,
  ) {
    val context = appContext.reactContext
    val activity = appContext.currentActivity
    // The context supplies the inbox and the package name, and the activity is needed to launch
    // the intent.
    if (context == null || activity == null) {
      promise.reject("CIELO_NO_ACTIVITY", "Sem activity para disparar a intent", null)
      return
    }

    try {
      // The pending operation and the service are set up before launching. If any later step
      // throws, the catch block undoes both.
      CieloInbox.setPendingOperation(context, operation)
      if (foregroundText != null) {
        CieloHandoffService.start(context, foregroundText)
      }

      // `NO_WRAP` keeps the encoded request on one line, with no embedded newlines in the query
      // value.
      val encodedRequest = Base64.encodeToString(
        requestJson.toByteArray(Charsets.UTF_8),
        Base64.NO_WRAP,
      )
      val callback = callbackOf(context, operation)
      val url = "$SCHEME://$path?request=$encodedRequest&urlCallback=$callback"
      activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
      // Resolving only means the link was launched, not that the operation finished.
      promise.resolve(null)
    } catch (exception: Exception) {
      // Clears the pending operation and stops the service so a failed launch leaves no state
      // behind.
      CieloInbox.setPendingOperation(context, null)
      CieloHandoffService.stop(context)
      promise.reject(
        "CIELO_DISPATCH_FAILED",
        exception.message ?: "Falha ao abrir o app da Cielo",
        exception,
      )
    }
  }

  private fun callbackOf(context: Context, operation: String): String =
    "$CALLBACK_SCHEME://${context.packageName}/$operation"

  /**
   * `isNull` is true both for a missing key and for JSON null, so those fields become null. A
   * missing `receivedAt` becomes 0 and missing `extras` become an empty string.
   */
  private fun JSONObject.toCashFront(): Map<String, Any?> = mapOf(
    "rawAmount" to if (isNull("rawAmount")) null else optString("rawAmount"),
    "amountKey" to if (isNull("amountKey")) null else optString("amountKey"),
    "receivedAt" to optLong("receivedAt", 0L),
    "action" to if (isNull("action")) null else optString("action"),
    "uri" to if (isNull("uri")) null else optString("uri"),
    "extras" to optString("extras", ""),
  )

  /**
   * Array items that are not objects are dropped. A missing operation defaults to `payment`, and
   * `responseCode` is null when it is absent or null.
   */
  private fun JSONArray.toList(): List<Map<String, Any?>> = (0 until length()).mapNotNull { index ->
    optJSONObject(index)?.let { entry ->
      mapOf(
        "operation" to entry.optString("operation", OPERATION_PAYMENT),
        "rawJson" to entry.optString("rawJson", ""),
        "responseCode" to if (entry.isNull("responseCode")) null else entry.optInt("responseCode"),
        "receivedAt" to entry.optLong("receivedAt", 0L),
        "uri" to entry.optString("uri", ""),
      )
    }
  }
}
