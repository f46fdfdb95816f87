/*
 * Connects two devices by finding each other with Android network service discovery and linking
 * them over an AndroidAsync WebSocket, so they can exchange text messages and send files one way,
 * from client to server. The publishing side registers a DNS-SD service and accepts a single
 * WebSocket on /websocket/. The discovering side resolves peers, connects as a client and runs a
 * short text handshake (hello, welcome, connection request, accept) before messages flow. A file
 * travels as an info string, binary chunks and a done string, and the server answers with a
 * receipt or a cancel. Socket threads share the sockets, the current file name, path, stream and
 * cancelled flag, and every listener callback is posted to the main looper.
 */
package com.melvorio.flutter_nearby_connections

import android.app.Activity
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdManager.RegistrationListener
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.WebSocket
import com.koushikdutta.async.http.server.AsyncHttpServer
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The context is used only to get NsdManager, and the activity only for its cache directory, where
 * received files go. Construction creates the HTTP server, but it does not listen on a port until
 * startPublish runs.
 */
class NsdHelper(context: Context, private val listener: NsdHelperListener, private val activity: Activity) {
    private var server: AsyncHttpServer? = null
    /**
     * Holds the one accepted peer socket on the server side. It is cleared by that socket's close
     * callback or by disconnect, and while it is set any further socket is refused.
     */
    private var serverConnection: WebSocket? = null

    /**
     * Together with fileSize this gives the receive progress ratio, which restarts at zero on each
     * File Info message.
     */
    private var receivedBytes = 0L
    private var fileSize = 0L
    /**
     * Shared by sending and receiving: a non-null value marks a transfer in progress. The end and
     * cancel paths clear it on the main thread after the listener has been told.
     */
    private var fileName: String? = null
    private var filePath: String? = null
    private var fileOutput: FileOutputStream? = null
    /**
     * Set by cancelling on either side; it stops chunk writes in the data callback and ends the
     * send loop.
     */
    private var cancelled = false

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    private var discoveryListener: NsdManager.DiscoveryListener? = null

    private var registrationListener: RegistrationListener? = null

    private var clientSocket: WebSocket? = null
    private var timeoutRunnable: Runnable? = null
    private var connected: Boolean = false

    /**
     * Own service name, used to skip our own service during discovery and sent as our name in the
     * connection request. Registration overwrites it with the name the system confirms.
     */
    private var serviceName: String = "Nearby Service"
    /**
     * Only resolved services on this port reach the listener.
     */
    private var servicePort: Int = 80

    /**
     * Name the client sent with its connection request. Receive-side callbacks report it as the
     * peer.
     */
    private var remoteName = ""

    init {
        startServer()
        remoteName = ""
    }

    /**
     * A Handler built without a looper binds to the thread that constructs this object; it only
     * runs the connect timeout.
     */
    private val handler = Handler()

