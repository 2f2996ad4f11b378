package tech.solnovia.sdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Reads the advertising id from Google Play services' advertising id service over its binder.
 * Blocks the calling thread, so it must not run on the main thread.
 */
internal class AaidProvider(private val context: Context) {

    /**
     * Empty when the service is missing or does not answer in time.
     */
    fun getAaid(): String = withService { binder ->
        transact(binder, GET_ID) { it.readString() }
    }.orEmpty()

    /**
     * True also when the service cannot be read, as no ad id is then available for tracking.
     */
    fun isLimitAdTrackingEnabled(): Boolean = withService { binder ->
        transact(binder, IS_LIMIT_AD_TRACKING_ENABLED, { it.writeInt(1) }) { it.readInt() != 0 }
    } ?: true

    private fun <T> withService(block: (IBinder) -> T): T? {
        val intent = Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE)
        if (context.packageManager.resolveService(intent, 0) == null) return null
        val binders = LinkedBlockingQueue<IBinder>(1)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                service?.let { binders.offer(it) }
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return null
        return try {
            binders.poll(SERVICE_TIMEOUT_MS, TimeUnit.MILLISECONDS)?.let(block)
        } finally {
            context.unbindService(connection)
        }
    }

    private fun <T> transact(binder: IBinder, code: Int, write: (Parcel) -> Unit = {}, read: (Parcel) -> T): T {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(SERVICE_INTERFACE)
            write(data)
            binder.transact(code, data, reply, 0)
            reply.readException()
            return read(reply)
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    private companion object {
        const val SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START"
        const val SERVICE_PACKAGE = "com.google.android.gms"
        const val SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"
        const val GET_ID = IBinder.FIRST_CALL_TRANSACTION
        const val IS_LIMIT_AD_TRACKING_ENABLED = IBinder.FIRST_CALL_TRANSACTION + 1
        const val SERVICE_TIMEOUT_MS = 10_000L
    }
}
