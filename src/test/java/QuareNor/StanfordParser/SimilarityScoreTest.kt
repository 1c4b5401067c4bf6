/*
 * Scores annotated sentence pairs with Bot.score. A related pair must exceed 15500 and an
 * unrelated pair must stay under 1900. For a football question the football fixture must beat
 * stocks and cats. Passing back the first call's two cache values must give the same distance.
 */
package QuareNor.StanfordParser

import QuareNor.Bot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SimilarityScoreTest {

    @Test
    fun relatedSentencesScoreAboveTheLearningThresholdAndUnrelatedBelowTheReplyThreshold() {
        val sunday = Bot.annotate("I love playing football with my friends on sunday")
        val football = Bot.annotate(Bot.football)
        val stocks = Bot.annotate(Bot.stocks)
        val related = Bot.score(sunday, football).distance
        val unrelated = Bot.score(football, stocks).distance
        assertTrue(related > 15500, "related: $related")
        assertTrue(unrelated < 1900, "unrelated: $unrelated")
    }

    @Test
    fun theClosestCandidateScoresHighest() {
        val input = Bot.annotate("do you like playing football")
        // Each candidate is scored against the same input, and maxByOrNull takes the largest
        // distance, so a larger distance counts as closer here.
        val scores = listOf(Bot.football, Bot.stocks, Bot.cats).associateWith { Bot.score(input, Bot.annotate(it)).distance }
        assertEquals(Bot.football, scores.maxByOrNull { it.value }!!.key, scores.toString())
    }

    @Test
    fun cachedValuesGiveTheSameDistance() {
        val football = Bot.annotate(Bot.football)
        val stocks = Bot.annotate(Bot.stocks)
        val first = Bot.score(football, stocks)
        assertNotNull(first.cacheValue1)
        assertNotNull(first.cacheValue2)
        val cached = Bot.score(football, stocks, first.cacheValue1, first.cacheValue2)
        assertEquals(first.distance, cached.distance)
    }
}
