package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import edu.stanford.nlp.pipeline.StanfordCoreNLP
import kotlinx.coroutines.yield

/**
 * @param annCollector Contains the internal results the StanfordCoreNLP processes will add their outputs to
 * @param str contains the strings that will be annotated
 * @param localNLP the local instance of StanfordCoreNLP that will be used to annotate
 */
suspend fun multipleSuggestionAnnotateJob(str: Collection<String>, localNLP: StanfordCoreNLP, annCollector: Datahandler.AnnotationCollector<Annotation> ) {
    // Each string gets its own Annotation and is handed to annotate with annCollector, which
    // receives the finished result; an empty collection annotates nothing.
    for (s in str) {
        localNLP.annotate(Annotation(s), annCollector)
        // Static counter shared by every caller, bumped once per string handed to annotate.
        Datahandler.AnnotationCollector.annotateCount++
    }
    // Single yield after the whole loop, so the coroutine is not suspended between strings.
    yield()
}
