package QuareNor;

import com.google.common.collect.MapMaker;
import java.util.concurrent.ConcurrentMap;

/**
 * the buffer of chat messages that are not learned yet
 */
public class MessageResponseHandler {

    /**
     * concurrencyLevel is a sizing hint for concurrent writers.
     */
    private static ConcurrentMap<Integer, String> str = new MapMaker().concurrencyLevel(6).makeMap();

    public static ConcurrentMap<Integer, String> getStr() {
        return str;
    }

    /**
     * Code that fetched the map before this call keeps writing to the old one.
     */
    public static void setStr(ConcurrentMap<Integer, String> str) {
        MessageResponseHandler.str = str;
    }
}
