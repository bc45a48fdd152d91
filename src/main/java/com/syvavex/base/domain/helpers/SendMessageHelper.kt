/*
 * Builds binary request frames for a game server and queues them for the client's socket thread.
 * Each send method writes a one-byte message code and then big-endian fields through a
 * DataOutputStream into an in-memory buffer. It then posts a copy of those bytes as the obj of an
 * android Message to the socket thread's loop handler, using what SEND, or QUIT in sendQuit. One
 * shared instance is built from a TCPClient through the companion holder. If the client, its
 * socket thread or its handler is null, nothing is posted.
 */
package com.syvavex.base.domain.helpers

import android.os.Message

import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.data.network.LagMode
import com.syvavex.base.data.network.PlayCommand
import com.syvavex.base.data.network.SocketThread
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.data.network.TableOpMode
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.TableOptions
import com.syvavex.base.utils.SingletonHolderUtils
import com.sebbia.utils.Log

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * The client is nullable, and every access goes through safe calls, so a missing connection turns
 * each send into a no-op rather than a crash.
 */
class SendMessageHelper(private var client: TCPClient?) {
    /**
     * The constructor reference lets the holder create the shared instance from the TCPClient
     * argument it is given.
     */
    companion object: SingletonHolderUtils<SendMessageHelper, TCPClient>(::SendMessageHelper)

    /**
     * The value goes on the wire as one signed byte in sendJoinTable, so LEAVE_S (-3) is sent as
     * 0xFD and LEAVE (-2) as 0xFE.
     */
    enum class JoinMode(val value: Int) {
        LEAVE_S(-3),
        LEAVE(-2),
        PLAY(0),
        WATCH(1),
        INVITED(2),
        WPLAY(3),
        RE_PLAY(4)
    }

    /**
     * Written as a single byte right after message code 10 in sendService.
     */
    enum class ServiceType(val value: Int) {
        EMAIL(1),
        R_TIMO(2),
        R_WAIT(3),
        PM_WAIT(4),
        AVATAR(5),
        ALERT(6),
        AVATAR_IMG(7)
    }

