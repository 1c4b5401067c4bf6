package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import edu.stanford.nlp.pipeline.CoreDocument
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * @param annCollector the annotationCollector that has processed the annotationprocess and contains the results
 * @param annotationreturnMap the annotationsreturnmap which will be filled for access
 */
suspend fun CoroutineScope.multipleSuggestionCollectBlocking(
        annCollector: Datahandler.AnnotationCollector<Annotation>,
        annotationreturnMap: ConcurrentMap<String, CoreDocument>) {
    // Collection runs on Dispatchers.Default as a child of the receiver scope, so a failure
    // propagates through that scope. Joining here means annotationreturnMap is fully filled once
    // this function returns.
    launch(Dispatchers.Default) {
        multipleSuggestionCollectJob(annCollector, annotationreturnMap)
    }.join()
}