    /**
     * Sets up the error log and the WebSocket route. Binding to a port is left to setServerPort.
     */
    private fun startServer() {
        server = AsyncHttpServer()
        server?.setErrorCallback {
            Log.e(
                TAG, "An error occurred", it
            )
        }
        // This path matches the URI that connectToServer builds, so two instances of this class
        // can talk to each other.
        server?.websocket("/websocket/") { webSocket, request ->
            if (serverConnection != null) {
                Log.d(TAG, "Server Socket too many connection = $webSocket")
                webSocket.close()
            } else {
                serverConnection = webSocket

                // connected to the server
                webSocket.setClosedCallback {
                    Log.d(TAG, "Server Socket closed")
                    Handler(Looper.getMainLooper()).post {
                        listener.onClientDisconnected(remoteName)
                        endTransaction("Client disconnected")
                        if (registrationListener == null) {
                            stopServer()
                        }
                        remoteName = ""
                    }
                    serverConnection = null
                }

                webSocket.setStringCallback {
                    // when receive a string
                    Log.d(TAG, "Server Socket receive string = $it")

                    // First handshake step; the welcome prompts the client to send its connection
                    // request.
                    if (it == "Hello Server") {
                        // reply welcome to client
                        SystemClock.sleep(50)
                        serverConnection?.send("Welcome Client!")
                    } else if (it.contains("Request Connection!")) {
                        // The text after the prefix is the client's name, e.g. "Request
                        // Connection!Kitchen" gives remoteName "Kitchen".
                        remoteName = it.replace("Request Connection!", "")
                        // reply accept connection to client
                        SystemClock.sleep(50)
                        serverConnection?.send("Server Accept Connection.")
                        Handler(Looper.getMainLooper()).post {
                            listener.onConnectRequest(remoteName)
                        }
                    } else if (it.contains("File Info<<!@\$&#>>")) {
                        cancelled = false
                        // Expected fields are label, size and name, e.g. "File Info", "2048",
                        // "a.txt". A size that is not a number makes toLong throw.
                        val res = it.split("<<!@\$&#>>")
                        if (res.size == 3) {
                            receivedBytes = 0
                            fileSize = res[1].toLong()
                            fileName = res[2]
                            // This may clear fileName when the name is rejected, hence the null
                            // check before reporting.
                            prepareReceiveFile()
                            if (fileName != null) {
                                Handler(Looper.getMainLooper()).post {
                                    listener.onReceiveProgress(
                                        remoteName, fileName!!, filePath!!, 0.0
                                    )
                                }
                            }
                        }
                    } else if (it.contains("File Done<<!@\$&#>>")) {
                        val res = it.split("<<!@\$&#>>")
                        if (res.size == 3) {
                            // A zero-length call closes the stream. It gives false if no stream
                            // was open, for example after an earlier chunk failed and the partial
                            // file was deleted.
                            val written = writeFileChunk(ByteArray(0), 0, false)
                            endTransaction(if (written) null else "File write failed")
                            SystemClock.sleep(50)
                            // Echoes the size and name back so the sender can end its side of the
                            // transfer. A file that could not be written is cancelled instead.
                            if (written) serverConnection?.send("File Received<<!@\$&#>>" + res[1] + "<<!@\$&#>>" + res[2])
                            else serverConnection?.send("Cancel File Receive<<!@\$&#>>" + res[2])
                        }
                    } else if (it.contains("Cancel File Send<<!@\$&#>>")) {
                        // This message carries two fields, label and file name; other lengths are
                        // ignored.
                        val res = it.split("<<!@\$&#>>")
                        if (res.size == 2) {
                            endTransaction("Transaction cancelled")
                        }
                    } else if (it == "Disconnect Client") {
                        // The peer asked to drop the link. Closing fires the close callback above,
                        // which reports the disconnect.
                        Handler(Looper.getMainLooper()).post {
                            serverConnection?.close()
                            serverConnection = null
                        }
                    } else {
                        // Any string that is not a protocol message is handed to the app as a chat
                        // message.
                        Handler(Looper.getMainLooper()).post {
                            listener.onMessage(remoteName, it)
                        }
                    }
                }

                // Binary frames are file chunks for the transfer that the last File Info opened.
                // Progress is bytes so far over the announced size, e.g. 16384 of 65536 gives
                // 0.25.
                webSocket.setDataCallback { emitter, bb ->
                    // when receive a ByteBuffer
                    if (!cancelled) {
                        val n = bb.remaining()
                        val b = bb.getBytes(n)
                        writeFileChunk(b, n, true)
                        receivedBytes += n
                        Handler(Looper.getMainLooper()).post {
                            val d = receivedBytes.toDouble() / fileSize
                            if (fileName != null) listener.onReceiveProgress(
                                remoteName, fileName!!, filePath!!, d
                            )
                        }
                    }
                    // Runs even when cancelled, so every incoming buffer is recycled.
                    bb.recycle()
                }
            }
        }
    }

    private fun prepareReceiveFile() {
        // fileName already holds the incoming name here, so this reset closes any old stream and
        // deletes any cached file of that same name.
        resetFileOutput()
        if (fileOutput == null) {
            val dir = activity.cacheDir.absolutePath + "/Nearby/"
            val path = File(dir)
            if (!path.exists()) {
                path.mkdirs()
            }
            // A name that resolves outside the Nearby directory is rejected. Clearing fileName
            // then means no progress or end is reported, and with no stream open the chunks are
            // not written.
            val file = fileInDir(dir, fileName!!)
            if (file == null) {
                Log.e("MyTag", "Upload file name rejected $fileName")
                fileName = null
                return
            }
            if (!file.exists()) {
                try {
                    file.createNewFile()
                } catch (e: IOException) {
                    Log.e("MyTag", "Upload file error $e")
                }
            } else {
                Log.e("MyTag", "Upload file exist $dir")
            }
            filePath = file.absolutePath
            try {
                // FileOutputStream truncates an existing file, so data is always written from the
                // start of the file.
                fileOutput = FileOutputStream(file)
            } catch (e: Exception) {
                // All other exceptions
                fileOutput = null
                Log.e("MyTag", "We have other problems..." + e.toString())
            }
        }
    }

