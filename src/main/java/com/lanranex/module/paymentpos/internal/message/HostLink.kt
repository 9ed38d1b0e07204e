package com.lanranex.module.paymentpos.internal.message

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.connection.BaseConnection
import com.lanranex.module.paymentpos.internal.connection.HostEntry
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import java.io.IOException

/** The authorization host: DELCO_HOST_IP_1..5 with DELCO_HOST_PORT from the settings, tried in turn. */
internal class HostLink : BaseConnection() {
    override fun setup() {
        val port = SettingsManager.getValue(ConfigKey.DELCO_HOST_PORT)
        for (i in 1..5) {
            val ip = SettingsManager.getRawValue("${ConfigKey.DELCO_HOST_IP.name}_$i")
            if (ip.isNotEmpty() && port.isNotEmpty()) entries.add(HostEntry(ip, port.toInt()))
        }
    }

    /** Sends one request [frame] and returns the host's whole answer frame, its CRC checked. */
    suspend fun exchange(frame: ByteArray): ByteArray {
        if (entries.isEmpty()) throw IOException("Authorization host not configured (DELCO_HOST_IP_n, DELCO_HOST_PORT)")
        if (!connect()) throw IOException("Authorization host unreachable: " + entries.joinToString { "${it.host}:${it.port}" })
        try {
            if (!send(frame)) throw IOException("Authorization host ${current?.host}: the request could not be sent")
            var answer = ByteArray(0)
            // The answer may come in several reads: 0x02, the 4-byte length, the data, 0x03 and the CRC.
            while (answer.size < frameSize(answer)) {
                answer += receive(4096, TIMEOUT_MS)
                    ?: throw IOException("Authorization host ${current?.host}: no whole answer (closed or timed out)")
            }
            return checked(answer.copyOf(frameSize(answer)))
        } finally {
            disconnect()
        }
    }

    companion object {
        const val TIMEOUT_MS = 30000

        /** Size of the whole frame once its length is in: 0x02, length, data, 0x03, 2-byte CRC. */
        fun frameSize(head: ByteArray): Int = if (head.size < 5) 5 else PosMessage.readInt(head, 1) + 8

        /** The [frame] when its markers and CRC hold; an IOException otherwise. */
        fun checked(frame: ByteArray): ByteArray {
            val end = frame.size - 2
            if (frame.size < 8 || frame[0] != 2.toByte() || frame[end - 1] != 3.toByte() ||
                !Crc16.verify(frame, 0, end, frame.copyOfRange(end, frame.size))
            ) throw IOException("Authorization host answer refused: bad frame or CRC")
            return frame
        }
    }
}
