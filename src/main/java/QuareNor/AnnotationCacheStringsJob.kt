package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.yield

suspend fun annotationCacheStringsJob(
        strmap: ConcurrentMap<Int, String>, Annotationspipeline: ConcurrentMap<String, Annotation>,
        AnnotationspipelineSentiment: ConcurrentMap<String, Annotation>
) {
    // Each string gets two fresh unprocessed Annotation objects. Duplicate strings overwrite the
    // earlier annotations. The cache key is one above the highest key, as stored row ids can have
    // gaps, so concurrent writers could compute the same key.
    strmap.values.forEach { str ->
        Annotationspipeline[str] = Annotation(str);AnnotationspipelineSentiment[str] = Annotation(str);Datahandler.stringCache[(Datahandler.stringCache.keys.maxOrNull() ?: 0) + 1] = str
    }
    yield()
}