    /**
     * Stops writes, tells the sender which file is dropped and deletes the partial file. fileName
     * stays set, so the transaction end still fires when the sender's cancel arrives.
     */
    fun cancelReceiving() {
        if (fileName != null) {
            cancelled = true
            serverConnection?.send("Cancel File Receive<<!@\$&#>>$fileName")
            resetFileOutput()
        }
    }

    /**
     * A non-null error discards the partial file; on success the written file is kept. The file
     * name and path go to the listener, and fileName is cleared in the same posted task.
     */
    private fun endTransaction(error: String?) {
        if (error != null) {
            resetFileOutput()
        }
        if (fileName != null) {
            // The name is taken now, as a client's close handler clears remoteName before the post.
            val remote = remoteName
            Handler(Looper.getMainLooper()).post {
                listener.onTransactionEnd(remote, fileName!!, filePath!!, error)
                this@NsdHelper.fileName = null
            }
        }
    }

    /**
     * Ends a send: the loop in sendFile stops on the flag, and the listener gets the file with
     * either a null error (receipt) or a reason.
     */
    private fun cancelTransfer(error: String?) {
        cancelled = true
        if (fileName != null) {
            Handler(Looper.getMainLooper()).post {
                listener.onTransferCancelled(fileName!!, filePath!!, error)
                this@NsdHelper.fileName = null
            }
        }
    }

    private fun resetFileOutput() {
        try {
            // Close errors are ignored; the stream is dropped either way.
            fileOutput?.close()
        } catch (e: Exception) {
        }
        fileOutput = null
        if (fileName != null) {
            val dir = activity.cacheDir.absolutePath + "/Nearby/"
            // Deletes the file named by fileName in the receive directory, whichever side set that
            // name.
            fileInDir(dir, fileName!!)?.delete()
        }
    }

    private fun fileInDir(dir: String, name: String): File? {
        return try {
            // Canonical paths resolve ".." and symlinks. Requiring the base plus a separator as
            // prefix also rejects the base itself and its siblings, e.g. base /c/Nearby with name
            // "../NearbyX/f" resolves to /c/NearbyX/f, which lacks the prefix "/c/Nearby/".
            // Failing canonicalization gives null.
            val base = File(dir).canonicalFile
            val file = File(base, name).canonicalFile
            if (file.path.startsWith(base.path + File.separator)) file else null
        } catch (e: IOException) {
            null
        }
    }

    private fun setServerPort(port: Int) {
        server?.listen(port)
    }

    private fun stopServer() {
        server?.stop()
    }

    /**
     * When n > 0 the chunk is appended. When n == 0 and cont is false the stream is closed. Any
     * write failure closes the stream and deletes the partial file, so later chunks are not
     * written. Gives false when the write fails or no stream is open.
     */
    private fun writeFileChunk(b: ByteArray, n: Int, cont: Boolean): Boolean {
        if (fileOutput == null) return false
        try {
            if (n > 0) {
                fileOutput?.write(b, 0, n)
            } else if (!cont) {
                fileOutput?.close()
                fileOutput = null
            }
        } catch (e: Exception) {
            resetFileOutput()
            return false
        }
        return true
    }

