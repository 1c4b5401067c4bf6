package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import edu.stanford.nlp.pipeline.StanfordCoreNLP
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * @param str list of Strings to be annotated
 * @param localNLP instance of a StanfordCoreNLP object
 * @param annCollector a AnnotationCollector which in turn collects all the results for the annotationprocess
 */
suspend fun CoroutineScope.multipleSuggestionRunBlocking(str: Collection<String>, localNLP: StanfordCoreNLP, annCollector: Datahandler.AnnotationCollector<Annotation>) {
    // Annotation runs on Dispatchers.Default because it is CPU-bound, as a child of the receiver
    // scope. Waiting on the job means this function returns only after every string in str has
    // been passed to annotate.
    launch(Dispatchers.Default) {
        multipleSuggestionAnnotateJob(str, localNLP, annCollector)
    }.join()
}
