package standin

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Another player in the stand-in game room, speaking the protocol directly. */
class RoomClient(name: String) : AutoCloseable {
    class Packet(val type: Int, val data: DataInputStream)

    private val socket = Socket("127.0.0.1", StandIns.GAME_PORT)
    private val output = DataOutputStream(socket.getOutputStream())
    private val packets = LinkedBlockingQueue<Packet>()
    var pid = -1
        private set

    init {
        val session = StandIns.api.openSession(StandIns.api.user(name) ?: StandIns.api.register(name, "secret"))
        Thread {
            val input = DataInputStream(socket.getInputStream())
            try {
                while (true) {
                    val frame = ByteArray(input.readUnsignedShort())
                    input.readFully(frame)
                    packets.put(Packet(frame[0].toInt() and 0xFF, DataInputStream(ByteArrayInputStream(frame, 1, frame.size - 1))))
                }
            } catch (e: Exception) {
            }
        }.apply { isDaemon = true }.start()
        send(127) { writeByte(0); writeUTF(name); writeUTF(session) }
        pid = await(127).data.readUnsignedShort()
    }

    fun send(type: Int, body: DataOutputStream.() -> Unit) {
        // The body is built in a buffer first so its length can prefix the frame; the lock stops
        // frames from concurrent senders interleaving.
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply { writeByte(type); body() }
        synchronized(output) {
            output.writeShort(bytes.size())
            output.write(bytes.toByteArray())
            output.flush()
        }
    }

    /** The next packet of the type that passes the check; others are skipped. */
    fun await(type: Int, check: (DataInputStream) -> Boolean = { true }): Packet {
        while (true) {
            // Packets of other types, and those failing the check, are dropped for good; ten
            // seconds with nothing arriving fails the test.
            val packet = packets.poll(10, TimeUnit.SECONDS) ?: error("no packet $type")
            if (packet.type != type) continue
            // A limit of 65536 bytes covers any body, since a frame's length fits an unsigned
            // short, so reset can rewind whatever check read.
            packet.data.mark(1 shl 16)
            if (check(packet.data)) {
                packet.data.reset()
                return packet
            }
        }
    }

    override fun close() = socket.close()
}
