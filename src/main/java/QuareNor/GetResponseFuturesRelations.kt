/*
 * Scores strF against every other string in values_copy with SentimentAnalyzerTest, feeding it
 * Datahandler's stored annotations for strF and the cached annotations for each str1. A string is
 * added to concurrentRelations only when its distance beats the running best in
 * preRelationUserCounters, which is updated in place. runBlocking holds the caller until the loop
 * ends, so both outputs are filled when it returns.
 */
package QuareNor

import QuareNor.StanfordParser.SentimentAnalyzerTest
import QuareNor.StanfordParser.SentimentValueCache

import java.util.concurrent.Callable
import java.util.logging.Level
import java.util.logging.Logger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

fun getResponseFuturesRelations(values_copy: List<String>, strF: String, preRelationUserCounters: Ref.DoubleRef, concurrentRelations: MutableList<String>) {
    return runBlocking {
        launch(Dispatchers.Default) {
            for (str1 in values_copy) {
                if (strF != str1) {
                    // A string with no sentiment cache entry is passed on as null.
                    val sentimentCacheStr1: SentimentValueCache? = Datahandler.sentimentCachingMap.getOrDefault(str1, null)
                    val worker: Callable<SimilarityMatrix> = SentimentAnalyzerTest(strF, str1, SimilarityMatrix(strF, str1),
                                    Datahandler.strAnnoJMWE, Datahandler.jmweAnnotationCache.get(str1), Datahandler.strAnno, Datahandler.pipelineAnnotationCache.get(str1),
                                    Datahandler.strAnnoSentiment, Datahandler.pipelineSentimentAnnotationCache.get(str1), Datahandler.coreDoc, Datahandler.coreDocumentAnnotationCache.get(str1),
                                    null, sentimentCacheStr1)
                    try {
                        val getSMX: SimilarityMatrix? = worker.call()
                        if (getSMX != null) {
                            val scoreRelationLastUserMsg = getSMX.distance
                            // Only strictly rising scores are kept: against a start of 0.0,
                            // distances 0.3, 0.2, 0.5 add the first and third strings.
                            if (scoreRelationLastUserMsg > preRelationUserCounters.element) {
                                preRelationUserCounters.element = scoreRelationLastUserMsg
                                concurrentRelations.add(getSMX.getSecondaryString())
                            }
                        }
                    } catch (ex: Exception) {
                        // A failing comparison is logged and skipped, and the loop moves on to the
                        // next string.
                        Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
                    }
                }
            }
            yield()
        }.join()
    }
}
