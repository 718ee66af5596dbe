package expo.modules.cielodeeplink

import android.content.Context
import org.json.JSONObject

/**
 * "Frente de caixa" cash entry: carries the amount captured by
 * CieloCashFrontActivity back to the JS layer.
 *
 * Both producer and consumer go through the same SharedPreferences, guarded by
 * a lock and written with synchronous commit().
 */
object CieloCashFront {
  private const val PREFS = "cielo_cash_front"
  // Latest captured entry awaiting consumption by the JS layer.
  private const val KEY_PENDING = "pending"
  // Most recent entry, kept for inspection/debugging (never auto-cleared).
  private const val KEY_LAST = "last"
  private val lock = Any()

  /** Store a captured front-keypad return (raw amount + context). */
  fun store(context: Context, entry: JSONObject) {
    synchronized(lock) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(KEY_PENDING, entry.toString())
        .putString(KEY_LAST, entry.toString())
        .commit() // synchronous so the consumer can never race the producer
    }
  }

  /** Atomically take the pending entry (if any), clearing it. Null when none. */
  fun consume(context: Context): JSONObject? = synchronized(lock) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val raw = prefs.getString(KEY_PENDING, null) ?: return@synchronized null
    prefs.edit().remove(KEY_PENDING).commit()
    parse(raw)
  }

  /** Most recent entry without consuming it (debug / UI status). */
  fun peekLast(context: Context): JSONObject? = synchronized(lock) {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_LAST, null) ?: return@synchronized null
    parse(raw)
  }

  private fun parse(raw: String): JSONObject? = try {
    JSONObject(raw)
  } catch (_: Exception) {
    null
  }
}
