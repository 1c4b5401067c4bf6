/*
 * Copies each string-to-Annotation entry of the given map into
 * Datahandler.pipelineAnnotationCache.
 */
package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.yield

suspend fun annotationCachePipelineJob(Annotationspipeline: ConcurrentMap<String, Annotation>) {
    // Equal keys are overwritten, and the loop has no suspension point, so it cannot be cancelled
    // midway.
    Annotationspipeline.entries.forEach { Datahandler.pipelineAnnotationCache[it.key] = it.value }
    yield()
}
