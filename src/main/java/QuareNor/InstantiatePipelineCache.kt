/*
 * Blocks the calling thread until fillPipelineCache finishes on the Default dispatcher, so the
 * pipeline cache is filled on return.
 */
package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun instantiatePipelineCache (pipelineAnnotations: ConcurrentMap<String,Annotation>){
    return runBlocking {
        launch(Dispatchers.Default) { fillPipelineCache(pipelineAnnotations) }.join()
    }
}
