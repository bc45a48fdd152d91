package com.syvavex.base.data.network

import android.os.Handler
import android.os.Looper
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Owns the socket of one connection. Each packet travels as a frame: an unsigned 16-bit length, then that many
 * bytes, the first of which is the packet type. Messages to loopHandler: what=1 reads the frames that have
 * arrived, what=2 writes one packet (obj = its bytes), what=4 writes the quit packet and closes. Read packets and
 * the connection's fate are handed to the main thread.
 */
class SocketThread(
    private val host: String,
    private val port: Int,
    private val events: Events
) : Thread("SocketThread $host:$port") {

    interface Events {
        fun onConnected(thread: SocketThread, socket: Socket)
        fun onPacket(thread: SocketThread, type: Int, payload: ByteArray)
        fun onConnectionFailed(thread: SocketThread)
        fun onConnectionLost(thread: SocketThread)
        fun onQuit(thread: SocketThread)
    }

    @Volatile
    var loopHandler: Handler? = null
        private set

    private val mainHandler = Handler(Looper.getMainLooper())
    private var socket: Socket? = null
    private lateinit var input: DataInputStream
    private lateinit var output: DataOutputStream

    @Volatile
    private var closed = false

    override fun run() {
        Looper.prepare()
        try {
            val socket = Socket()
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            socket.tcpNoDelay = true
            this.socket = socket
            input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            output = DataOutputStream(socket.getOutputStream())
        } catch (e: IOException) {
            mainHandler.post { events.onConnectionFailed(this) }
            return
        }
        loopHandler = Handler(Looper.myLooper()!!) { message ->
            try {
                when (message.what) {
                    READ -> readFrames()
                    SEND -> write(message.obj as ByteArray)
                    QUIT -> {
                        write(message.obj as ByteArray)
                        close()
                        mainHandler.post { events.onQuit(this) }
                    }
                }
            } catch (e: IOException) {
                if (!closed) {
                    close()
                    mainHandler.post { events.onConnectionLost(this) }
                }
            }
            true
        }
        mainHandler.post { events.onConnected(this, socket!!) }
        Looper.loop()
    }

    private fun write(packet: ByteArray) {
        output.writeShort(packet.size)
        output.write(packet)
        output.flush()
    }

    /** Reads every complete frame that has arrived; a closed stream is a lost connection. */
    private fun readFrames() {
        val socket = socket ?: return
        while (true) {
            input.mark(1)
            socket.soTimeout = POLL_TIMEOUT_MS
            val first = try {
                input.read()
            } catch (e: SocketTimeoutException) {
                return
            }
            if (first == -1) throw IOException("Connection closed by the server")
            input.reset()
            socket.soTimeout = FRAME_TIMEOUT_MS
            val length = input.readUnsignedShort()
            if (length == 0) continue
            val frame = ByteArray(length)
            input.readFully(frame)
            val type = frame[0].toInt() and 0xFF
            val payload = frame.copyOfRange(1, frame.size)
            mainHandler.post { events.onPacket(this, type, payload) }
        }
    }

    /** Closes the socket and ends the thread's loop; safe to call from any thread. */
    fun close() {
        closed = true
        try {
            socket?.close()
        } catch (ignored: IOException) {
        }
        loopHandler?.looper?.quitSafely()
    }

    companion object {
        const val READ = 1
        const val SEND = 2
        const val QUIT = 4
        private const val CONNECT_TIMEOUT_MS = 10000
        private const val POLL_TIMEOUT_MS = 1
        private const val FRAME_TIMEOUT_MS = 10000
    }
}
