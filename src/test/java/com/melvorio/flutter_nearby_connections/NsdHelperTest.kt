/*
 * Drives real NsdHelper instances against each other over loopback sockets, using Robolectric's
 * shadow NsdManager to inspect the registration, discovery and resolve listeners the helpers leave
 * behind and to fire their callbacks by hand. Every helper comes from helper(), which records it
 * so tearDown can stop publishing. Each side's listener is a Recorder, and the test thread polls
 * its event lines with await, which spins the main looper because that is where callbacks are
 * delivered. Most tests start from connected() and then check the exact event strings that
 * messages, file transfers, cancellations and disconnects produce on both sides.
 */
package com.melvorio.flutter_nearby_connections

import android.app.Activity
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.WebSocket
import com.koushikdutta.async.http.server.AsyncHttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NsdHelperTest {
    /** Records each callback as one line, for example "accepted Alice 127.0.0.1". */
    class Recorder : NsdHelper.NsdHelperListener {
        /**
         * A copy-on-write list, so the test thread can iterate it while callbacks append lines
         * without needing a lock.
         */
        val events = CopyOnWriteArrayList<String>()
        override fun onClientAccepted(serviceName: String, address: String?, port: Int) { events += "accepted $serviceName $address" }
        override fun onConnectionLost(serviceName: String, address: String?, port: Int) { events += "lost $serviceName" }
        override fun onServiceLost2(service: NsdServiceInfo) { events += "service lost ${service.serviceName}" }
        override fun onServiceRegistered2(serviceInfo: NsdServiceInfo) { events += "registered ${serviceInfo.serviceName} ${serviceInfo.serviceType}" }
        override fun onServiceResolved(serviceInfo: NsdServiceInfo) { events += "resolved ${serviceInfo.serviceName}" }
        /**
         * A null error is printed as the word "null", which is how a successful receive shows up,
         * for example "end Bob photo.bin null".
         */
        override fun onTransactionEnd(remoteName: String, fileName: String, filePath: String, error: String?) { events += "end $remoteName $fileName $error" }
        override fun onTransferCancelled(fileName: String, filePath: String, error: String?) { events += "cancelled $fileName $filePath $error" }
        override fun onReceiveProgress(remoteName: String, fileName: String, filePath: String, progress: Double) { events += "receive $fileName" }
        override fun onSendProgress(fileName: String, filePath: String, progress: Double) { events += "send $fileName" }
        override fun onClientDisconnected(remoteName: String) { events += "disconnected $remoteName" }
        override fun onConnectRequest(remoteName: String) { events += "request $remoteName" }
        override fun onMessage(serviceName: String, message: String) { events += "message $serviceName $message" }
    }

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Tests read the listeners the helpers registered on the activity's NsdManager from this
     * shadow, and call their callbacks directly in place of a real network.
     */
    private val nsd = shadowOf(activity.getSystemService(Context.NSD_SERVICE) as NsdManager)
    /**
     * A port found by binding port 0 and closing the socket; Alice publishes on it and Bob's
     * discovery filters on it.
     */
    private val port = freePort()
    private val alice = Recorder()
    private val bob = Recorder()
    private val helpers = mutableListOf<NsdHelper>()
    /**
     * The directory where the assertions expect the receiving side to write incoming files.
     */
    private val nearby = File(activity.cacheDir, "Nearby")

    /**
     * Stops publishing on every helper created in the test, so a server does not outlive its test.
     */
    @After
    fun tearDown() = helpers.forEach { it.stopPublish() }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun helper(listener: Recorder) = NsdHelper(activity, listener, activity).also { helpers += it }

    /** Runs the main looper until the check holds, for at most ten seconds. */
    private fun await(what: String, check: () -> Boolean) {
        // 10_000_000_000 ns is ten seconds of wall-clock time.
        val end = System.nanoTime() + 10_000_000_000
        while (!check()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.nanoTime() > end) fail("timed out waiting for $what; Alice: ${alice.events}, Bob: ${bob.events}")
            // The short sleep gives socket threads time to post their work before the looper is
            // idled again.
            Thread.sleep(10)
        }
    }

    /**
     * Inside this extension, the two-argument call resolves to the class's await, with a check for
     * the exact event line.
     */
    private fun Recorder.await(event: String) = await(event) { event in events }

    /** Alice publishes "chat" on the port; Bob, discovering, connects to her and is accepted. */
    private fun connected(): Pair<NsdHelper, NsdHelper> {
        val a = helper(alice)
        a.startPublish("Alice", "chat", port)
        alice.await("registered Alice _chat._tcp.")
        val b = helper(bob)
        b.startDiscovery("Bob", "chat", port)
        // Bob connects directly rather than through resolution; startDiscovery still gives him the
        // name "Bob", which Alice reports as "request Bob".
        b.connectToServer("Alice", "127.0.0.1", port)
        bob.await("accepted Alice 127.0.0.1")
        alice.await("request Bob")
        return a to b
    }

    private fun info(name: String) = NsdServiceInfo().apply {
        serviceName = name
        serviceType = "_chat._tcp."
    }

    private fun resolved(name: String, servicePort: Int) = info(name).apply {
        port = servicePort
        host = InetAddress.getLoopbackAddress()
    }

    @Test
    fun publishAndConnect() {
        connected()
        assertNotNull(nsd.getRegistrationListener(info("Alice")))
    }

    @Test
    fun discoverySkipsOwnNameAndOtherPortAndUnescapesNames() {
        val b = helper(bob)
        b.startDiscovery("Bob", "chat", port)
        val discovery = nsd.getDiscoveryListeners("_chat._tcp.")!!.single()
        // A service carrying Bob's own name must not start a resolve.
        discovery.onServiceFound(info("Bob"))
        assertTrue(nsd.getResolveListeners(info("Bob")).isNullOrEmpty())

        // The name carries a DNS-SD decimal escape, and Bob is expected to report it as "Alice
        // Home".
        val peer = info("Alice\\032Home")
        discovery.onServiceFound(peer)
        val resolve = nsd.getResolveListeners(peer)!!.single()
        // The resolution on port + 1 must be dropped; the exact list below shows that only the one
        // on the discovery port reached the listener.
        resolve.onServiceResolved(resolved(peer.serviceName, port + 1))
        resolve.onServiceResolved(resolved(peer.serviceName, port))
        bob.await("resolved Alice Home")
        discovery.onServiceLost(info(peer.serviceName))
        bob.await("service lost Alice Home")
        assertEquals(listOf("resolved Alice Home", "service lost Alice Home"), bob.events)

        b.stopDiscovery()
        assertTrue(nsd.getDiscoveryListeners("_chat._tcp.").isNullOrEmpty())
    }

    @Test
    fun messagesReachTheOtherSide() {
        val (a, b) = connected()
        b.sendMessage("hi Alice")
        alice.await("message Bob hi Alice")
        a.sendMessage("hi Bob")
        bob.await("message Alice hi Bob")
    }

    private fun randomFile(name: String, size: Int) =
        File(activity.filesDir, name).apply { writeBytes(Random.nextBytes(size)) }

    @Test
    fun fileTransferArrivesWhole() {
        // 100_000 random bytes, so the byte-for-byte comparison would catch a lost, repeated or
        // reordered chunk.
        val file = randomFile("photo.bin", 100_000)
        val b = connected().second
        b.startFileTransfer(file.path)
        alice.await("end Bob photo.bin null")
        // On success the sender still gets onTransferCancelled, with a null error.
        bob.await("cancelled photo.bin ${file.path} null")
        assertArrayEquals(file.readBytes(), File(nearby, "photo.bin").readBytes())

        // A file that can't be written on the receiving side fails on both sides.
        File(nearby, "taken.bin/kept").mkdirs()
        // A directory of the same name already exists at the receiver's target path, so writing
        // the file there has to fail.
        val taken = randomFile("taken.bin", 10)
        b.startFileTransfer(taken.path)
        alice.await("end Bob taken.bin File write failed")
        bob.await("cancelled taken.bin ${taken.path} Transaction cancelled")
    }

    @Test
    fun sendingWithNoServerIsCancelled() {
        val file = randomFile("photo.bin", 10)
        // A helper that never connected has no server to send to.
        helper(bob).startFileTransfer(file.path)
        bob.await("cancelled photo.bin ${file.path} Server disconnected")
    }

    private val pipe = File(activity.filesDir, "pipe.bin")

    /** Bob sends from a named pipe, so the transfer stays open, part received, until the block ends. */
    private fun whileSendingFromPipe(cancel: (alice: NsdHelper, bob: NsdHelper) -> Unit) {
        val (a, b) = connected()
        // mkfifo needs a Unix-like host with that command on its path.
        ProcessBuilder("mkfifo", pipe.path).start().waitFor()
        // Opened read-write, the pipe does not wait for its reader.
        RandomAccessFile(pipe, "rw").use { writer ->
            b.startFileTransfer(pipe.path)
            // Once these 1000 bytes show up as the receiver's partial file, the transfer is known
            // to be in progress.
            writer.write(ByteArray(1000))
            await("partial file") { File(nearby, "pipe.bin").length() == 1000L }
            // Runs while the writer is still open, so the sender is blocked mid-file; the pipe
            // closes only after the block ends.
            cancel(a, b)
        }
    }

    @Test
    fun cancelSendingEndsTheReceiversTransaction() {
        whileSendingFromPipe { _, b ->
            b.cancelSending()
            alice.await("end Bob pipe.bin Transaction cancelled")
        }
        // A cancelled receive must leave no partial file behind.
        assertFalse(File(nearby, "pipe.bin").exists())
    }

    @Test
    fun cancelReceivingIsReportedToTheSender() = whileSendingFromPipe { a, _ ->
        a.cancelReceiving()
        bob.await("cancelled pipe.bin ${pipe.path} Transaction cancelled")
    }

    @Test
    fun disconnectWhileSendingEndsTheReceiversTransaction() = whileSendingFromPipe { _, b ->
        b.disconnect()
        alice.await("end Bob pipe.bin Client disconnected")
    }

    @Test
    fun disconnectOnEitherSideReachesTheOther() {
        val (a, b) = connected()
        b.disconnect()
        alice.await("disconnected Bob")
        // After a disconnect, the same client can connect again and is offered to Alice as a new
        // request.
        b.connectToServer("Alice", "127.0.0.1", port)
        alice.await("request Bob")
        a.disconnect()
        bob.await("lost Alice")
    }

    @Test
    fun stopPublishUnregistersAndRefusesConnections() {
        val a = helper(alice)
        a.startPublish("Alice", "chat", port)
        alice.await("registered Alice _chat._tcp.")
        a.stopPublish()
        assertNull(nsd.getRegistrationListener(info("Alice")))
        helper(bob).connectToServer("Alice", "127.0.0.1", port)
        // Once publishing stops, a connection attempt fails and is reported as a loss under the
        // name the caller passed.
        bob.await("lost Alice")
    }

    @Test
    fun connectionRulesAndErrors() {
        // A second client while one is connected is closed.
        connected()
        val carol = Recorder()
        // Carol is a third party connecting while Bob holds the connection.
        helper(carol).connectToServer("Alice", "127.0.0.1", port)
        carol.await("lost Alice")

        // Nothing listening.
        val dave = Recorder()
        // A fresh free port, so nothing is listening and the connect fails.
        helper(dave).connectToServer("Nobody", "127.0.0.1", freePort())
        dave.await("lost Nobody")

        // A peer that never accepts is closed after 30 s of the main looper's clock.
        val silent = AsyncHttpServer()
        val opened = CopyOnWriteArrayList<WebSocket>()
        silent.websocket("/websocket/") { ws, _ -> opened += ws }
        val silentPort = freePort()
        silent.listen(silentPort)
        val erin = Recorder()
        helper(erin).connectToServer("Silent", "127.0.0.1", silentPort)
        await("socket opened") { opened.isNotEmpty() }
        // idleFor advances the looper's virtual clock, so the timeout is measured on that clock:
        // at 29 s nothing has happened yet, and one more second crosses 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse("lost Silent" in erin.events)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        erin.await("lost Silent")
        silent.stop()
    }

    @Test
    fun fileNameOutsideNearbyIsWrittenNowhere() {
        helper(alice).startPublish("Alice", "chat", port)
        alice.await("registered Alice _chat._tcp.")
        // A client of the test's own, since a helper only ever sends a plain file name.
        val replies = CopyOnWriteArrayList<String>()
        // Connects on the same /websocket/ path the helpers use, so frames can be sent in the
        // protocol's format directly.
        val ws = AsyncHttpClient.getDefaultInstance().websocket("ws://127.0.0.1:$port/websocket/", null as String?, null).get()
        ws.setStringCallback { replies += it }
        // The backslash escapes Kotlin's string template, so the separator is sent exactly as
        // written; the frames are info with size 3, three bytes, then done.
        ws.send("File Info<<!@\$&#>>3<<!@\$&#>>../escape.txt")
        ws.send(byteArrayOf(1, 2, 3))
        ws.send("File Done<<!@\$&#>>3<<!@\$&#>>../escape.txt")
        await("Cancel File Receive") { replies.any { it.startsWith("Cancel File Receive") } }
        // escape.txt would land in cacheDir, the parent of Nearby, if the "../" were followed.
        assertFalse(File(activity.cacheDir, "escape.txt").exists())
        // The rejected file must produce no progress or end callbacks on Alice's side.
        assertTrue(alice.events.none { it.startsWith("receive") || it.startsWith("end") })
        ws.close()
    }
}
