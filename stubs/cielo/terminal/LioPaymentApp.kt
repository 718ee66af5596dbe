// Stand-in for the Cielo terminal's payment app, another app on the device that answers lio://
// deeplinks: it reads the request and builds the reply deeplink on the request's urlCallback.
package cielo.terminal

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.util.Base64
import org.json.JSONObject

object LioPaymentApp {
    // The activity the package manager resolves lio:// to, once the host has made it known.
    val component = ComponentName("cielo.terminal", "cielo.terminal.LioPaymentApp")

    // lio://<operation>?request=<Base64 JSON>&urlCallback=<url> gives
    // <url>?response=<Base64 JSON>&responsecode=0, the request's fields with a status.
    fun answer(request: Intent): Intent {
        val uri = request.data!!
        // getQueryParameters keeps a '+' of the unescaped Base64 as it is.
        val encoded = uri.getQueryParameters("request").first()
        val response = JSONObject(String(Base64.decode(encoded, Base64.DEFAULT)))
        response.put("status", when (uri.host) {
            "payment" -> "PAID"
            "payment-reversal" -> "CANCELED"
            else -> "DONE"
        })
        val reply = Uri.parse(uri.getQueryParameters("urlCallback").first()).buildUpon()
            .appendQueryParameter("response", Base64.encodeToString(response.toString().toByteArray(), Base64.NO_WRAP))
            .appendQueryParameter("responsecode", "0")
            .build()
        return Intent(Intent.ACTION_VIEW, reply)
    }
}
