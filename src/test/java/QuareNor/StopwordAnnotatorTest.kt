/*
 * Annotates one sentence and checks each token's stopword pair: "The", "on" and "the" are true in
 * both places, "cats" and "mat" are false in both, and "were" is true only in the second, which
 * fits its lemma "be" being listed while the word itself is not.
 */
package QuareNor

import edu.stanford.nlp.ling.CoreAnnotations
import edu.stanford.nlp.util.Pair
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StopwordAnnotatorTest {

    @Test
    fun theSentimentPipelineMarksStopwordsByWordAndLemma() {
        val tokens = Bot.annotate("The cats were on the mat").sentiment!!.get(CoreAnnotations.TokensAnnotation::class.java)
        val marks = tokens.associate { it.word() to it.get(StopwordAnnotator::class.java) }
        assertEquals(Pair(true, true), marks["The"])
        assertEquals(Pair(true, true), marks["on"])
        assertEquals(Pair(true, true), marks["the"])
        assertEquals(Pair(false, false), marks["cats"])
        assertEquals(Pair(false, false), marks["mat"])
        assertEquals(Pair(false, true), marks["were"])
    }
}
