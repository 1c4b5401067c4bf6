/*
 * Loads the multi-word expression singleton, annotates three sentences and gathers the lemma of
 * each expression found across their sentences. It expects "look up", then "ice cream" and "new
 * york" in sentence order and lowercase, and nothing for "The cat sleeps". An empty input list
 * must give an empty result.
 */
package QuareNor

import edu.stanford.nlp.ling.CoreAnnotations
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PipelineJMWESingletonTest {

    @Test
    fun multiWordExpressionsAreFoundByLemma() {
        PipelineJMWESingleton.getINSTANCE()
        val annotations = PipelineJMWESingleton.INSTANCE.getJMWEAnnotation(listOf(
                "I will look up the word tomorrow", "We ate ice cream in New York", "The cat sleeps"))
        val expressions = annotations.mapValues { (_, annotation) ->
            annotation.get(CoreAnnotations.SentencesAnnotation::class.java)
                    .flatMap { it.get(PipelineJMWESingleton.JMWEAnnotation::class.java) }.map { it.lemma() }
        }
        assertEquals(listOf("look up"), expressions["I will look up the word tomorrow"])
        assertEquals(listOf("ice cream", "new york"), expressions["We ate ice cream in New York"])
        assertEquals(listOf<String>(), expressions["The cat sleeps"])
        assertTrue(PipelineJMWESingleton.INSTANCE.getJMWEAnnotation(listOf()).isEmpty())
    }
}
