/*
 * Drives full replies. A mention must be answered with the stored football sentence and neither
 * other fixture, and an emptied string cache must give a fixed text. Chat datagrams sent to two
 * listening ports must come back, containing that sentence, on the paired reply ports.
 */
package QuareNor

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReplyTest {

    @Test
    fun aMentionIsAnsweredWithTheClosestStoredSentence() {
        Bot.start()
        val reply = Datahandler.instance.getResponseMsg("<@123> do you like playing football")
        assertTrue(reply.contains(Bot.football), reply)
        assertFalse(reply.contains(Bot.stocks) || reply.contains(Bot.cats), reply)
    }

    @Test
    fun anEmptyStringCacheGivesTheFixedText() {
        Bot.start()
        // Snapshot so that the finally block can refill the cache after it is cleared for the
        // test.
        val before = HashMap(Datahandler.stringCache)
        try {
            Datahandler.stringCache.clear()
            assertEquals("failure, preventing stuckness", Datahandler.instance.getResponseMsg("<@123> do you like playing football"))
        } finally {
            Datahandler.stringCache.putAll(before)
        }
    }

    @Test
    fun gameChatDatagramsAreAnsweredOnTheReplyPorts() {
        Bot.start()
        val localhost = InetAddress.getByName("127.0.0.1")
        DatagramSocket(48479, localhost).use { reply1 ->
            DatagramSocket(48476, localhost).use { reply2 ->
                Thread { Datahandler.instance.update_autismo_socket_msg() }.apply { isDaemon = true }.start()
                Thread.sleep(2000)
                // the second socket comes first: it answers while the first stays silent
                for ((port, reply) in listOf(48471 to reply2, 48480 to reply1)) {
                    val message = "clientmessage:do you like playing football".toByteArray()
                    DatagramSocket().use { it.send(DatagramPacket(message, message.size, localhost, port)) }
                    // Waits up to two minutes for the reply before receive throws a timeout.
                    reply.soTimeout = 120000
                    val packet = DatagramPacket(ByteArray(4096), 4096)
                    reply.receive(packet)
                    // Only the first packet.length bytes of the 4096-byte buffer hold the reply.
                    assertTrue(String(packet.data, 0, packet.length).contains(Bot.football))
                }
            }
        }
    }
}
