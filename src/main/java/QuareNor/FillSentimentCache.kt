/*
 * Compacts each annotation in the given map and stores it under the same key in
 * Datahandler.pipelineSentimentAnnotationCache, then yields once at the end.
 */
package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.yield

suspend fun fillSentimentCache (pipelineSentimentAnnotations: ConcurrentMap<String,Annotation>){
    pipelineSentimentAnnotations.forEach {entry ->
        run {
            entry.value.compact()
            Datahandler.pipelineSentimentAnnotationCache[entry.key] = entry.value
        }
    }
    yield()
}
