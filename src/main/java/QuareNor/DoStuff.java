/*
 * Handles one incoming chat message. It skips the bot's own messages, appends the content to the
 * shared buffer of unlearned strings, and replies when the bot's own id is among the mentions. It
 * then lets Datahandler check whether the buffered strings should be learned. The static occupied
 * flag is true while a call runs and is cleared in finally, and isOccupied exposes it.
 */
package QuareNor;

import discord4j.core.event.domain.message.MessageCreateEvent;
import discord4j.core.object.entity.Message;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * handles one chat message: collects it for learning and answers it when it mentions the bot
 */
public class DoStuff {

    /**
     * volatile makes the writes in doStuff visible to threads that call isOccupied.
     */
    private static volatile boolean occupied = false;

    public static boolean isOccupied() {
        return occupied;
    }

    public static void doStuff(MessageCreateEvent event, String usernameBot) {
        occupied = true;
        try {
            Message message = event.getMessage();
            // the bot's own messages are neither answered nor learned from
            if (message.getAuthor().map(user -> user.getUsername().equals(usernameBot)).orElse(false)) {
                return;
            }
            String content = message.getContent();
            ConcurrentMap<Integer, String> str = MessageResponseHandler.getStr();
            // The key is the buffer's current size: with keys 0 to n-1 present, the new message
            // gets key n.
            str.put(str.size(), content);
            // Empty content is still buffered but never answered.
            if (!content.isEmpty() && message.getUserMentionIds().contains(event.getClient().getSelfId())) {
                String responseMsg = Datahandler.instance.getResponseMsg(content);
                // block() waits for the send to finish before the learning check runs.
                message.getRestChannel().createMessage(responseMsg).block();
            }
            Datahandler.instance.checkIfUpdateStrings();
        } catch (CustomError | RuntimeException ex) {
            Logger.getLogger(DoStuff.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            occupied = false;
        }
    }
}
