/*
 * Runs annotationCacheStringsJob on Dispatchers.Default as a child of the receiver scope and waits
 * until it ends.
 */
package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * After the join, both passed maps and Datahandler.stringCache hold the strings read from strmap.
 */
suspend fun CoroutineScope.annotationCacheUpdateTask(strmap: ConcurrentMap<Int, String>, Annotationspipeline: ConcurrentMap<String,
        Annotation>, AnnotationspipelineSentiment: ConcurrentMap<String, Annotation>)
        = launch(Dispatchers.Default) { annotationCacheStringsJob(strmap, Annotationspipeline, AnnotationspipelineSentiment) }.join()
