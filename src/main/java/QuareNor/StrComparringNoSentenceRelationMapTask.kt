/*
 * Hands all its arguments unchanged to strComparisonJob, which runs as a child coroutine on
 * Dispatchers.Default, and suspends the caller until that job completes.
 */
package QuareNor

import edu.stanford.nlp.pipeline.Annotation
import edu.stanford.nlp.pipeline.CoreDocument
import java.util.ArrayList
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * smxReturnList is a plain ArrayList, not a concurrent collection, and is passed by reference, so
 * the caller can read whatever the job adds to it once join returns.
 */
suspend fun CoroutineScope.strComparringNoSentenceRelationMapTask(
        strCollection: MutableCollection<String>,
        prefix_size: Int,
        localJMWEMap: ConcurrentMap<String, Annotation>,
        localPipelineAnnotation: ConcurrentMap<String, Annotation>,
        localPipelineSentimentAnnotation: ConcurrentMap<String, Annotation>,
        localCoreDocumentMap: ConcurrentMap<String, CoreDocument>,
        distance_requirement: Double,
        smxReturnList: ArrayList<SimilarityMatrix>
) = launch(Dispatchers.Default) { strComparisonJob(
    strCollection, prefix_size, localJMWEMap, localPipelineAnnotation,
    localPipelineSentimentAnnotation, localCoreDocumentMap, distance_requirement, smxReturnList) }.join()
