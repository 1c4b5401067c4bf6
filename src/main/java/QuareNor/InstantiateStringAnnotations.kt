/*
 * Blocks the calling thread until fillStringAnnotations finishes on the Default dispatcher, so
 * both maps hold an annotation for each cached string on return.
 */
package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun instantiateStringAnnotations (pipelineAnnotations: ConcurrentMap<String,Annotation>, pipelineSentimentAnnotations: ConcurrentMap<String,Annotation>){
    return runBlocking {
        launch(Dispatchers.Default) { fillStringAnnotations(pipelineAnnotations, pipelineSentimentAnnotations)}.join()
    }
}
