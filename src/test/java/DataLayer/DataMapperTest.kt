/*
 * Checks against a real database that stored sentences, including accented and emoji characters,
 * come back unchanged. It also checks that an empty insert adds nothing and that initiateMYSQL
 * loads the rows into Datahandler's string cache. The cache is restored in finally.
 */
package DataLayer

import QuareNor.Bot
import QuareNor.Datahandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DataMapperTest {

    @Test
    fun storedSentencesComeBackUnchangedAndFillTheStringCache() {
        val before = HashMap(Datahandler.stringCache)
        try {
            Bot.clearTable()
            DataMapper.createTables()
            DataMapper.InsertMYSQLStrings(Bot.map("the weather is nice today", "café ☕ time"))
            DataMapper.InsertMYSQLStrings(Bot.map())
            // Comparing lists checks the order of ids as well as the contents.
            assertEquals(listOf("the weather is nice today", "café ☕ time"), DataMapper.getAllStrings().values.toList())
            Datahandler.stringCache.clear()
            Datahandler.instance.initiateMYSQL()
            assertTrue(Datahandler.stringCache.values.containsAll(listOf("the weather is nice today", "café ☕ time")))
        } finally {
            Datahandler.stringCache.clear()
            Datahandler.stringCache.putAll(before)
        }
    }
}
