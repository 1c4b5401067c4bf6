/*
 * Starts the bot. It prepares the database connection, the language-processing singletons, the
 * annotation maps, the parser and the string cache. Then it logs into Discord through an API base
 * taken from the settings and hands each incoming message to DoStuff. The Discord client is built
 * only after these initialisation calls finish.
 */
package PresentationLayer;

import DataLayer.settings;

import QuareNor.Datahandler;
import QuareNor.DoStuff;
import QuareNor.PipelineJMWESingleton;

import discord4j.core.DiscordClient;
import discord4j.core.DiscordClientBuilder;
import discord4j.core.GatewayDiscordClient;
import discord4j.core.event.domain.message.MessageCreateEvent;
import discord4j.rest.request.RouterOptions;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscordHandler {
	
	public static void main(String[] args) {

		try 
        {
			Datahandler.instance.initiateMYSQL();
			System.out.println("finished initiating MYSQL");
		}
        catch (SQLException | IOException ex) 
        {
            // A database failure is only logged, and startup continues without it.
            Logger.getLogger(DiscordHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
		PipelineJMWESingleton.getINSTANCE(); // needs to preemptive hit the singleton, so it's init'd. 
		Datahandler.instance.instantiateAnnotationMapJMWE();
		Datahandler.instance.shiftReduceParserInitiate();
		Datahandler.instance.instantiateAnnotationMap();
		System.out.println("FINISHED ALL ANNOTATIONS");
		Datahandler.instance.updateStringCache();
		
		
		String token = new settings().getDiscordToken();
		// the API base comes from the settings; the gateway URL is asked of that base
		DiscordClient client = DiscordClientBuilder.create(token)
				.setExtraOptions(o -> new RouterOptions(o.getAuthorizationScheme(), o.getToken(), o.getReactorResources(),
						o.getExchangeStrategies(), o.getResponseTransformers(), o.getGlobalRateLimiter(),
						o.getRequestQueueFactory(), new settings().getDiscordApiUrl()))
				.build();
		// Blocks until login completes, so the bot's own username can be fetched next.
		GatewayDiscordClient gateway = client.login().block();
		String usernameBot = gateway.getSelf().block().getUsername();
		
		// Runs on its own thread so the message subscription below is not held up.
		new Thread(() -> Datahandler.instance.update_autismo_socket_msg()).start();
		
		//main logic (input handling)
		gateway.on(MessageCreateEvent.class)
		    .subscribe(event -> {
		    	// Messages that arrive while DoStuff reports it is occupied are dropped, not
		    	// queued.
		    	if(!DoStuff.isOccupied()) {
		    		DoStuff.doStuff(event, usernameBot);
		    	}
		    });
		
		// Keeps the main thread alive until the gateway disconnects.
		gateway.onDisconnect().block();
		
	}
		

}
