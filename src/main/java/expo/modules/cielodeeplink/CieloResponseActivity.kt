package expo.modules.cielodeeplink

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import org.json.JSONObject

// Exported no-UI activity that receives Cielo's response deeplink
// (.../<op>?response=...&responsecode=...), pushes the result into CieloInbox
// and relaunches the host app.
class CieloResponseActivity : Activity() {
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
      // Stop the handoff foreground service now that the redirect is complete.
      CieloHandoffService.stop(applicationContext)
      // One shot: bring the app back to foreground and leave immediately.
      relaunchApp()
      finish()
    }
  }

  private fun store(intent: Intent?) {
    val data = intent?.data ?: return
    val b64 = data.getQueryParameter("response")
    val responseCode = data.getQueryParameter("responsecode")?.toIntOrNull()
    val raw = b64?.let { decodeBase64(it) } ?: ""
    val entry = JSONObject().apply {
      put("operation", operationOf(data))
      put("rawJson", raw)
      put("responseCode", responseCode ?: JSONObject.NULL)
      put("receivedAt", System.currentTimeMillis())
      put("uri", data.toString())
    }
    CieloInbox.append(applicationContext, entry)
    // The setPendingOperation stash has been consumed (used as the operation
    // fallback above). Clear it so a later redirect with no operation path
    // does not get stamped with a stale label.
    CieloInbox.setPendingOperation(applicationContext, null)
  }

  private fun operationOf(data: Uri): String {
    // Prefer the path operation. If the provider omits it, fall back to the op the
    // JS layer just stashed (so the resolver waiting on this op still matches).
    val segment = data.lastPathSegment
    if (segment.isNullOrBlank()) return CieloInbox.pendingOperation(applicationContext)
    return segment
  }

  private fun decodeBase64(value: String): String = try {
    String(Base64.decode(value, Base64.DEFAULT))
  } catch (_: IllegalArgumentException) {
    value  // not valid base64: keep the raw value
  }

  private fun relaunchApp() {
    val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
    launch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    startActivity(launch)
  }
}
