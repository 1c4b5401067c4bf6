/*
 * Feeds five chat lines to the content filter and expects three texts under keys 0 to 2, without
 * time, team or dead prefixes, brace tags, "abc" or the "!" command line.
 */
package QuareNor

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FilterContentTest {

    @Test
    fun chatPrefixesTagsAndCommandsAreCleanedAway() {
        val filtered = Datahandler.filterContent(Bot.map(
                "12:01 PM*(Counter-Terrorist) {red}hello there{white} friend",
                "abc",
                "!cmd please",
                "*DEAD* (Terrorist) nice shot mate",
                "10:00 AM*{green}good game"))
        assertEquals(setOf(0, 1, 2), filtered.keys)
        assertEquals(setOf("hello there  friend", "nice shot mate", "good game"), filtered.values.toSet())
    }
}
