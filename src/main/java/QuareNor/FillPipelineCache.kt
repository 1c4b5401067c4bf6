/*
 * Compacts each annotation in the given map and stores it under the same key in
 * Datahandler.pipelineAnnotationCache, then yields once.
 */
package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.yield

suspend fun fillPipelineCache (pipelineAnnotations: ConcurrentMap<String, Annotation>){
    pipelineAnnotations.forEach {entry ->
        run {
            entry.value.compact()
            Datahandler.pipelineAnnotationCache[entry.key] = entry.value
        }
    }
    yield()
}
