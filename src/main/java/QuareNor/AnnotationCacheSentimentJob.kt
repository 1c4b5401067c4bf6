/*
 * Copies each entry of the given map into Datahandler.pipelineSentimentAnnotationCache,
 * overwriting equal keys, then yields once.
 */
package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.yield

suspend fun annotationCacheSentimentJob(AnnotationspipelineSentiment: ConcurrentMap<String, Annotation>) {
    AnnotationspipelineSentiment.entries.forEach { Datahandler.pipelineSentimentAnnotationCache[it.key] =
        it.value }
    // This is the only suspension point, and it is reached only after the whole loop.
    yield()
}
