/*
 * Runs a local VPN whose routes cover only two DNS server addresses, so DNS traffic bound for them
 * enters a tunnel this app services. A CONNECT start command loads IP entries from the database on
 * a background thread. create() then passes a copy to HostsUpdater, establishes the interface and
 * starts five pool tasks: a selector loop and a tunnel for each of UDP and TCP, plus VpnRunnable.
 * VpnRunnable moves packets from the tunnel into per-protocol queues and writes back buffers from
 * one shared return queue. onDestroy interrupts the workers, then closes the selectors and
 * interface.
 */
package com.veltaza.kosherapp.host.source

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.annotation.Keep
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.data.database.KosherDatabase
import com.veltaza.kosherapp.host.broadcast.NetworkReceiver
import com.veltaza.kosherapp.view.activity.MainActivity
import unnamed.AppLog
import unnamed.BufferPool
import unnamed.HostsUpdater
import unnamed.IpEntry
import unnamed.Packet
import unnamed.TcpSelectorLoop
import unnamed.TcpTunnel
import unnamed.UdpSelectorLoop
import unnamed.UdpTunnel
import unnamed.VpnState
import unnamed.VpnStateManager
import java.io.Closeable
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

@Keep
class HostService : VpnService() {

    companion object {

        private val TAG: String = HostService::class.java.simpleName
        private val BROADCAST_VPN_STATE = HostService::class.java.name + ".VPN_STATE"
        private val ACTION_CONNECT: String = HostService::class.java.name + ".START"
        private val ACTION_DISCONNECT: String = HostService::class.java.name + ".STOP"

        /**
         * Set at the very start of create(), so a second CONNECT arriving during setup returns
         * early; cleared by onDestroy and onRevoke. It lives in the companion and is written only
         * inside this class.
         */
        var isRunning: Boolean = false
            private set
        const val VPN_ADDRESS = "192.0.2.1"
        const val VPN_ROUTE = "0.0.0.0"
        var VPN_DNS = "8.8.8.8"

        /**
         * Kept in the companion so onDestroy can interrupt the latest hosts thread; each create()
         * replaces it.
         */
        private var threadHandleHosts: Thread? = null

        val actionDisconnect get() = ACTION_DISCONNECT
        val actionConnect get() = ACTION_CONNECT
        val broadcastVpnState get() = BROADCAST_VPN_STATE

        /**
         * Null arguments are skipped and every close error is swallowed, so one failed close never
         * stops the rest.
         */
        fun closeAll(vararg closables: Closeable?) {
            for (closable in closables) {
                try {
                    closable?.close()
                } catch (ex: Exception) {
                    // Ignore closing exceptions
                }
            }
        }
    }

    /**
     * Refilled by the load thread in onStartCommand and copied by the hosts thread; both touch it
     * only inside synchronized(ipList).
     */
    private val ipList: ArrayList<IpEntry> = ArrayList<IpEntry>()
    /**
     * setupVPN uses these two addresses as both the only routes and the DNS servers.
     */
    private val ipV4 = "8.8.8.8"
    private val ipV6 = "2001:4860:4860::8888"

    private var vpnInterface: ParcelFileDescriptor? = null
    private var pendingIntent: PendingIntent? = null

    /**
     * Each selector is handed to both the selector loop and the tunnel of its protocol, together
     * with the matching lock below.
     */
    private var udpSelector: Selector? = null
    private var tcpSelector: Selector? = null
    /**
     * VpnRunnable puts parsed packets on the UDP or TCP queue; replies for both protocols come
     * back as raw buffers on networkToDeviceQueue.
     */
    private var deviceToNetworkUDPQueue: ConcurrentLinkedQueue<Packet>? = null
    private var deviceToNetworkTCPQueue: ConcurrentLinkedQueue<Packet>? = null
    private var netStateReceiver: NetworkReceiver? = null
    private var networkToDeviceQueue: ConcurrentLinkedQueue<ByteBuffer>? = null

    private var executorService: ExecutorService? = null

    private var udpSelectorLock: ReentrantLock? = null
    private var tcpSelectorLock: ReentrantLock? = null

