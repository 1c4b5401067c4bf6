/*
 * Integration tests of the chat path, run in a fixed order. The first fills the buffer, triggers
 * learning and waits for the buffer to drain. It then checks that the related sentences reached
 * both the table and the cache while "!cmd football" and "abc" did not, and that a reply draws on
 * the learned sentences. The second drives DoStuff.doStuff with Mockito mocks of the Discord
 * objects. It checks that a mention gets a reply containing a stored sentence, that the bot's own
 * message is neither answered nor buffered, and that occupied ends false.
 */
package QuareNor

import DataLayer.DataMapper
import discord4j.common.util.Snowflake
import discord4j.core.GatewayDiscordClient
import discord4j.core.event.domain.message.MessageCreateEvent
import discord4j.core.`object`.entity.Message
import discord4j.core.`object`.entity.User
import discord4j.rest.entity.RestChannel
import java.util.Optional
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.argThat
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import reactor.core.publisher.Mono

/**
 * learning runs on the first checkIfUpdateStrings only, so it comes before the message handling
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ChatTest {

    @Test
    @Order(1)
    fun collectedMessagesAreLearnedAndBecomeReplyCandidates() {
        Bot.start()
        // This snapshot is restored in finally, so the second test and other classes see the cache
        // as Bot left it.
        val before = HashMap(Datahandler.stringCache)
        val related = listOf("I love playing football with my friends on sunday",
                "We love playing football with our friends on sunday",
                "They love playing football with their friends every sunday")
        try {
            // the stored rows have the ids 1, 2 and 4, as after a deleted row
            Datahandler.stringCache.clear()
            // zip pairs each id with a cached sentence in the snapshot's iteration order.
            listOf(1, 2, 4).zip(before.values).forEach { (id, s) -> Datahandler.stringCache[id] = s }
            val buffer = MessageResponseHandler.getStr()
            (related + listOf("!cmd football", "abc")).forEachIndexed { i, s -> buffer[i] = s }
            Datahandler.instance.checkIfUpdateStrings()
            // The test does not assume learning has finished when checkIfUpdateStrings returns. It
            // polls every 100 ms for up to 600 tries, about a minute, until the buffer is empty.
            for (i in 1..600) {
                if (MessageResponseHandler.getStr().isEmpty()) break
                Thread.sleep(100)
            }
            assertTrue(MessageResponseHandler.getStr().isEmpty())
            val stored = DataMapper.getAllStrings().values
            assertTrue(stored.containsAll(related), stored.toString())
            assertTrue(Datahandler.stringCache.values.containsAll(related + before.values))
            // The same exclusion is checked in the table and in the in-memory cache.
            for (learned in listOf(stored, Datahandler.stringCache.values)) {
                assertFalse(learned.contains("!cmd football") || learned.contains("abc"))
            }
            // The reply must contain one of the related sentences.
            val reply = Datahandler.instance.getResponseMsg("<@123> do you love playing football on sunday")
            assertTrue(related.any { reply.contains(it) }, reply)
        } finally {
            Datahandler.stringCache.clear()
            Datahandler.stringCache.putAll(before)
        }
    }

    @Test
    @Order(2)
    fun aMentionIsAnsweredAndCollectedButTheBotsOwnMessagesAreNot() {
        Bot.start()
        val self = Snowflake.of(1)
        val client = mock(GatewayDiscordClient::class.java)
        // The client's self id equals the single mention every mocked message reports, so each
        // message counts as mentioning the bot.
        `when`(client.selfId).thenReturn(self)
        val channel = mock(RestChannel::class.java)
        // Returning Mono.empty() lets the block() in doStuff complete at once.
        `when`(channel.createMessage(anyString())).thenReturn(Mono.empty())
        fun event(username: String, content: String): MessageCreateEvent {
            val author = mock(User::class.java)
            `when`(author.username).thenReturn(username)
            val message = mock(Message::class.java)
            `when`(message.author).thenReturn(Optional.of(author))
            `when`(message.content).thenReturn(content)
            `when`(message.userMentionIds).thenReturn(listOf(self))
            `when`(message.restChannel).thenReturn(channel)
            val event = mock(MessageCreateEvent::class.java)
            `when`(event.message).thenReturn(message)
            `when`(event.client).thenReturn(client)
            return event
        }
        DoStuff.doStuff(event("someone", "<@1> do you like playing football"), "bot")
        // The football question must be answered with the football sentence that Bot stored.
        verify(channel).createMessage(argThat<String> { it.contains(Bot.football) })
        assertTrue(MessageResponseHandler.getStr().containsValue("<@1> do you like playing football"))
        DoStuff.doStuff(event("bot", "<@1> I answer myself"), "bot")
        // No reply without the football sentence was sent, so the bot's own message produced no
        // second reply.
        verify(channel, never()).createMessage(argThat<String> { !it.contains(Bot.football) })
        assertFalse(MessageResponseHandler.getStr().containsValue("<@1> I answer myself"))
        // finally in doStuff clears the flag even after the early return for the bot's own
        // message.
        assertFalse(DoStuff.isOccupied())
    }
}
