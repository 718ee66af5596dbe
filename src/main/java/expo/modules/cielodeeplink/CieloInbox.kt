package expo.modules.cielodeeplink

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queue of captured Cielo responses, stored in SharedPreferences. The queue is
 * pull-based: entries stay stored until the JS layer drains them.
 */
object CieloInbox {
  private const val PREFS = "cielo_deeplink_inbox"
  private const val KEY_ENTRIES = "entries"
  private val lock = Any()

  /** Enqueue a captured response (op/rawJson/responseCode/receivedAt/uri). */
  fun append(context: Context, entry: JSONObject) {
    // Synchronized read-modify-write so two concurrent appends cannot lose an
    // entry. commit() (not apply) so the entry is written before the redirect
    // Activity finishes and relaunches the host.
    synchronized(lock) {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val arr = JSONArray(prefs.getString(KEY_ENTRIES, "[]"))
      arr.put(entry)
      prefs.edit().putString(KEY_ENTRIES, arr.toString()).commit()
    }
  }

  /**
   * Drain & clear all entries in one atomic synchronized step.
   * Returns the previously stored entries; the stored queue is left empty.
   */
  fun drain(context: Context): JSONArray = synchronized(lock) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val arr = JSONArray(prefs.getString(KEY_ENTRIES, "[]"))
    prefs.edit().putString(KEY_ENTRIES, "[]").commit()
    arr
  }

  /**
   * Atomically extract (and clear) only the entries for [operation], leaving all
   * other operations in the inbox untouched. Returns the matching entries as a
   * JSONArray.
   */
  fun drainOperation(context: Context, operation: String): JSONArray = synchronized(lock) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val all = JSONArray(prefs.getString(KEY_ENTRIES, "[]"))
    val matched = JSONArray()
    val remaining = JSONArray()
    for (i in 0 until all.length()) {
      val entry = all.optJSONObject(i) ?: continue
      if (entry.optString("operation") == operation) {
        matched.put(entry)
      } else {
        remaining.put(entry)
      }
    }
    prefs.edit().putString(KEY_ENTRIES, remaining.toString()).commit()
    matched
  }

  /** Read entries without consuming them. */
  fun peek(context: Context): JSONArray = synchronized(lock) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    JSONArray(prefs.getString(KEY_ENTRIES, "[]"))
  }

  /** Set or clear the operation the JS layer just stashed for redirect stamping. */
  fun setPendingOperation(context: Context, operation: String?) {
    synchronized(lock) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(KEY_PENDING_OP, operation)
        .commit()
    }
  }

  /** Returns the last operation the JS layer stashed, or "payment" if none. */
  fun pendingOperation(context: Context): String = context
    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    .getString(KEY_PENDING_OP, "payment") ?: "payment"

  private const val KEY_PENDING_OP = "pending_operation"
}
