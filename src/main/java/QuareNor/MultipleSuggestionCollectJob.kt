package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import edu.stanford.nlp.pipeline.CoreDocument
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.yield

/**
 * @param annCollector the annotationCollector that has processed the annotationprocess and contains the results
 * @param annotationreturnMap the annotationsreturnmap which will be filled for access
 */
suspend fun multipleSuggestionCollectJob(annCollector: Datahandler.AnnotationCollector<Annotation>,
        annotationreturnMap: ConcurrentMap<String, CoreDocument>) {
    // Null entries in annotationsT are skipped, so the map gets one entry per non-null annotation.
    for (ann in annCollector.annotationsT) {
        if (ann != null) {
            ann.compact();
            val CD = CoreDocument(ann)
            // Keyed by document text, so a duplicate text replaces the earlier entry.
            annotationreturnMap.put(CD.text(), CD)
        }
    }
    yield()
}
