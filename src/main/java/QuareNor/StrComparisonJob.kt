package QuareNor

import QuareNor.StanfordParser.SentimentAnalyzerTest
import QuareNor.StanfordParser.SentimentValueCache
import edu.stanford.nlp.pipeline.Annotation
import edu.stanford.nlp.pipeline.CoreDocument
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.yield

/**
 * @param strCollection collection of Strings
 * @param prefixSize the size of the stringCache at the start of the Comparisonprocess
 * @param localJMWEMap Collection to the JMWE Annotations of the Strings in strCollection
 * @param localPipelineAnnotation Collection to the Pipeline Annotations of the Strings in strCollection
 * @param localPipelineSentimentAnnotation Collection to the Sentiment Pipeline Annotations of the Strings in strCollection
 * @param localCoreDocumentMap Collection to the CoreDocuments of the Strings in strCollection
 * @param distanceRequirement defined distance threshold value
 * @param smxReturnList contains SimilarityMatrices of the relation of the String to each other String.
 * Involves different Comparison metrics to compare the relations of Strings and Substrings to each other
 */
suspend fun strComparisonJob(strCollection: Collection<String>,
                     prefixSize: Int,
                     localJMWEMap: ConcurrentMap<String, Annotation>,
                     localPipelineAnnotation: ConcurrentMap <String, Annotation>,
                     localPipelineSentimentAnnotation: ConcurrentMap <String, Annotation>,
                     localCoreDocumentMap: ConcurrentMap <String, CoreDocument>,
                     distanceRequirement: Double,
                     smxReturnList: ArrayList<SimilarityMatrix>
){
    // Every ordered pair of unequal strings is compared in both directions: n distinct strings
    // give n*(n-1) comparisons, e.g. 3 strings give 6.
    for (j in strCollection) {
        for (i in strCollection) {
            // Equal strings are skipped, so a string is never compared with itself, including
            // duplicates in the collection.
            if (j != i) {
                val SMXInit: SimilarityMatrix = SimilarityMatrix(j, i);
                // Cached sentiment values may be absent; null is passed through to
                // SentimentAnalyzerTest in that case.
                val sentimentCacheStr1: SentimentValueCache? = Datahandler.sentimentCachingMap.getOrDefault(i,null);
                val sentimentCacheStr: SentimentValueCache? = Datahandler.sentimentCachingMap.getOrDefault(j,null);
                val SenTest:SentimentAnalyzerTest
                // While stringCache is smaller than prefixSize, both sides of the pair take their
                // annotations from the local maps.
                if(Datahandler.stringCache.size<prefixSize){
                     SenTest = SentimentAnalyzerTest(j, i, SMXInit,
                        localJMWEMap.get(j),
                        localJMWEMap.get(i),
                        localPipelineAnnotation.get(j),
                        localPipelineAnnotation.get(i),
                        localPipelineSentimentAnnotation.get(j),
                        localPipelineSentimentAnnotation.get(i),
                        localCoreDocumentMap.get(j),
                        localCoreDocumentMap.get(i),
                        sentimentCacheStr,
                        sentimentCacheStr1);
                }
                else{
                         // Otherwise only j uses the local maps and i is read from the shared
                         // Datahandler caches, so i must already be cached there.
                         SenTest = SentimentAnalyzerTest(j, i, SMXInit,
                        localJMWEMap.get(j),
                        Datahandler.jmweAnnotationCache.get(i),
                        localPipelineAnnotation.get(j),
                        Datahandler.pipelineAnnotationCache.get(i),
                        localPipelineSentimentAnnotation.get(j),
                        Datahandler.pipelineSentimentAnnotationCache.get(i),
                        localCoreDocumentMap.get(j),
                        Datahandler.coreDocumentAnnotationCache.get(i),
                        sentimentCacheStr,
                        sentimentCacheStr1);
                }
                val SenMX: SimilarityMatrix? = SenTest.call();
                if (SenMX != null) {
                    // Only matrices whose distance is strictly above distanceRequirement are kept;
                    // a distance equal to the threshold is dropped.
                    if (SenMX.getDistance() > distanceRequirement) {
                        smxReturnList.add(SenMX);
                    }
                }
            }
        }
    }
    // One yield after all pairs, so the nested loops run without suspension.
    yield()
}
