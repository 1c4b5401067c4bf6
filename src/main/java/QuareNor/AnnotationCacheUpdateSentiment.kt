/*
 * Copies every entry of the given sentiment Annotation map into
 * Datahandler.pipelineSentimentAnnotationCache, keeping each key.
 */
package QuareNor

import edu.stanford.nlp.pipeline.Annotation

import java.util.concurrent.ConcurrentMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

fun annotationCacheUpdateSentiment(AnnotationspipelineSentiment: ConcurrentMap<String, Annotation>) {
    // The loop runs on Dispatchers.Default, yet runBlocking and join make this call synchronous
    // for its caller.
    return runBlocking {
        launch(Dispatchers.Default) {
            for ((key, value) in AnnotationspipelineSentiment) {
                Datahandler.pipelineSentimentAnnotationCache.put(key, value)
            }
            yield()
        }.join()
    }
}