    /**
     * Copies ipList under its lock, then calls HostsUpdater.update on the copy, so the update
     * holds no lock and runs off the caller's thread. create() calls this after the load thread
     * refilled ipList, so the copy holds the fresh entries.
     */
    private fun setupHostFile() {
        try {
            threadHandleHosts = object : Thread() {
                override fun run() {
                    val ips: MutableList<IpEntry> = ArrayList<IpEntry>()
                    synchronized(ipList) { ips.addAll(ipList) }
                    HostsUpdater.update(ips)
                }
            }

            threadHandleHosts!!.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Does nothing while an interface is already open.
     */
    private fun setupVPN() {
        if (vpnInterface == null) {
            val builder = Builder()
            // Host-length prefixes, so each address covers only itself.
            builder.addAddress("192.0.2.111", 32)
            builder.addAddress("fe80:49b1:7e4f:def2:e91f:95bf:fbb6:1111", 128)
            // Host routes: only traffic to these two addresses uses the tunnel. Since the DNS
            // servers below are the same addresses, name lookups are sent into it.
            builder.addRoute(ipV4, 32)
            builder.addRoute(ipV6, 128)
            builder.addDnsServer(ipV4)
            builder.addDnsServer(ipV6)
            // Bypass and per-app exclusion need API 21. The listed packages, including this app
            // itself, send their traffic outside the tunnel; the mail app only where installed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.allowBypass()
                builder.addDisallowedApplication("android")
                builder.addDisallowedApplication("com.veltaza.kosherapp")
                try {
                    builder.addDisallowedApplication("com.google.android.gm")
                } catch (e: PackageManager.NameNotFoundException) {
                    // not installed, so there is nothing to exclude
                }
            }
            try {
                // establish() gives null when the app lacks VPN consent; an exception here also
                // leaves vpnInterface null.
                vpnInterface = builder.setSession(getString(R.string.app_name)).establish()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // No interface means the VPN permission is missing; ask the user for it
            if (vpnInterface == null) {
                val vpnIntent = Intent(this, LaunchVPN::class.java)
                // A service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                vpnIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(vpnIntent)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * shutdownNow interrupts every pool worker; VpnRunnable then stops at its next loop check or
     * sleep. Besides the platform call, onStartCommand and create's error path call this directly.
     */
    override fun onDestroy() {
        if (threadHandleHosts != null) threadHandleHosts!!.interrupt()
        isRunning = false

        if (executorService != null) executorService!!.shutdownNow()

        cleanup()
        VpnStateManager.setState(VpnState.DISCONNECTED)
        super.onDestroy()
        AppLog.i(TAG, "Stopped")
    }

    /**
     * Marks the state, stops the service, then brings MainActivity forward on the main looper
     * after 2000 ms.
     */
    override fun onRevoke() {
        AppLog.w(TAG, "Revoked access")
        isRunning = false
        VpnStateManager.setState(VpnState.DISCONNECTING)
        stopSelf()

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {
            public override fun run() {
                val bringMainActivity = Intent(applicationContext,
                    MainActivity::class.java)
                bringMainActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(bringMainActivity)
            }
        }, 2000)
    }

    /**
     * Synchronized and guarded by isRunning, so when several CONNECT load threads reach here, only
     * the first sets up until isRunning is cleared.
     */
    @Synchronized
    private fun create() {
        if (isRunning) return

        isRunning = true
        setupHostFile()
        setupVPN()
        try {
            udpSelector = Selector.open()
            tcpSelector = Selector.open()
            deviceToNetworkUDPQueue = ConcurrentLinkedQueue<Packet>()
            deviceToNetworkTCPQueue = ConcurrentLinkedQueue<Packet>()
            networkToDeviceQueue = ConcurrentLinkedQueue<ByteBuffer>()

            udpSelectorLock = ReentrantLock()
            tcpSelectorLock = ReentrantLock()

            // Five threads for the five tasks below, so all loops run at once.
            executorService = Executors.newFixedThreadPool(5)
            executorService!!.submit(UdpSelectorLoop(networkToDeviceQueue, udpSelector, udpSelectorLock))
            executorService!!.submit(
                UdpTunnel(deviceToNetworkUDPQueue!!, networkToDeviceQueue!!, udpSelector!!, udpSelectorLock!!, this)
            )
            executorService!!.submit(TcpSelectorLoop(networkToDeviceQueue, tcpSelector, tcpSelectorLock))
            executorService!!.submit(
                TcpTunnel(deviceToNetworkTCPQueue!!, networkToDeviceQueue!!, tcpSelector!!, tcpSelectorLock!!, this)
            )
            // If setupVPN left no interface, this !! throws and the catch below runs.
            val vpnFileDescriptor = vpnInterface!!.fileDescriptor
            executorService!!.submit(
                VpnRunnable(vpnFileDescriptor, deviceToNetworkUDPQueue!!, deviceToNetworkTCPQueue!!, networkToDeviceQueue!!)
            )
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(BROADCAST_VPN_STATE).putExtra("running", true))
            VpnStateManager.setState(VpnState.CONNECTED)
            AppLog.i(TAG, "Started")
        } catch (e: Exception) {
            // On any failure the service stops and tears down, then setupVPN runs on the cleared
            // interface; if establish still gives null, it opens LaunchVPN.
            e.printStackTrace()
            stopSelf()
            onDestroy()
            setupVPN()
        }
    }

    /**
     * Drops the queue references, empties BufferPool and closes both selectors and the interface,
     * ignoring close errors. VpnRunnable keeps its own queue references, so nulling these fields
     * only detaches them here.
     */
    private fun cleanup() {
        deviceToNetworkTCPQueue = null
        deviceToNetworkUDPQueue = null
        networkToDeviceQueue = null
        BufferPool.clear()
        closeAll(udpSelector, tcpSelector, vpnInterface)
        if (vpnInterface != null) vpnInterface!!.close()
        vpnInterface = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, starts nothing, and neither does an unknown
        // action.
        if (intent != null) {
            // The constant is the receiver, so a null action simply fails the match.
            if (ACTION_DISCONNECT.equals(intent.action)) {
                stopSelf()
                onDestroy()
                // NOT_STICKY so the system doesn't restart a service the user stopped.
                return START_NOT_STICKY
            } else if (ACTION_CONNECT.equals(intent.action)) {
                // The database is read off the main thread. ipList is refilled from it on every
                // CONNECT, so entries are neither repeated nor kept after their removal.
                val ipLoadThread = Thread {
                    val db = KosherDatabase.requireIpListDao(this)
                    // A null DAO makes db!! throw, ending this thread before CONNECTING is set or
                    // create() runs.
                    val ips = db!!.getAllIps()
                    synchronized(ipList) {
                        ipList.clear()
                        ipList.addAll(ips)
                    }
                    VpnStateManager.setState(VpnState.CONNECTING)
                    // create() runs on this load thread after ipList holds the new entries.
                    create()
                }

                ipLoadThread.start()
            }
        }
        return START_STICKY
    }

    /**
     * One worker that both reads the tunnel and writes replies into it in a single polling loop.
     * Each pass does one read and writes at most one queued buffer, and it sleeps 10 ms only when
     * both sides were idle.
     */
    internal class VpnRunnable(
        private val vpnFileDescriptor: FileDescriptor,
        private val deviceToNetworkUDPQueue: ConcurrentLinkedQueue<Packet>,
        private val deviceToNetworkTCPQueue: ConcurrentLinkedQueue<Packet>,
        private val networkToDeviceQueue: ConcurrentLinkedQueue<ByteBuffer>
    ): Runnable {

        companion object {
            private val tag = VpnRunnable::class.java.simpleName
        }

        override fun run() {
            AppLog.i(tag, "Thread started")
            val vpnInput = FileInputStream(vpnFileDescriptor).getChannel()
            val vpnOutput = FileOutputStream(vpnFileDescriptor).getChannel()
            try {
                var bufferToNetwork: ByteBuffer? = null
                var dataSent = true
                var dataReceived: Boolean
                // shutdownNow sets the interrupt flag; the loop ends here, or through
                // InterruptedException if the flag is set during the sleep.
                while (!Thread.interrupted()) {
                    // A buffer handed to a queue is replaced; an unused one is cleared and reused
                    if (dataSent) {
                        bufferToNetwork = BufferPool.acquire()
                    } else {
                        bufferToNetwork!!.clear()
                    }
                    //Read from the vpn descriptor first. Read from the first packet in the
                    //file descriptor
                    dataReceived = vpnInput.read(bufferToNetwork) > 0
                    if (dataReceived) {
                        //Flip this buffer.  The limit becomes the current position, then position gets set to zero.
                        //This sets us up for reading the packet properties
                        bufferToNetwork?.flip()
                        // A packet that is neither UDP nor TCP is logged and dropped, and its
                        // buffer is reused on the next pass.
                        val packet = Packet(bufferToNetwork)

                        if (packet.isUDP) {
                          deviceToNetworkUDPQueue.offer(packet)
                          dataSent = true
                      } else if (packet.isTCP) {
                          deviceToNetworkTCPQueue.offer(packet)
                          dataSent = true
                      } else {
                          AppLog.e(tag, "Unknown packet type")
                          AppLog.e(tag, packet.toString())
                          dataSent = false
                      }
                    } else {
                        dataSent = false
                    }

                    // Producers must leave each buffer's position just after its last byte, since
                    // flip turns that into the limit. The loop writes until every byte is out,
                    // then returns the buffer to BufferPool.
                    val bufferFromDevice = networkToDeviceQueue.poll()
                    if (bufferFromDevice != null) {
                        bufferFromDevice.flip()
                        while (bufferFromDevice.hasRemaining()) vpnOutput.write(
                            bufferFromDevice
                        )
                        // dataReceived now means a buffer was written, so the idle check below
                        // covers both directions.
                        dataReceived = true

                        BufferPool.release(bufferFromDevice)
                    } else {
                        dataReceived = false
                    }

                    // TODO: Sleep-looping is not very battery-friendly, consider blocking instead
                    if (!dataSent && !dataReceived) Thread.sleep(10)
                }
            } catch (e: InterruptedException) {
                AppLog.i(tag, "Stopping")
            } catch (e: IOException) {
                // A read or write error ends this worker; the other pool tasks are not stopped
                // here.
                AppLog.w(tag, "Dropped " + e.message)
                e.printStackTrace()
            } finally {
                closeAll(vpnInput, vpnOutput)
            }
        }
    }
}
