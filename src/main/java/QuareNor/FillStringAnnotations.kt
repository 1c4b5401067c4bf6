package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.yield

/**
 * Creates a compacted annotation for every cached string in both the pipeline and the sentiment map.
 */
suspend fun fillStringAnnotations (pipelineAnnotations: ConcurrentMap<String,Annotation>, pipelineSentimentAnnotations: ConcurrentMap<String,Annotation>){
    // Two separate Annotation objects per string, so the pipeline and sentiment maps never share
    // one instance. An empty stringCache adds nothing.
    Datahandler.stringCache.values.forEach{str ->
        val strAnno = Annotation(str)
        strAnno.compact()
        pipelineAnnotations[str] = strAnno
        val strAnnoSentiment = Annotation(str)
        strAnnoSentiment.compact()
        pipelineSentimentAnnotations[str] = strAnnoSentiment
    }
    // The only suspension point, reached after the whole loop; cancellation is checked here, not
    // between strings.
    yield()
}
