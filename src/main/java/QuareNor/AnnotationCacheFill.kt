/*
 * Copies each key and CoreDocument from the given map into Datahandler's annotation cache on a
 * Default-dispatcher coroutine, blocking the caller until the copy finishes.
 */
package QuareNor

import edu.stanford.nlp.pipeline.CoreDocument

import java.util.concurrent.ConcurrentMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

private fun fillAnnotationCache(
    coreDocumentpipelineMap: ConcurrentMap<String, CoreDocument>
) {
    // The join inside runBlocking holds the calling thread until every entry has been copied.
    runBlocking {
        launch(Dispatchers.Default) {
            coreDocumentpipelineMap.forEach { (key, value) -> Datahandler.coreDocumentAnnotationCache.put(
                key,
                value
            ) }
            yield()
        }.join()

    }
}
