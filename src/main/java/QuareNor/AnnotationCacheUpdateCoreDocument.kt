/*
 * Copies every entry of the given CoreDocument map into Datahandler.coreDocumentAnnotationCache
 * under the same keys.
 */
package QuareNor

import edu.stanford.nlp.pipeline.CoreDocument

import java.util.concurrent.ConcurrentMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

fun annotationCacheUpdateCoreDocument(coreDocumentpipelineMap: ConcurrentMap<String, CoreDocument>) {
    // runBlocking with join keeps the caller waiting until the copy loop on Dispatchers.Default
    // ends.
    return runBlocking {
        launch(Dispatchers.Default) {
            for ((key, value) in coreDocumentpipelineMap) {
                Datahandler.coreDocumentAnnotationCache.put(key, value)
            }
            yield()
        }.join()
    }
}
