/*
 * Posts one ongoing notification under a fixed id each time the service is started, and cancels it
 * when the service is destroyed. The text is the pair set through setNotificationText, which is
 * kept in companion fields shared by every start. Without that pair, it is the app name and a
 * table-running line with the table number from the intent. Tapping the notification opens the
 * app's launch activity when the package has one.
 */
package com.syvavex.base.game.model

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.syvavex.base.R

/**
 * Shows the notification that the player's table is running while the player looks elsewhere, and removes it
 * when stopped. The extra "table_num" names the table.
 */
class NotificationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val tableNumber = intent?.getStringExtra(EXTRA_TABLE_NUM)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from Android O on; creating a channel whose id already exists adds no
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val open = packageManager.getLaunchIntentForPackage(packageName)
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title ?: getString(R.string.app_name))
            .setContentText(message ?: getString(R.string.notification_table_running, tableNumber ?: ""))
            .setOngoing(true)
        if (open != null) {
            // The pending intent is immutable, since recent Android versions require a mutability
            // flag.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
        }
        manager.notify(NOTIFICATION_ID, builder.build())
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_TABLE_NUM = "table_num"
        const val NOTIFICATION_ID = 1
        private const val CHANNEL = "table"
        /**
         * Never cleared here, so a text once set applies to every later start.
         */
        private var title: String? = null
        private var message: String? = null

        /** The text of the next notification, instead of the plain "your table is running". */
        @JvmStatic
        fun setNotificationText(title: String, message: String) {
            this.title = title
            this.message = message
        }
    }
}
