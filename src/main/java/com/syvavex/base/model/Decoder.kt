package com.syvavex.base.model

/**
 * The move encoding of the game protocol: each byte of a move is added, modulo 256, to the next character of the
 * string base (the game's number from TRNID, repeated), so that moves read only with the game they belong to.
 */
class Decoder {
    private var base: ByteArray = "-1".toByteArray(Charsets.US_ASCII)

    fun setStringBase(base: String) {
        this.base = (if (base.isEmpty()) "-1" else base).toByteArray(Charsets.US_ASCII)
    }

    fun encode(move: String): ByteArray {
        val bytes = move.toByteArray(Charsets.ISO_8859_1)
        return ByteArray(bytes.size) { (bytes[it] + base[it % base.size]).toByte() }
    }

    fun decode(bytes: ByteArray?): String {
        if (bytes == null) return ""
        val plain = ByteArray(bytes.size) { (bytes[it] - base[it % base.size]).toByte() }
        return String(plain, Charsets.ISO_8859_1)
    }
}
