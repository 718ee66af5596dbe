/*
 * Callers bracket a payment handoff with the companion's start and stop. start passes the
 * notification text as an intent extra, and each onStartCommand rebuilds the notification with
 * that text and promotes the service under one fixed notification ID, so a repeated start replaces
 * the notification instead of adding one. buildNotification creates the low-importance channel
 * before the builder uses it.
 */
package expo.modules.cielodeeplink

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

// Foreground service that keeps the host app process in the foreground while
// a payment is handed off to another app, showing an ongoing notification.
class CieloHandoffService : Service() {

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or a missing extra falls back to the default text.
    val text = intent?.getStringExtra(EXTRA_TEXT) ?: "Pagamento em andamento"
    // A service launched through startForegroundService must call startForeground promptly, or the
    // system stops the app with an error.
    startForegroundCompat(buildNotification(text))
    // Not recreated if the process is killed.
    return START_NOT_STICKY
  }

  /**
   * Binding is not supported, so the service can only be started and stopped.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  private fun startForegroundCompat(notification: Notification) {
    // Android 10 introduced the typed overload (dataSync here), so fall back to
    // the plain call below that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
        NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
      )
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  private fun buildNotification(text: String): Notification {
    // On Android 8 and later a notification posted to a channel that does not exist is not shown.
    ensureChannel(this)
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("PdvUp")
      .setContentText(text)
      .setSmallIcon(android.R.drawable.ic_menu_upload)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "cielo_handoff"
    private const val NOTIFICATION_ID = 4711
    private const val EXTRA_TEXT = "text"

    fun start(context: Context, text: String) {
      val intent = Intent(context, CieloHandoffService::class.java)
        .putExtra(EXTRA_TEXT, text)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Android 8 and later restrict starting plain services from the background.
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, CieloHandoffService::class.java))
    }

    private fun ensureChannel(context: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val manager = context.getSystemService(NotificationManager::class.java) ?: return
      // Skips creation once the channel exists, so repeated starts reuse it.
      if (manager.getNotificationChannel(CHANNEL_ID) != null) return
      manager.createNotificationChannel(
        NotificationChannel(
          CHANNEL_ID,
          "Pagamento no terminal",
          NotificationManager.IMPORTANCE_LOW
        )
      )
    }
  }
}