    /**
     * The frame is code 20 plus tid as two bytes, three bytes in all; writeShort keeps only the
     * low 16 bits, so a tid of 65536 goes out as 0.
     */
    fun sendGetGameProgress(tid: Int) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(20)
            dos.writeShort(tid)
            // Posting before close is fine, because toByteArray returns a copy of the buffer taken
            // at this point.
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (ignored: Exception) { }
    }

    /**
     * The layout is the same as sendPlay (code 4, command byte, pid, tid, six bytes), but sendPlay
     * rejects GET_DICE, so dice requests can only be built here.
     */
    fun sendDice(pid: Int, tid: Int) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(4)
            dos.writeByte(PlayCommand.GET_DICE.value)
            dos.writeShort(pid)
            dos.writeShort(tid)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * The length prefix is the UTF-8 byte count of command, written as one byte, so only its low 8
     * bits are sent. A 300-byte command, for example, is announced as 44.
     */
    fun sendCommand(pid: Int, tid: Int, cmd: Int, command: String) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(16)
            dos.writeShort(pid)
            dos.writeShort(tid)
            dos.writeShort(cmd)
            dos.writeByte(command.toByteArray().size)
            dos.write(command.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * The GET_DICE check throws before the try block, so this exception reaches the caller, unlike
     * stream errors, which are swallowed below.
     */
    fun sendPlay(command: PlayCommand, pid: Int, tid: Int) {
        if (command == PlayCommand.GET_DICE)
            throw RuntimeException("Use sendDice method to send GET_DICE command.")
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(4)
            dos.writeByte(command.value)
            dos.writeShort(pid)
            dos.writeShort(tid)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * Sends just the single byte 5. It is posted with what QUIT instead of SEND, so the socket
     * thread can tell it apart from ordinary frames.
     */
    fun sendQuit() {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(5)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.QUIT, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * Code 14 followed by the mode byte, two bytes in total.
     */
    fun sendAlive(mode: Byte) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(14)
            dos.writeByte(mode.toInt())
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * isExtendedMoveCommand chooses the layout after the shared header of code 13, tid (2 bytes)
     * and time (4 bytes). The legacy form adds a one-byte move.length and the decoder's encoding
     * of the move. The extended form uses writeUTF, with a two-byte length and modified UTF-8. For
     * "e2e4" the extended frame is 1+2+4+2+4 = 13 bytes.
     */
    fun sendMove(move: String, tid: Int, time: Int) {
        try {
            Log.d("Sending move to server: " + move + ", tid = " + tid + ", time = " + time)
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            if (!BaseApplication.getInstance().isExtendedMoveCommand) {
                dos.writeByte(13)
                dos.writeShort(tid)
                dos.writeInt(time)
                dos.writeByte(move.length)
                // If the client, data provider or decoder is null, write receives null and throws.
                // The catch below then drops the move without posting it.
                dos.write(client?.dataProvider?.decoder?.encode(move))
            } else {
                dos.writeByte(13)
                dos.writeShort(tid)
                dos.writeInt(time)
                dos.writeUTF(move)
            }
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (ignored: Exception) { }
    }

    /**
     * After code 3 and tid, the rest of the frame is whatever TableOptions.writeToStream emits.
     */
    fun sendTable(tid: Int, tblOptions: TableOptions) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(3)
            dos.writeShort(tid)
            tblOptions.writeToStream(dos)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
            Log.d("TCPClient.sendTable; tid = " + tid)
        } catch (e: Exception) {
        }
    }

    /**
     * The order here is mode, then tid, then pid, which is the reverse of the pid-then-tid order
     * used by sendPlay and sendInvite.
     */
    fun sendTableOp(pid: Int, tid: Int, mode: TableOpMode) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(15)
            dos.writeByte(mode.value)
            dos.writeShort(tid)
            dos.writeShort(pid)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * Code 9 plus a two-byte pid.
     */
    fun sendFingerPid(pid: Int) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(9)
            dos.writeShort(pid)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * Code 7, mode byte, pid, tid and time as an eight-byte long, 14 bytes in all. This is the
     * only send that logs when it fails.
     */
    fun sendLagMode(lagReq: LagMode, pid: Int, tid: Int, time: Long) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(7)
            dos.writeByte(lagReq.value)
            dos.writeShort(pid)
            dos.writeShort(tid)
            dos.writeLong(time)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
            Log.e("Cannot send lag")
        }
    }


    /**
     * Only a positive mode is recorded through addOutgoingMessages, with a null text stored as an
     * empty string. A null text still reaches writeUTF, which throws, so that message is recorded
     * locally but not sent.
     */
    fun sendMessage(pid: Int, text: String?, mode: Int) {
        if (mode > 0)
            client?.addOutgoingMessages(mode, text ?: "")
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(1)
            dos.writeShort(mode)
            dos.writeShort(pid)
            dos.writeUTF(text)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * Code 12, the invite type byte, then pid before tid.
     */
    fun sendInvite(pid: Int, tid: Int, type: InviteType) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(12)
            dos.writeByte(type.value)
            dos.writeShort(pid)
            dos.writeShort(tid)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * As in sendTableOp, tid is written before pid here, unlike sendInvite.
     */
    fun sendService(type: ServiceType, pid: Int, tid: Int) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(10)
            dos.writeByte(type.value)
            dos.writeShort(tid)
            dos.writeShort(pid)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * The join mode byte comes after the tid here, whereas other single-byte modes in this class
     * are written before the ids.
     */
    fun sendJoinTable(tid: Int, joinMode: JoinMode) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(2)
            dos.writeShort(tid)
            dos.writeByte(joinMode.value)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * The string sent is the app's locale string resource. The configuration locale read below is
     * used only for the log line.
     */
    fun sendLocale() {
        try {
            val context = BaseApplication.getInstance()
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(19)
            val loc = context.resources.configuration.locale
            dos.writeUTF(context.getString(R.string.locale))
            Log.d("Sending locale: " + loc.language)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * Code 127 and a zero byte come first. Null user or session values are sent as empty strings,
     * each one just a two-byte zero length, so a login with both null is 6 bytes.
     */
    fun sendLogin(usr: String?, session: String?) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(127)
            dos.writeByte(0)
            dos.writeUTF(usr ?: "")
            dos.writeUTF(session ?: "")
            Log.d("Sending login: " + usr)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * Code 18, a zero byte, then "android " followed by the app's versionName. If getPackageInfo
     * throws, the catch drops the frame without sending it.
     */
    fun sendIdentification() {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(18)
            dos.writeByte(0)
            val context = BaseApplication.getInstance()
            dos.writeUTF("android " + context.packageManager.getPackageInfo(context.packageName, 0).versionName)
            client?.socketThread?.loopHandler?.sendMessage(Message.obtain(client?.socketThread?.loopHandler, SocketThread.SEND, baos.toByteArray()))
            dos.close()
        } catch (e: Exception) {
        }
    }
}