    /**
     * Runs in the coroutine from startFileTransfer, which set filePath first, so the !! on
     * filePath in the progress posts holds. The sleeps space the info, chunk and done messages
     * apart.
     */
    private fun sendFile(path: String) {
        val file = File(path)
        fileName = file.name
        val totalBytes: Long = file.length()
        Handler(Looper.getMainLooper()).post {
            listener.onSendProgress(file.name, filePath!!, 0.0)
        }
        if (clientSocket != null) {
            val msg = """File Info<<!@${'$'}&#>>$totalBytes<<!@${'$'}&#>>${file.name}"""
            clientSocket?.send(msg)
            SystemClock.sleep(50)

            // 32 KiB reads; e.g. a 100000-byte file goes as 32768, 32768, 32768 and 1696 bytes,
            // with progress about 0.33, 0.66, 0.98 and 1.0.
            val buf = ByteArray(1024 * 32)
            var fileInputStream: BufferedInputStream? = null
            try {
                // putting file into stream
                fileInputStream = BufferedInputStream(FileInputStream(file))

                var readnum = 0
                var sentnum = 0L
                do {
                    readnum = fileInputStream.read(buf, 0, buf.size)
                    if (readnum > 0) {
                        // The peer dropping mid-transfer ends the send with a cancel instead of
                        // writing to a closed socket.
                        if (clientSocket == null) {
                            cancelTransfer("Server disconnected")
                            fileInputStream.close()
                            return
                        }
                        // AndroidAsync frames the bytes later on its own thread, so each chunk
                        // is sent as a copy before buf is read into again.
                        clientSocket?.send(buf.copyOf(readnum), 0, readnum)
                        sentnum += readnum
                        val d = sentnum.toDouble() / totalBytes
                        Handler(Looper.getMainLooper()).post {
                            listener.onSendProgress(file.name, filePath!!, d)
                        }
                    }
                } while (readnum != -1 && !cancelled)
                fileInputStream.close()

                SystemClock.sleep(50)
                // The done message goes only if the socket is still there and the send was not
                // cancelled; the receiver then closes its file and answers with a receipt.
                if (clientSocket != null) {
                    val msg2 =
                        """File Done<<!@${'$'}&#>>$totalBytes<<!@${'$'}&#>>${file.name}"""
                    if (!cancelled) clientSocket?.send(msg2)
                } else {
                    cancelTransfer("Server disconnected")
                }
            } catch (e: IOException) {
                Log.e(
                    TAG, "Error Socket sendFile = $e"
                )
                e.printStackTrace()
                fileInputStream?.close()
                // A read failure is reported as a lost connection, the same as a missing socket.
                cancelTransfer("Server disconnected")
            }
        } else {
            cancelTransfer("Server disconnected")
        }
    }

    fun connectToServer(serviceName: String, address: String, port: Int) {
        // Ignored while a client socket exists, so at most one client connection is open at a
        // time.
        if (clientSocket != null) return
        connected = false

        // prepare the WebSocket URI
        val uri = String.format("ws://%s:%d/websocket/", address, port)

        // Replaces any earlier timeout. If the server has not accepted within 30 s the socket is
        // closed, and its close callback then reports the lost connection.
        if (timeoutRunnable != null) handler.removeCallbacks(timeoutRunnable!!)
        timeoutRunnable = Runnable {
            if (clientSocket != null && !connected) {
                Log.d(TAG, "Client Socket time out")
                clientSocket?.close()
            }
        }
        handler.postDelayed(timeoutRunnable!!, 30 * 1000L)

        // The callback runs on an AndroidAsync thread; a failed connect is reported as a lost
        // connection to this peer.
        AsyncHttpClient.getDefaultInstance().websocket(uri, null as String?) { e, ws ->
            if (e != null) {
                e.printStackTrace()
                Handler(Looper.getMainLooper()).post {
                    listener.onConnectionLost(serviceName, address, port)
                }
            } else {
                // Stored before the handshake so the timeout can find and close it.
                clientSocket = ws

                // connected to the server
                ws.send("Hello Server")

                ws.setClosedCallback {
                    Log.d(TAG, "Client Socket closed")
                    Handler(Looper.getMainLooper()).post {
                        listener.onConnectionLost(serviceName, address, port)
                    }
                    clientSocket = null
                    connected = false
                }

                ws.setStringCallback {
                    // when receive a string
                    Log.d(TAG, "Client Socket receive string = $it")

                    if (it == "Welcome Client!") {
                        // reply request connection to server
                        SystemClock.sleep(50)
                        // Sends our own name from the field, not the serviceName parameter, which
                        // names the peer.
                        clientSocket?.send("Request Connection!" + this@NsdHelper.serviceName)
                    } else if (it == "Server Accept Connection.") {
                        // The timeout still fires later but does nothing once this is true.
                        connected = true
                        Handler(Looper.getMainLooper()).post {
                            listener.onClientAccepted(serviceName, address, port)
                        }
                    } else if (it == "Server Reject Connection.") {
                        Handler(Looper.getMainLooper()).post {
                            listener.onConnectionLost(serviceName, address, port)
                        }
                        clientSocket?.close()
                        clientSocket = null
                        connected = false
                    } else if (it.contains("File Received<<!@\$&#>>")) {
                        // The server's receipt echoes size and name; the name it holds is taken,
                        // and cancelTransfer with a null error marks the send as done.
                        val res = it.split("<<!@\$&#>>")
                        if (res.size == 3) {
                            fileName = res[2]
                            cancelTransfer(null)
                        }
                    } else if (it.contains("Cancel File Receive<<!@\$&#>>")) {
                        val res = it.split("<<!@\$&#>>")
                        // The receiver dropped the file; the flag set here stops the send loop.
                        if (res.size == 2) {
                            cancelTransfer("Transaction cancelled")
                        }
                    } else if (it == "Disconnect Server") {
                        // Closing fires the close callback, which reports the lost connection.
                        clientSocket?.close()
                        clientSocket = null
                    } else {
                        Handler(Looper.getMainLooper()).post {
                            listener.onMessage(serviceName, it)
                        }
                    }
                }
            }
        }
    }

