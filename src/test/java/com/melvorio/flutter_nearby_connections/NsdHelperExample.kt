package com.melvorio.flutter_nearby_connections

import android.app.Activity
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * An example, not a test: two devices on this machine, with Robolectric as their Android. Alice
 * publishes "chat"; Bob discovers her, connects, and each sends the other a message; Bob sends a
 * small file and disconnects. Every listener callback is printed. Run it with
 * `mvn -B -q test -Dtest=NsdHelperExample`.
 */
@RunWith(RobolectricTestRunner::class)
class NsdHelperExample {
    /** A caller's listener: it prints each callback with its arguments. */
    class Device(private val name: String) : NsdHelper.NsdHelperListener {
        /**
         * Set in device() right after construction, since the helper needs this listener when it
         * is built and cannot be passed in through the constructor.
         */
        lateinit var helper: NsdHelper
        val heard = CopyOnWriteArrayList<String>()

        private fun print(callback: String, vararg args: Any?) {
            println("$name.$callback(${args.joinToString()})")
            // Only the callback name is kept, so waitFor returns as soon as that name has been
            // heard once, even if it was heard before the step being waited on.
            heard += callback
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            print("onServiceResolved", serviceInfo)
            // Connect to the address and port that discovery resolved.
            helper.connectToServer(serviceInfo.serviceName, serviceInfo.host.hostAddress!!, serviceInfo.port)
        }

        override fun onClientAccepted(serviceName: String, address: String?, port: Int) = print("onClientAccepted", serviceName, address, port)
        override fun onConnectionLost(serviceName: String, address: String?, port: Int) = print("onConnectionLost", serviceName, address, port)
        override fun onServiceLost2(service: NsdServiceInfo) = print("onServiceLost2", service)
        override fun onServiceRegistered2(serviceInfo: NsdServiceInfo) = print("onServiceRegistered2", serviceInfo)
        override fun onTransactionEnd(remoteName: String, fileName: String, filePath: String, error: String?) = print("onTransactionEnd", remoteName, fileName, filePath, error)
        override fun onTransferCancelled(fileName: String, filePath: String, error: String?) = print("onTransferCancelled", fileName, filePath, error)
        override fun onReceiveProgress(remoteName: String, fileName: String, filePath: String, progress: Double) = print("onReceiveProgress", remoteName, fileName, filePath, progress)
        override fun onSendProgress(fileName: String, filePath: String, progress: Double) = print("onSendProgress", fileName, filePath, progress)
        override fun onClientDisconnected(remoteName: String) = print("onClientDisconnected", remoteName)
        override fun onConnectRequest(remoteName: String) = print("onConnectRequest", remoteName)
        override fun onMessage(serviceName: String, message: String) = print("onMessage", serviceName, message)
    }

    /**
     * Both devices share one activity, so they share one NsdManager and its shadow is the one read
     * below.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun device(name: String) = Device(name).apply { helper = NsdHelper(activity, this, activity) }

    /** Runs the main looper, where the callbacks arrive, until the device has heard the callback. */
    private fun Device.waitFor(callback: String) {
        // 10_000_000_000 ns is ten seconds. On timeout it returns quietly instead of failing, and
        // the example goes on.
        val end = System.nanoTime() + 10_000_000_000
        while (callback !in heard && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives the socket threads time to deliver what the next idle() runs.
            Thread.sleep(10)
        }
    }

    @Test
    fun twoDevices() {
        // Binding port 0 picks a free port. Closing it with use frees the port for Alice.
        val alicePort = ServerSocket(0).use { it.localPort }
        val alice = device("Alice")
        val bob = device("Bob")
        alice.helper.startPublish("Alice", "chat", alicePort)
        alice.waitFor("onServiceRegistered2")
        // Bob is given Alice's port as well. NsdHelperTest shows that a resolved service on any
        // other port is ignored.
        bob.helper.startDiscovery("Bob", "chat", alicePort)

        // The network's part: Bob's discovery finds Alice's advertisement, which resolves to this
        // machine on her port.
        val nsd = shadowOf(activity.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val advertised = NsdServiceInfo().apply {
            serviceName = "Alice"
            serviceType = "_chat._tcp."
        }
        // The type is "chat" turned into "_chat._tcp.", with the trailing dot. A single discovery
        // listener is expected for it.
        nsd.getDiscoveryListeners("_chat._tcp.")!!.single().onServiceFound(advertised)
        // Port and host are set only here, because resolving is what supplies them.
        nsd.getResolveListeners(advertised)!!.single().onServiceResolved(advertised.apply {
            port = alicePort
            host = InetAddress.getByName("127.0.0.1")
        })
        bob.waitFor("onClientAccepted")
        alice.waitFor("onConnectRequest")

        bob.helper.sendMessage("Hello Alice")
        alice.waitFor("onMessage")
        alice.helper.sendMessage("Hello Bob")
        bob.waitFor("onMessage")

        val file = File(activity.filesDir, "note.txt").apply { writeText("A small file from Bob.") }
        bob.helper.startFileTransfer(file.path)
        // A send that succeeds ends on the sender's side with onTransferCancelled and a null
        // error, so this is the callback to wait for.
        bob.waitFor("onTransferCancelled")

        bob.helper.disconnect()
        alice.waitFor("onClientDisconnected")
    }
}
