/*
 * Blocks the calling thread until fillSentimentCache finishes on the Default dispatcher, so the
 * sentiment cache is filled when this returns.
 */
package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun instantiateSentimentCache (pipelineSentimentAnnotations: ConcurrentMap<String,Annotation>){
    return runBlocking {
        launch(Dispatchers.Default) { fillSentimentCache(pipelineSentimentAnnotations) }.join()
    }
}
