/*
 * Exercises package-level helpers around Datahandler's shared caches: copying annotation maps into
 * them, annotating a batch through an AnnotationCollector, keeping string pairs whose score passes
 * a requirement, and composing a reply from scored strings. Tests that touch the caches call
 * Bot.start() first. The first test snapshots stringCache and restores it in finally, because the
 * update task adds a string that later tests in the same JVM would otherwise see.
 */
package QuareNor

import com.google.common.collect.MapMaker
import edu.stanford.nlp.pipeline.Annotation
import edu.stanford.nlp.pipeline.CoreDocument
import java.util.concurrent.ConcurrentMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HelpersTest {

    /**
     * Maps each given string to a new Annotation of that text; called with no arguments it gives
     * an empty map that the helper under test is expected to fill.
     */
    private fun annotations(vararg strings: String): ConcurrentMap<String, Annotation> =
            MapMaker().makeMap<String, Annotation>().apply { strings.forEach { this[it] = Annotation(it) } }

    @Test
    fun annotationMapsAreCopiedIntoTheSharedCaches() {
        Bot.start()
        val before = HashMap(Datahandler.stringCache)
        try {
            val sentiment = annotations("helper sentiment")
            annotationCacheUpdateSentiment(sentiment)
            // assertSame, not assertEquals: the cache must hold the very object from the input
            // map, not an equal one.
            assertSame(sentiment["helper sentiment"], Datahandler.pipelineSentimentAnnotationCache["helper sentiment"])
            val document = CoreDocument("helper document")
            annotationCacheUpdateCoreDocument(MapMaker().makeMap<String, CoreDocument>().apply { this["helper document"] = document })
            assertSame(document, Datahandler.coreDocumentAnnotationCache["helper document"])
            val pipeline = annotations("helper pipeline")
            instantiatePipelineCache(pipeline)
            assertSame(pipeline["helper pipeline"], Datahandler.pipelineAnnotationCache["helper pipeline"])
            val sentiment2 = annotations("helper sentiment 2")
            instantiateSentimentCache(sentiment2)
            assertSame(sentiment2["helper sentiment 2"], Datahandler.pipelineSentimentAnnotationCache["helper sentiment 2"])
            val pipelineAnnotations = annotations()
            val sentimentAnnotations = annotations()
            // Both maps start empty and must end with exactly one key per distinct value of
            // stringCache.
            instantiateStringAnnotations(pipelineAnnotations, sentimentAnnotations)
            assertEquals(Datahandler.stringCache.values.toSet(), pipelineAnnotations.keys)
            assertEquals(Datahandler.stringCache.values.toSet(), sentimentAnnotations.keys)
            val pipeline2 = annotations("helper pipeline 2")
            runBlocking { annotationCachePipelineTask(pipeline2) }
            assertSame(pipeline2["helper pipeline 2"], Datahandler.pipelineAnnotationCache["helper pipeline 2"])
            val strings = annotations()
            val strings2 = annotations()
            // The new string must reach both output maps and stringCache; the finally block undoes
            // the stringCache change.
            runBlocking { annotationCacheUpdateTask(Bot.map("helper new string"), strings, strings2) }
            assertTrue(strings.containsKey("helper new string") && strings2.containsKey("helper new string"))
            assertTrue(Datahandler.stringCache.containsValue("helper new string"))
        } finally {
            Datahandler.stringCache.clear()
            Datahandler.stringCache.putAll(before)
        }
    }

    @Test
    fun aBatchIsAnnotatedThroughTheCollector() {
        Bot.start()
        val strings = listOf(Bot.football, Bot.stocks, Bot.cats)
        val collector = Datahandler.AnnotationCollector<Annotation>()
        val documents: ConcurrentMap<String, CoreDocument> = MapMaker().makeMap()
        runBlocking { multipleSuggestionRunBlocking(strings, Datahandler.pipeline, collector) }
        // Polls every 100 ms for up to 600 rounds, about a minute, until the collector holds one
        // annotation per string; on timeout the loop just ends and leaves the outcome to the
        // assertions below.
        for (i in 1..600) {
            if (collector.annotationsT.size == strings.size) break
            Thread.sleep(100)
        }
        runBlocking { multipleSuggestionCollectBlocking(collector, documents) }
        assertEquals(strings.toSet(), documents.keys)
        assertTrue(documents.values.all { it.sentences().isNotEmpty() })
    }

    @Test
    fun everyOrderedPairAboveTheRequirementIsKept() {
        val sunday = "I love playing football with my friends on sunday"
        val strings = listOf(sunday, Bot.football, Bot.stocks)
        val annotated = strings.associateWith { Bot.annotate(it) }
        // Builds a map from each string to one field of its Bot.Annotated; the !! fails the test
        // at once if that field is null.
        fun <T : Any> local(value: (Bot.Annotated) -> T?): ConcurrentMap<String, T> =
                MapMaker().makeMap<String, T>().apply { annotated.forEach { (s, a) -> this[s] = value(a)!! } }
        val kept = ArrayList<SimilarityMatrix>()
        runBlocking {
            // 15500.0 is the bound that SimilarityScoreTest expects the sunday/football pair to
            // exceed, while football/stocks should score under 1900, so only the football pair is
            // expected to be kept, once in each order.
            strComparringNoSentenceRelationMapTask(strings.toMutableList(), Int.MAX_VALUE, local { it.jmwe },
                    local { it.pipeline }, local { it.sentiment }, local { it.coreDoc }, 15500.0, kept)
        }
        assertEquals(setOf(sunday to Bot.football, Bot.football to sunday), kept.map { it.primaryString to it.secondaryString }.toSet())
    }

    @Test
    fun theReplyIsComposedFromTheBestScoringStrings() {
        Bot.annotate("do you like playing football")
        // best starts at -155000.0 and must end above zero, so the helper is expected to raise it.
        val best = Ref.DoubleRef().apply { element = -155000.0 }
        val relations = ArrayList<String>()
        getResponseFuturesRelations(listOf(Bot.stocks, Bot.cats, Bot.football), "do you like playing football", best, relations)
        assertEquals(listOf(Bot.stocks, Bot.cats, Bot.football), relations)
        assertTrue(best.element > 0)
        val reply = StringBuilder()
        // Reversing relations puts Bot.football first; the reply is expected to hold only that
        // string plus one space, leaving stocks and cats out.
        responseFutures(relations.reversed().toMutableList(), reply, 1000.0, Datahandler.instance, Bot.football)
        assertEquals(Bot.football + " ", reply.toString())
    }
}