    fun startFileTransfer(filepath: String) {
        // Cleared before the send starts, so a cancel from an earlier transfer does not stop this
        // one.
        cancelled = false
        filePath = filepath
        // GlobalScope runs the send off the main thread, so the blocking reads and sleeps do not
        // hold up the UI.
        GlobalScope.launch {
            sendFile(filepath)
        }
    }

    fun cancelSending() {
        // Acts only while a transfer is named. The receiver then ends its transaction with
        // "Transaction cancelled".
        if (fileName != null) {
            cancelled = true
            clientSocket?.send("Cancel File Send<<!@\$&#>>$fileName")
        }
    }

    /**
     * Tells the peer on each role before closing, then clears the timeout and all file state. Any
     * partial received file is deleted.
     */
    fun disconnect() {
        Log.d(TAG, "disconnectSocket")
        // disconnect socket
        clientSocket?.send("Disconnect Client")
        SystemClock.sleep(50)
        clientSocket?.close()
        clientSocket = null

        serverConnection?.send("Disconnect Server")
        SystemClock.sleep(50)
        serverConnection?.close()
        serverConnection = null

        remoteName = ""

        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable!!)
            timeoutRunnable = null
        }

        resetFileOutput()
        fileName = null
        filePath = null
    }

    fun stopPublish() {
        // Cleared before disconnect, so a server close callback that runs later also sees no
        // registration and stops the server.
        registrationListener?.let { nsdManager.unregisterService(it) }
        registrationListener = null
        disconnect()
        stopServer()
    }

    fun stopDiscovery() {
        discoveryListener?.let { nsdManager.stopServiceDiscovery(it) }
        discoveryListener = null
        disconnect()
    }

    fun startPublish(name: String, type: String, port: Int) {
        // Clears any earlier registration and connection first, so calling this again restarts
        // publishing on the new port.
        stopPublish()
        setServerPort(port)
        // The listener must exist before registerService, which is handed the field.
        initRegistrationListener()
        val serviceInfo = NsdServiceInfo()
        serviceInfo.port = port
        serviceInfo.serviceName = name
        serviceInfo.serviceType = toServiceType(type)
        Log.d(TAG, "NSD startPublish serviceInfo: " + toServiceType(type))
        nsdManager.registerService(
            serviceInfo,
            NsdManager.PROTOCOL_DNS_SD,
            registrationListener
        )
    }

    fun startDiscovery(name: String, type: String, port: Int) {
        // Stores the name and port that onServiceFound and the resolver use to filter peers.
        stopDiscovery()
        serviceName = name
        servicePort = port
        initDiscoveryListener()
        nsdManager.discoverServices(toServiceType(type), NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    fun sendMessage(msg: String) {
        // send String
        val sock = clientSocket ?: (serverConnection ?: return)
        sock.send(msg)
    }

    /**
     * Adds a leading underscore only when the type has none anywhere, and appends "._tcp." when
     * missing; e.g. "chat" gives "_chat._tcp.", "_chat._tcp." is unchanged, and "my_chat" gives
     * "my_chat._tcp.".
     */
    private fun toServiceType(type: String): String {
        var t = type
        if (!t.contains("_")) t = "_$t"
        if (!t.endsWith("._tcp.")) {
            t = t + "._tcp."
        }
        return t
    }

    /**
     * Initialize a listener for Service Registration
     */
    private fun initRegistrationListener() {
        registrationListener = object : RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                // Keeps the name the system registered, which is the one discovery later compares
                // against.
                serviceName = serviceInfo.serviceName
                Log.d(TAG, "NSD Service registered: $serviceInfo")
                Handler(Looper.getMainLooper()).post {
                    listener.onServiceRegistered2(serviceInfo)
                }
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                // A failed registration leaves nothing to unregister, so stopPublish skips it.
                registrationListener = null
                Log.d(TAG, "NSD Service registration failed: $errorCode")
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "NSD Service unregistered: " + serviceInfo.serviceName)
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.d(TAG, "NSD Service unregistration failed: $errorCode")
            }
        }
    }

    /**
     * Initialize a listener for Service Discovery
     */
    private fun initDiscoveryListener() {
        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) {
                Log.d(TAG, "NSD Service discovery started")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.i(TAG, "NSD Discovery stopped: $serviceType")
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                Log.d(
                    TAG, "NSD Service discovery success " + service.serviceName
                )
                // Our own service shows up in discovery too and is skipped; every other service
                // gets its own resolve listener.
                if (service.serviceName == serviceName) {
                    Log.d(TAG, "NSD Same machine: $serviceName")
                } else {
                    nsdManager.resolveService(
                        service, ServiceResolveListener()
                    ) // resolve service to get address and port
                }
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                Log.e(TAG, "NSD service lost$service")
                // Replaces the literal text "\032" in the name with a space, as is done for
                // resolved services, before the listener sees it.
                service.serviceName = service.serviceName.replace("\\032", " ")
                Handler(Looper.getMainLooper()).post {
                    listener.onServiceLost2(service)
                }
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // Nothing is running after a failed start, so stopDiscovery will not try to stop
                // it.
                discoveryListener = null
                Log.e(TAG, "NSD Discovery failed: Error code: $errorCode")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(TAG, "NSD Discovery failed: Error code: $errorCode")
            }
        }
    }

    /**
     * Filters a second time after resolving: our own name and any port other than servicePort are
     * dropped, e.g. discovery with port 4000 ignores a peer on 4001.
     */
    private inner class ServiceResolveListener : NsdManager.ResolveListener {
        override fun onResolveFailed(
            serviceInfo: NsdServiceInfo, errorCode: Int
        ) {
            Log.e(TAG, "NSD Resolve failed $errorCode")
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            Log.e(TAG, "NSD Resolve Succeeded. $serviceInfo")
            if (serviceInfo.serviceName == serviceName) {
                return
            } else if (serviceInfo.port != servicePort) {
                Log.d(TAG, "NSD different port: " + servicePort + " service: " + serviceInfo.port)
                return
            }
            serviceInfo.serviceName = serviceInfo.serviceName.replace("\\032", " ")
            Log.e(
                TAG, "NSD Resolve Succeeded host. " + serviceInfo.host.hostAddress
            )
            Handler(Looper.getMainLooper()).post {
                listener.onServiceResolved(serviceInfo)
            }
        }
    }

    /**
     * Every callback is posted to the main looper. Send-side callbacks report the local file path,
     * and receive-side ones report the path in the cache directory.
     */
    interface NsdHelperListener {
        fun onClientAccepted(serviceName: String, address: String?, port: Int)
        fun onConnectionLost(serviceName: String, address: String?, port: Int)
        fun onServiceLost2(service: NsdServiceInfo)
        fun onServiceRegistered2(serviceInfo: NsdServiceInfo)
        fun onServiceResolved(serviceInfo: NsdServiceInfo)
        fun onTransactionEnd(remoteName: String, fileName: String, filePath: String, error: String?)
        fun onTransferCancelled(fileName: String, filePath: String, error: String?)
        fun onReceiveProgress(
            remoteName: String, fileName: String, filePath: String, progress: Double
        )

        fun onSendProgress(fileName: String, filePath: String, progress: Double)
        fun onClientDisconnected(remoteName: String)
        fun onConnectRequest(remoteName: String)
        fun onMessage(serviceName: String, message: String)
    }

    companion object {
        private const val TAG = "NsdHelper"
    }
}
