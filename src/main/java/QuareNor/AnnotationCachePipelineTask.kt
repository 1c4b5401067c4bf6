/*
 * Runs annotationCachePipelineJob as a child coroutine on Dispatchers.Default and suspends the
 * caller until it finishes.
 */
package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Because of the join, the cache copy is complete before the caller continues.
 */
suspend fun CoroutineScope.annotationCachePipelineTask(Annotationspipeline: ConcurrentMap<String, Annotation>)
        = launch(Dispatchers.Default) { annotationCachePipelineJob(Annotationspipeline) }.join()
