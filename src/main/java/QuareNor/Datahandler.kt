/*
 * Answers chat messages with text assembled from a cache of earlier messages, ranked by the
 * similarity distances that SentimentAnalyzerTest computes for pairs of strings. The startup order
 * matters: creating an instance builds the annotation caches, shiftReduceParserInitiate loads the
 * sentiment pipeline, tagger, classifier and parser, initiateMYSQL fills stringCache from the
 * database, and the instantiateAnnotationMap methods annotate the cached strings.
 * checkIfUpdateStrings takes the messages collected by MessageResponseHandler, filters them, keeps
 * those that match each other strongly, annotates them and stores them in the database and in
 * stringCache. getResponseMsg annotates one input into shared companion fields, then scores it
 * against every cached string. update_autismo_socket_msg feeds it from two UDP sockets, and all
 * caches live in the companion object, so every instance and thread shares them.
 */
package QuareNor

import DataLayer.DataMapper
import DataLayer.settings
import QuareNor.StanfordParser.SentimentAnalyzerTest
import QuareNor.StanfordParser.SentimentValueCache
import com.google.common.base.Stopwatch
import com.google.common.collect.MapMaker
import edu.stanford.nlp.ie.AbstractSequenceClassifier
import edu.stanford.nlp.ie.crf.CRFClassifier
import edu.stanford.nlp.ling.CoreLabel
import edu.stanford.nlp.parser.lexparser.LexicalizedParser
import edu.stanford.nlp.pipeline.Annotation
import edu.stanford.nlp.pipeline.CoreDocument
import edu.stanford.nlp.pipeline.StanfordCoreNLP
import edu.stanford.nlp.tagger.maxent.MaxentTagger
import edu.stanford.nlp.trees.GrammaticalStructureFactory
import edu.stanford.nlp.trees.TreebankLanguagePack
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import java.sql.SQLException
import java.util.Collections
import java.util.Properties
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking

/**
 * Holds the response logic. Most state sits in the companion object, so instance methods read and
 * write the same caches whichever instance calls them.
 */
class Datahandler {
    /**
     * Starts unstarted, so the first checkIfUpdateStrings call runs its update at once instead of
     * waiting out the interval.
     */
    private val stopwatch: Stopwatch = Stopwatch.createUnstarted()

    /**
     * Each construction replaces the four shared annotation caches with new empty maps. The
     * companion's instance field does this once when the companion is initialized, before anything
     * can read these lateinit fields.
     */
    init {
        jmweAnnotationCache = MapMaker().concurrencyLevel(4).makeMap<String, Annotation>()
        pipelineAnnotationCache = MapMaker().concurrencyLevel(4).makeMap<String, Annotation>()
        pipelineSentimentAnnotationCache = MapMaker().concurrencyLevel(4).makeMap<String, Annotation>()
        coreDocumentAnnotationCache = MapMaker().concurrencyLevel(5).makeMap<String, CoreDocument>()
    }

    /**
     * Loads the NER classifier on one thread and the sentiment pipeline and tagger on another,
     * while the calling thread loads the lexicalized parser. The latch makes the method return
     * only after both threads have finished. pipelineSentiment stays null until this has run, so
     * every method that uses pipelineSentiment!! depends on calling this first.
     */
    fun shiftReduceParserInitiate() {
        val modelLoaders = CountDownLatch(2)
        Thread(Runnable
        {
            try {
                // Only a ClassCastException is caught here, and in either case the finally block
                // still releases the latch.
                classifier = CRFClassifier.getClassifierNoExceptions(nerModel)

            } catch (ex: ClassCastException) {
                Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
            } finally {
                // counted down even when loading fails, so the await below doesn't block forever
                modelLoaders.countDown()
            }
        }).start()
        // This thread has no catch, so a failing model load ends the thread and leaves
        // pipelineSentiment or tagger unset, but the finally block still counts the latch down.
        Thread(Runnable
        {
            try {
                // The sentiment pipeline parses with the RNN lexicalized parser model, not with
                // the shift-reduce model that the main pipeline uses.
                propsSentiment.setProperty("parse.model", lexParserEnglishRNN)
                propsSentiment.setProperty("sentiment.model", sentimentModel)
                propsSentiment.setProperty("parse.maxlen", "90")
                propsSentiment.setProperty("threads", "5")
                propsSentiment.setProperty("pos.maxlen", "90")
                propsSentiment.setProperty("tokenize.maxlen", "90")
                propsSentiment.setProperty("ssplit.maxlen", "90")
                // stopword names a custom annotator, resolved through the
                // customAnnotatorClass.stopword property below and fed the comma-separated list in
                // customStopWordList.
                propsSentiment.setProperty("annotators", "tokenize,ssplit,pos,parse,sentiment,lemma,stopword")
                propsSentiment.setProperty("customAnnotatorClass.stopword", "QuareNor.StopwordAnnotator")
                propsSentiment.setProperty("stopword-list", customStopWordList)
                propsSentiment.setProperty("tokenize.options", "untokenizable=firstKeep")
                pipelineSentiment = StanfordCoreNLP(propsSentiment)
                tagger = MaxentTagger(taggerPath)
            } finally {
                modelLoaders.countDown()
            }
        }).start()
        // Runs on the calling thread while the two loader threads work. tlp and gsf below derive
        // from this parser and become usable once these three lines finish.
        lp = LexicalizedParser.loadModel(lexParserEnglishRNN, *options)
        tlp = lp.getOp().langpack()
        gsf = tlp.grammaticalStructureFactory()
        try {
            // Blocks until both loader threads have counted down, whether their loads succeeded or
            // not.
            modelLoaders.await()
        } catch (e: InterruptedException) {
        }
        println("finished shiftReduceParserInitiate\n")
    }

    /**
     * Wraps checkIfUpdateStrings so a CustomError is logged instead of reaching the caller.
     */
    fun updateStringCache() {
        try {
            checkIfUpdateStrings()
        } catch (ex: CustomError) {
            Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
        }
    }

    /**
     * Each read queries the database again through DataMapper; nothing here keeps the result.
     */
    @get:Throws(SQLException::class, IOException::class, CustomError::class)
    private val cache: Map<Int, String>
        get() = DataMapper.getAllStrings()

    /**
     * creates the MYSQL tables and loads the stored strings into the string cache
     */
    @Throws(SQLException::class, IOException::class)
    fun initiateMYSQL() {
        try {
            DataMapper.createTables()
            // putAll keeps the database keys, so stringCache keys match the stored row ids.
            stringCache.putAll(cache)
        } catch (ex: CustomError) {
            Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
        }
    }

    /**
     * Does nothing while stringCache is empty, so initiateMYSQL has to run first for the cache to
     * receive anything.
     */
    fun instantiateAnnotationMapJMWE() {
        if (!stringCache.isEmpty()) {
            // The JMWE annotations come back keyed by string text, so duplicate texts in
            // stringCache end up as one entry.
            val jmweAnnotation = PipelineJMWESingleton.INSTANCE.getJMWEAnnotation(stringCache.values)
            for ((key, value) in jmweAnnotation) {
                jmweAnnotationCache[key] = value
            }
        }
    }

    /**
     * Builds three kinds of annotation for every cached string and copies them into the shared
     * caches keyed by text. It does nothing on an empty stringCache and needs pipelineSentiment
     * from shiftReduceParserInitiate.
     */
    fun instantiateAnnotationMap() {
        if (!stringCache.isEmpty()) {
            // Annotations are assembled in local maps, so entries reach the shared caches only
            // after annotate has returned for the whole batch.
            val localPipelineAnnotation: ConcurrentMap<String, Annotation> = MapMaker().concurrencyLevel(4).makeMap()
            val localPipelineSentAnnotation: ConcurrentMap<String, Annotation> = MapMaker().concurrencyLevel(4).makeMap()
            runBlocking {
                for (str in stringCache.values) {
                    localPipelineAnnotation[str] = Annotation(str)
                    localPipelineSentAnnotation[str] = Annotation(str)
                }
            }
            // Carries the fixed sleeps of getMultipleCoreDocumentsWaySuggestion, so this call
            // alone takes at least three seconds.
            val coreDocuments = getMultipleCoreDocumentsWaySuggestion(stringCache.values, pipeline)
            // Each batch annotate call mutates the Annotation objects held as values in the local
            // maps. Nothing is returned.
            pipeline.annotate(localPipelineAnnotation.values)
            pipelineSentiment!!.annotate(localPipelineSentAnnotation.values)
            runBlocking {
                pipelineAnnotationCache.putAll(localPipelineAnnotation)
            }
            runBlocking {
                pipelineSentimentAnnotationCache.putAll(localPipelineSentAnnotation)
            }
            runBlocking {
                coreDocumentAnnotationCache.putAll(coreDocuments)
            }
        }
    }

    /**
     * collects the primary strings of the relations with a positive distance
     */
    private fun futuresReturnOverallEvaluation(results: List<SimilarityMatrix?>): ConcurrentMap<Int, String> {
        // Keys are assigned as 0, 1, 2 and on, in the order the matrices are accepted. An empty
        // input list returns an empty map.
        var strmapreturn: ConcurrentMap<Int, String> = MapMaker().concurrencyLevel(6).makeMap()
        if (!results.isEmpty()) {
            for (SMX in results) {
                // A null element of results throws here through the !! operator.
                val scoreRelationNewMsgToRecentMsg = SMX!!.distance
                if (scoreRelationNewMsgToRecentMsg > 0.0) {
                    strmapreturn = addSMXToMapReturn(strmapreturn, SMX)
                }
            }
        }
        return strmapreturn
    }

    /**
     * Adds the matrix's primary string to the result map, and remembers both sides' sentiment
     * values in the shared sentimentCachingMap the first time each text is seen.
     */
    private fun addSMXToMapReturn(strmapreturn: ConcurrentMap<Int, String>, SMX: SimilarityMatrix?): ConcurrentMap<Int, String> {
        // A primary string already in the map is skipped entirely, so later matrices for the same
        // string neither add entries nor fill the sentiment cache.
        if (!strmapreturn.containsValue(SMX!!.primaryString)) {
            // Using the current size as the key keeps the keys dense: after adding "a" and "b" the
            // map is {0=a, 1=b}, so the next new string goes under key 2.
            strmapreturn[strmapreturn.size] = SMX.primaryString
            val transmittedStr = SMX.secondaryString
            val cacheValue1: SentimentValueCache? = SMX.cacheValue1
            val cacheValue2: SentimentValueCache? = SMX.cacheValue2
            // An existing cache entry is never overwritten, so the first computed sentiment value
            // for a text stays.
            if (cacheValue1 != null && !sentimentCachingMap.keys.contains(SMX.primaryString)) {
                sentimentCachingMap[SMX.primaryString] = cacheValue1
            }
            if (cacheValue2 != null && !sentimentCachingMap.keys.contains(transmittedStr)) {
                sentimentCachingMap[transmittedStr] = cacheValue2
            }
        }
        return strmapreturn
    }

    /**
     * compares the strings of the collection with each other and collects the matrices above the distance requirement
     */
    private fun StrComparringNoSentenceRelationMap(strCacheLocal: ConcurrentMap<Int, String>,
                                                   strCollection: Collection<String>,
                                                   localJMWEMap: ConcurrentMap<String, Annotation>,
                                                   localPipelineAnnotation: ConcurrentMap<String, Annotation>,
                                                   localPipelineSentimentAnnotation: ConcurrentMap<String, Annotation>,
                                                   localCoreDocumentMap: ConcurrentMap<String, CoreDocument>): List<SimilarityMatrix> {
        // Only matrices whose distance is strictly above 15500.0 are returned.
        val distance_requirement = 15500.0
        // Caps the result list at 150 matrices.
        val prefix_size = 150
        val smxReturnList = ArrayList<SimilarityMatrix>()
        runBlocking {
            for (j in strCollection) {
                for (i in strCollection) {
                    // Every ordered pair of distinct texts is tried, both ways round. For three
                    // strings a, b and c that is (a,b), (a,c), (b,a), (b,c), (c,a) and (c,b). Once
                    // 150 matrices are stored, the loops keep iterating but start no more
                    // comparisons.
                    if (j != i && smxReturnList.size < prefix_size) {
                        val SMXInit = SimilarityMatrix(j, i)
                        val worker: Callable<SimilarityMatrix> = SentimentAnalyzerTest(j, i, SMXInit,
                                localJMWEMap[j], localJMWEMap[i],
                                localPipelineAnnotation[j], localPipelineAnnotation[i],
                                localPipelineSentimentAnnotation[j], localPipelineSentimentAnnotation[i],
                                localCoreDocumentMap[j], localCoreDocumentMap[i],
                                sentimentCachingMap[j], sentimentCachingMap[i])
                        // The worker runs synchronously on this thread, and an exception from
                        // call() leaves this method. Missing map entries are passed on as null
                        // arguments.
                        val getSMX: SimilarityMatrix? = worker.call()
                        // A null result or a distance at or below the requirement is dropped. For
                        // example, 15500.0 itself is not kept.
                        if (getSMX != null && getSMX.distance > distance_requirement) {
                            smxReturnList.add(getSMX)
                        }
                    }
                }
            }
        }
        return smxReturnList
    }

    /**
     * compares each string to the collection of strings
     */
    private fun stringIteratorComparator(strmap: ConcurrentMap<Int, String>,
                                         strCacheLocal: ConcurrentMap<Int, String>,
                                         localJMWEMap: ConcurrentMap<String, Annotation>,
                                         localPipelineAnnotation: ConcurrentMap<String, Annotation>,
                                         localPipelineSentimentAnnotation: ConcurrentMap<String, Annotation>,
                                         localCoreDocumentMap: ConcurrentMap<String, CoreDocument>): ConcurrentMap<Int, String> {
        // Only the values of strmap take part; the comparison never reaches the strings already in
        // stringCache.
        val ComparringNoSentenceRelationMap = StrComparringNoSentenceRelationMap(strCacheLocal, strmap.values,
                localJMWEMap,
                localPipelineAnnotation,
                localPipelineSentimentAnnotation,
                localCoreDocumentMap)
        // Sorting by primary string groups each string's matrices together before deduplication,
        // so the order of the returned keys follows the alphabetical order of the primary strings.
        Collections.sort(ComparringNoSentenceRelationMap) { e1, e2 -> e1.getPrimaryString().compareTo(e2.getPrimaryString()) }
        return futuresReturnOverallEvaluation(ComparringNoSentenceRelationMap)
    }

    /**
     * Annotates the new messages afresh, without touching the shared caches, and keeps only those
     * that form a strong enough pair with another new message. A message whose only matches are in
     * stringCache is dropped.
     */
    private fun removeNonSensicalStrings(strmap: ConcurrentMap<Int, String>): ConcurrentMap<Int, String> {
        val strCacheLocal: ConcurrentMap<Int, String> = stringCache
        // The four annotation maps are keyed by text, so duplicate messages in strmap share one
        // set of annotations.
        val localJMWEMap = getMultipleJMWEAnnotation(strmap.values)
        val localPipelineAnnotation = getMultiplePipelineAnnotation(strmap.values)
        val localPipelineSentimentAnnotation = getMultiplePipelineSentimentAnnotation(strmap.values)
        val localCoreDocumentMap = getMultipleCoreDocumentsWaySuggestion(strmap.values, pipeline)
        return stringIteratorComparator(strmap, strCacheLocal,
                localJMWEMap,
                localPipelineAnnotation,
                localPipelineSentimentAnnotation,
                localCoreDocumentMap)
    }

    /**
     * updates the string cache from the collected messages once the stopwatch has expired or is not running
     */
    @Synchronized
    @Throws(CustomError::class)
    fun checkIfUpdateStrings() {
        // Runs on the first call, because the stopwatch is not yet started, and afterwards only
        // once at least EXPIRE_TIME_IN_SECONDS (600) seconds have passed. After 599 seconds the
        // call returns without doing anything.
        if (stopwatch.elapsed(TimeUnit.SECONDS) >= EXPIRE_TIME_IN_SECONDS || !stopwatch.isRunning()) {
            var str = MessageResponseHandler.getStr()
            println("str size: " + str.size)
            // The steps must keep this order: filtering cleans the texts, the pairwise check drops
            // unmatched ones, and only the survivors are annotated into the shared caches.
            str = filterContent(str)
            // This step and annotationCacheUpdate each call getMultipleCoreDocumentsWaySuggestion,
            // so a run spends at least six seconds in its sleeps.
            str = removeNonSensicalStrings(str)
            // Returns the same map it receives; its effect is filling the shared annotation caches
            // for these strings.
            str = annotationCacheUpdate(str)
            println("annotationCacheUpdate str size POST: ${str.size}\n")
            val strf = str
            // With a filled cache, the database insert runs on a separate thread so this
            // synchronized method does not wait for it. With an empty cache, the insert runs
            // inline before the strings are added below.
            if (!stringCache.isEmpty()) {
                Thread(Runnable
                {
                    try {
                        DataMapper.InsertMYSQLStrings(strf)
                    } catch (ex: CustomError) {
                        Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
                    }
                    // The collected messages are replaced only after the insert has been
                    // attempted, whether or not it failed.
                    MessageResponseHandler.setStr(MapMaker().concurrencyLevel(6).makeMap())
                }).start()
            } else {
                // Same insert and reset as the threaded branch, but it finishes before stringCache
                // is updated.
                try {
                    DataMapper.InsertMYSQLStrings(strf)
                } catch (ex: CustomError) {
                    Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
                }
                MessageResponseHandler.setStr(MapMaker().concurrencyLevel(6).makeMap())
            }
            // The annotated strings become reply candidates, under keys above every stored row id,
            // which need not run from 1 without gaps.
            strf.values.forEach { stringCache[(stringCache.keys.maxOrNull() ?: 0) + 1] = it }
            // Guava's reset zeroes the stopwatch and also stops it, so it is started again and the
            // next run waits for the full interval.
            if (!stopwatch.isRunning()) {
                stopwatch.start()
            } else {
                stopwatch.reset().start()
            }
        }
    }

    private fun trimString(str: String): String {
        var str = str
        // Trims every character up to and including the space, which covers control characters as
        // well as spaces.
        str = str.trim { it <= ' ' }
        if (str.startsWith("<@")) {
            // The mention up to and including the first ">" is dropped, with the spaces after it.
            // Without a ">", indexOf gives -1, so i is 0 and the text stays whole.
            val i = str.indexOf(">") + 1
            str = str.substring(i).trim { it <= ' ' }
        }
        return str
    }

    /**
     * scores the cached strings against the input and builds the response string from the best relations
     */
    private fun getResponseFutures(str: String): String {
        // Works on a shuffled copy, so writes to stringCache during the loop do not disturb it,
        // and the order changes on every call. The order matters because a string is recorded only
        // when it beats every score seen before it.
        val values_copy = ArrayList(stringCache.values)
        Collections.shuffle(values_copy)
        // Any first valid distance above this starting value is recorded, so the list normally
        // gets at least one entry when a comparison succeeds.
        var preRelationUserCounters = -155000.0
        val concurrentRelations = ArrayList<String>()
        runBlocking {
            for (str1 in values_copy) {
                if (str != str1) {
                    val SMX = SimilarityMatrix(str, str1)
                    val worker: Callable<SimilarityMatrix> = SentimentAnalyzerTest(str, str1, SMX,
                            strAnnoJMWE, jmweAnnotationCache[str1],
                            strAnno, pipelineAnnotationCache[str1],
                            strAnnoSentiment, pipelineSentimentAnnotationCache[str1],
                            coreDoc, coreDocumentAnnotationCache[str1],
                            sentimentCachingMap[str], sentimentCachingMap[str1])
                    val getSMX: SimilarityMatrix? = worker.call()
                    if (getSMX != null) {
                        val scoreRelationLastUserMsg = getSMX.distance
                        // Only a new running maximum is recorded. Scores -200, 50, 30 and 900
                        // record the first, second and fourth secondary strings, so the list rises
                        // in score.
                        if (scoreRelationLastUserMsg > preRelationUserCounters) {
                            preRelationUserCounters = scoreRelationLastUserMsg
                            concurrentRelations.add(getSMX.secondaryString)
                        }
                    }
                }
            }
        }
        val SB = StringBuilder()
        // The character budget is the input length times 5 times the product of three random
        // numbers in [0, 1). For a 20-character input with all three at 0.5, that is 20 × 0.625 =
        // 12.5 characters, and it is most often far below 5 × length.
        val randomLenghtPermit = str.length * (0 + Math.random() * Math.random() * Math.random() * 5)
        // After reversal the highest-scoring string comes first, followed by the earlier, lower
        // running maxima.
        Collections.reverse(concurrentRelations)
        if (concurrentRelations.isEmpty()) {
            return "failure, preventing stuckness"
        }
        // Every other candidate is judged by its score against this best match.
        val firstRelation = concurrentRelations[0]
        runBlocking {
            for (secondaryRelation in concurrentRelations) {
                // The builder is empty on the first pass, so the loop never breaks before the
                // first relation. Later, once the text exceeds the budget, no more strings are
                // added.
                if (SB.toString().length > randomLenghtPermit && !SB.toString().isEmpty()) {
                    break
                }
                // The first relation always passes, because appendToString accepts a string
                // compared with itself. The others need a score above 1900.0 against it.
                if (appendToString(firstRelation, secondaryRelation)) {
                    SB.append(secondaryRelation).append(" ")
                }
            }
        }
        return SB.toString()
    }

    /**
     * Accepts identical strings without scoring them. Otherwise it scores the pair and requires a
     * distance strictly above 1900.0.
     */
    fun appendToString(firstRelation: String, secondaryRelation: String): Boolean {
        if (firstRelation == secondaryRelation) {
            return true
        }
        val scoreRelationStrF = getScoreRelationStrF(firstRelation, secondaryRelation)
        // A failed comparison scores 0.0 in getScoreRelationStrF, which is below this threshold,
        // so such a string is rejected.
        return scoreRelationStrF > 1900.0
    }

    /**
     * RESPONSE METHOD; COMPARES INPUT STRING TO PREVIOUSLY SAVED STRING AND DETERMINES ITS RESPONSE
     */
    @Throws(CustomError::class)
    fun getResponseMsg(str: String): String {
        var str = str
        str = trimString(str)
        getSingularAnnotation(str)
        return getResponseFutures(str)
    }

    /**
     * Replaces the shared current-input annotations (strAnno, strAnnoSentiment, strAnnoJMWE,
     * coreDoc) that getResponseFutures and getScoreRelationStrF pass to every comparison. It needs
     * pipelineSentiment from shiftReduceParserInitiate.
     */
    fun getSingularAnnotation(str: String?) {
        strAnno = Annotation(str)
        strAnno!!.compact()
        pipeline.annotate(strAnno)
        strAnnoSentiment = Annotation(str)
        strAnnoSentiment!!.compact()
        pipelineSentiment!!.annotate(strAnnoSentiment)
        val notactualList: MutableList<String?> = ArrayList()
        notactualList.add(str)
        val jmweAnnotation = PipelineJMWESingleton.INSTANCE.getJMWEAnnotation(notactualList)
        // Takes the single entry of the returned map, and throws NoSuchElementException if the map
        // comes back empty.
        strAnnoJMWE = jmweAnnotation.values.iterator().next()
        strAnnoJMWE.compact()
        // The input goes through the main pipeline twice, once as an Annotation and once as a
        // CoreDocument, since the comparisons take both.
        val coreDocument = CoreDocument(str)
        pipeline.annotate(coreDocument)
        coreDoc = coreDocument
    }

    /**
     * returns the distance computed between the two strings, or 0.0 if the computation failed
     */
    private fun getScoreRelationStrF(str: String, mostRecentMsg: String): Double {
        // Only the second string's annotations come from the caches. The first side always uses
        // the current-input annotations set by getSingularAnnotation, whichever string is passed
        // as str.
        val matrix = SimilarityMatrix(str, mostRecentMsg)
        val cacheSentiment1 = sentimentCachingMap[str]
        val cacheSentiment2 = sentimentCachingMap[mostRecentMsg]
        // A string missing from the caches yields null here, and the worker receives that null.
        val localAnnotationJMWE = jmweAnnotationCache[mostRecentMsg]
        val localPipelineAnnotation = pipelineAnnotationCache[mostRecentMsg]
        val localPipelineSentimentAnnotation = pipelineSentimentAnnotationCache[mostRecentMsg]
        val local_coredoc = coreDocumentAnnotationCache[mostRecentMsg]
        val worker: Callable<SimilarityMatrix> = SentimentAnalyzerTest(str, mostRecentMsg, matrix,
                strAnnoJMWE, localAnnotationJMWE,
                strAnno, localPipelineAnnotation,
                strAnnoSentiment, localPipelineSentimentAnnotation,
                coreDoc, local_coredoc, cacheSentiment1, cacheSentiment2)
        var SM: SimilarityMatrix? = null
        try {
            // Unlike the other comparison loops, any exception from the worker is logged here, and
            // the score falls back to 0.0.
            SM = worker.call()
        } catch (ex: Exception) {
            Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
        }
        // A null result or a failed call gives 0.0, which the caller treats as no match.
        return if (SM == null) 0.0 else SM.distance
    }

    /**
     * annotates the strings and stores the annotations in the annotation caches
     */
    private fun annotationCacheUpdate(strmap: ConcurrentMap<Int, String>): ConcurrentMap<Int, String> {
        // Existing cache entries for the same text are overwritten with the new annotations.
        val jmweAnnotation = PipelineJMWESingleton.INSTANCE.getJMWEAnnotation(strmap.values)
        for ((key, value) in jmweAnnotation) {
            jmweAnnotationCache[key] = value
        }
        // Same build-locally-then-publish order as instantiateAnnotationMap, so the shared caches
        // only get annotated objects.
        val localPipelineAnnotation: ConcurrentMap<String, Annotation> = MapMaker().concurrencyLevel(6).makeMap()
        val localPipelineSentAnnotation: ConcurrentMap<String, Annotation> = MapMaker().concurrencyLevel(6).makeMap()
        // Built before the batch annotations, and carries at least three seconds of fixed sleeps.
        val coreDocuments = getMultipleCoreDocumentsWaySuggestion(strmap.values, pipeline)
        runBlocking {
            for (str in strmap.values) {
                localPipelineAnnotation[str] = Annotation(str)
                localPipelineSentAnnotation[str] = Annotation(str)
            }
        }
        pipeline.annotate(localPipelineAnnotation.values)
        pipelineSentiment!!.annotate(localPipelineSentAnnotation.values)
        runBlocking {
            pipelineAnnotationCache.putAll(localPipelineAnnotation)
        }
        runBlocking {
            pipelineSentimentAnnotationCache.putAll(localPipelineSentAnnotation)
        }
        runBlocking {
            coreDocumentAnnotationCache.putAll(coreDocuments)
        }
        // Returns the input unchanged, so checkIfUpdateStrings keeps the same strings for the
        // database insert.
        return strmap
    }

    /**
     * The cache size minus a tenth of it, using integer division. For 95 cached strings this is 95
     * - 9 = 86; for 9 strings it is 9 - 0 = 9.
     */
    val messageOverHead: Int
        get() = stringCache.values.size - stringCache.values.size / 10

    /**
     * Serves replies for two UDP sockets from one endless loop. It returns only when an exception
     * escapes the inner catches, and use then closes both sockets.
     */
    fun update_autismo_socket_msg() {
        try {
            // Binding fails with a SocketException if either port is already in use. That
            // exception is caught by the outer handler, and the method returns.
            DatagramSocket(48480).use { serverSocket ->
                DatagramSocket(48471).use { serverSocket1 ->
                    val receiveData = ByteArray(4096)
                    // Both sockets send their replies to this one host, read from settings when
                    // the method starts.
                    val IPAddress = InetAddress.getByName(settings().getUdpReplyHost())
                    var sendData: ByteArray
                    // Both sockets share one receive buffer. This works because each message is
                    // decoded and answered before the next receive.
                    var receivePacket = DatagramPacket(receiveData, receiveData.size)
                    // Each receive waits at most 100 ms, so a silent socket doesn't hold up the other.
                    serverSocket.soTimeout = 100
                    serverSocket1.soTimeout = 100
                    // answers the messages of both sockets in turn
                    while (true) {
                        // The loop alternates between the two sockets. A message whose reply fails
                        // is logged and skipped, and the loop goes on.
                        try {
                            serverSocket.receive(receivePacket)
                            // Only the received length is decoded, as UTF-8 like the replies. Packets
                            // longer than 4096 bytes are truncated.
                            var sentence = String(receivePacket.getData(), 0, receivePacket.getLength(), Charset.forName("UTF-8"))
                            // replace removes every occurrence of the marker, not only a leading
                            // one.
                            sentence = sentence.replace("clientmessage:", "")
                            sendData = getResponseMsg(sentence).toByteArray(Charset.forName("UTF-8"))
                            // Replies from the first socket go to port 48479 on the configured
                            // host, and those from the second to 48476.
                            val sendPacket = DatagramPacket(sendData, sendData.size, IPAddress, 48479)
                            serverSocket.send(sendPacket)
                        } catch (ex: SocketTimeoutException) {
                            // nothing arrived, so the other socket gets its turn
                        } catch (ex: CustomError) {
                            Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
                        } catch (ex: RuntimeException) {
                            Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
                        }
                        // A new packet object restores the full buffer length before each receive,
                        // because receive shrinks the packet length to the size of the last message.
                        receivePacket = DatagramPacket(receiveData, receiveData.size)
                        try {
                            // Same handling as the first socket, with its own reply port below.
                            serverSocket1.receive(receivePacket)
                            var sentence = String(receivePacket.getData(), 0, receivePacket.getLength(), Charset.forName("UTF-8"))
                            sentence = sentence.replace("clientmessage:", "")
                            sendData = getResponseMsg(sentence).toByteArray(Charset.forName("UTF-8"))
                            val sendPacket = DatagramPacket(sendData, sendData.size, IPAddress, 48476)
                            serverSocket1.send(sendPacket)
                        } catch (ex: SocketTimeoutException) {
                            // nothing arrived, so the other socket gets its turn
                        } catch (ex: CustomError) {
                            Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
                        } catch (ex: RuntimeException) {
                            Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
                        }
                        // Resets the packet length before the loop returns to the first socket.
                        receivePacket = DatagramPacket(receiveData, receiveData.size)
                    }
                }
            }
        } catch (ex: CustomError) {
            Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
        } catch (ex: SocketException) {
            Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
        } catch (ex: UnsupportedEncodingException) {
            Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
        } catch (ex: IOException) {
            Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
        }
    }

    /**
     * Consumer that keeps every item passed to accept, in arrival order.
     */
    class AnnotationCollector<T> : Consumer<T> {
        // the pipeline's threads hand in their results concurrently
        val annotationsT: MutableList<T> = Collections.synchronizedList(ArrayList())

        override fun accept(ann: T) {
            annotationsT.add(ann)
        }

        companion object {
            var annotateCount = 0
        }
    }

    companion object {
        /**
         * Ten minutes expressed as seconds, which is 600.
         */
        val EXPIRE_TIME_IN_SECONDS: Long = TimeUnit.SECONDS.convert(10, TimeUnit.MINUTES)
        val EXPIRE_TIME_IN_SECONDS1: Long = TimeUnit.SECONDS.convert(10, TimeUnit.HOURS)
        @JvmField
        var instance = Datahandler()
        /**
         * The annotations of the input currently being answered. Each getResponseMsg call
         * overwrites these, so concurrent calls share and replace one another's values.
         */
        var strAnno: Annotation? = null
        var strAnnoSentiment: Annotation? = null
        lateinit var strAnnoJMWE: Annotation
        var coreDoc: CoreDocument? = null
        /**
         * Maps integer keys to the candidate reply texts. Database row ids fill it at startup, and
         * checkIfUpdateStrings appends new texts under higher keys.
         */
        val stringCache: ConcurrentMap<Int, String> = MapMaker()
                .concurrencyLevel(6)
                .makeMap()
        lateinit var pipelineAnnotationCache: ConcurrentMap<String, Annotation>
        lateinit var pipelineSentimentAnnotationCache: ConcurrentMap<String, Annotation>
        lateinit var jmweAnnotationCache: ConcurrentMap<String, Annotation>
        lateinit var coreDocumentAnnotationCache: ConcurrentMap<String, CoreDocument>
        /**
         * Keyed by text. Filled only through addSMXToMapReturn, and read by every comparison so
         * that known sentiment values are passed to SentimentAnalyzerTest.
         */
        val sentimentCachingMap: ConcurrentMap<String, SentimentValueCache> = MapMaker()
                .concurrencyLevel(6)
                .makeMap()
        private const val shiftReduceParserPath = "edu/stanford/nlp/models/srparser/englishSR.ser.gz"
        private const val sentimentModel = "edu/stanford/nlp/models/sentiment/sentiment.ser.gz"
        private const val lexParserEnglishRNN = "edu/stanford/nlp/models/lexparser/englishRNN.ser.gz"
        private const val taggerPath = "edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger"
        private const val nerModel = "edu/stanford/nlp/models/ner/english.all.3class.caseless.distsim.crf.ser.gz"
        private const val nerModel2 = "edu/stanford/nlp/models/ner/english.conll.4class.caseless.distsim.crf.ser.gz"
        private const val nerModel3 = "edu/stanford/nlp/models/ner/english.muc.7class.caseless.distsim.crf.ser.gz"
        /**
         * Passed as one comma-separated value through the stopword-list property to the sentiment
         * pipeline's custom stopword annotator.
         */
        private const val customStopWordList = "start,starts,period,periods,a,an,and,are,as,at,be,but,by,for,if,in,into,is,it,no,not,of,on,or,such,that,the,their,then,there,these,they,this,to,was,will,with"
        /**
         * Set by shiftReduceParserInitiate; stays null until that method's second loader thread
         * has finished.
         */
        @JvmStatic
        var tagger: MaxentTagger? = null
            private set
        /**
         * Extra flags passed to LexicalizedParser.loadModel in shiftReduceParserInitiate.
         */
        private val options = arrayOf("-maxLength", "100")
        private val props = Properties()
        private val propsSentiment = Properties()
        /**
         * Derived from the parser's language pack once shiftReduceParserInitiate has loaded the
         * parser.
         */
        @JvmStatic
        var gsf: GrammaticalStructureFactory? = null
            private set
        private lateinit var lp: LexicalizedParser
        private lateinit var tlp: TreebankLanguagePack
        private lateinit var classifier: AbstractSequenceClassifier<CoreLabel>
        /**
         * Built once, when the companion is initialized, from the properties set in pipeLineSetUp.
         * Every model named there is therefore loaded at class initialization.
         */
        @JvmStatic
        val pipeline: StanfordCoreNLP = pipeLineSetUp
        /**
         * Null until shiftReduceParserInitiate has built it. Callers dereference it with !!.
         */
        private var pipelineSentiment: StanfordCoreNLP? = null

        /**
         * Another accessor returning the same pipeline object.
         */
        val pipeLine: StanfordCoreNLP
            get() = pipeline

        /**
         * Each read fills the shared props and builds a new pipeline. The pipeline field reads it
         * once.
         */
        private val pipeLineSetUp: StanfordCoreNLP
            private get() {
                // This pipeline runs NER and a parser but no sentiment; sentiment annotations come
                // from pipelineSentiment.
                props.setProperty("annotators", "tokenize,ssplit,pos,lemma,ner,parse")
                props.setProperty("parse.model", shiftReduceParserPath)
                props.setProperty("parse.maxlen", "90")
                props.setProperty("parse.binaryTrees", "true")
                props.setProperty("threads", "5")
                props.setProperty("pos.maxlen", "90")
                props.setProperty("tokenize.maxlen", "90")
                props.setProperty("ssplit.maxlen", "90")
                props.setProperty("lemma.maxlen", "90")
                // Three NER models are combined. In HIGH_RECALL mode, later models may also label
                // tokens that earlier ones left unlabeled.
                props.setProperty("ner.model",
                    "$nerModel,$nerModel2,$nerModel3")
                props.setProperty("ner.combinationMode", "HIGH_RECALL")
                props.setProperty("regexner.ignorecase", "true")
                props.setProperty("ner.fine.regexner.ignorecase", "true")
                // Characters the tokenizer cannot handle are deleted here, while the sentiment
                // pipeline keeps them (firstKeep), so the two pipelines can see slightly different
                // tokens for one text.
                props.setProperty("tokenize.options", "untokenizable=firstDelete")
                return StanfordCoreNLP(props)
            }

        /**
         * Reading classifier before shiftReduceParserInitiate's first thread has assigned it
         * throws UninitializedPropertyAccessException, because the field is lateinit.
         */
        @JvmStatic
        fun getClassifier(): AbstractSequenceClassifier<CoreLabel>? {
            return classifier
        }

        /**
         * A null argument is ignored and the current classifier stays.
         */
        fun setClassifier(cls: AbstractSequenceClassifier<CoreLabel>?) {
            if (cls != null) {
                classifier = cls
            }
        }

        /**
         * Delegates to the JMWE singleton; the result is keyed by text.
         */
        private fun getMultipleJMWEAnnotation(str: Collection<String>): ConcurrentMap<String, Annotation> {
            return PipelineJMWESingleton.INSTANCE.getJMWEAnnotation(str)
        }

        /**
         * Annotates all strings in one batch call on the main pipeline. Duplicate texts collapse
         * into one entry.
         */
        private fun getMultiplePipelineAnnotation(str: Collection<String>): ConcurrentMap<String, Annotation> {
            val pipelineAnnotationMap: ConcurrentMap<String, Annotation> = MapMaker().concurrencyLevel(2).makeMap()
            for (s in str) {
                pipelineAnnotationMap[s] = Annotation(s)
            }
            pipeline.annotate(pipelineAnnotationMap.values)
            return pipelineAnnotationMap
        }

        /**
         * Same as getMultiplePipelineAnnotation, but with the sentiment pipeline, so it needs
         * shiftReduceParserInitiate to have run first.
         */
        private fun getMultiplePipelineSentimentAnnotation(str: Collection<String>): ConcurrentMap<String, Annotation> {
            val pipelineAnnotationMap: ConcurrentMap<String, Annotation> = MapMaker().concurrencyLevel(2).makeMap()
            for (s in str) {
                pipelineAnnotationMap[s] = Annotation(s)
            }
            pipelineSentiment!!.annotate(pipelineAnnotationMap.values)
            return pipelineAnnotationMap
        }

        /**
         * strips chat prefixes, team tags and color codes from the messages and keeps the usable ones
         */
        fun filterContent(str: ConcurrentMap<Int, String>): ConcurrentMap<Int, String> {
            // Keys are 0, 1, 2 and on, in iteration order, so the input keys are not kept.
            val strlistreturn: ConcurrentMap<Int, String> = MapMaker().concurrencyLevel(2).makeMap()
            str.values.forEach(Consumer { given: String? ->
                var s = given
                // The length check runs before trimming. A message of three or fewer characters,
                // counting surrounding spaces, is dropped at once.
                if (s != null && !s.isEmpty() && s.length > 3) {
                    s = s.trim { it <= ' ' }
                    // Drops everything up to and including the first "PM*". For example, "10:15
                    // PM* (Terrorist) {red}hi" becomes " (Terrorist) {red}hi".
                    if (s.contains("PM*")) {
                        val startpoint = s.indexOf("PM*") + 3
                        s = s.substring(startpoint)
                    }
                    // Runs on what the PM* step left, so text up to the first "AM*" in the
                    // remainder is cut as well.
                    if (s.contains("AM*")) {
                        val startpoint = s.indexOf("AM*") + 3
                        s = s.substring(startpoint)
                    }
                    // Each tag is replaced by a space rather than removed, so words on either side
                    // stay apart. Continuing the example, the text becomes "    hi" before the
                    // final trim.
                    if (s.contains("(Counter-Terrorist)")) {
                        s = s.replace("(Counter-Terrorist)", " ")
                    }
                    if (s.contains("(Terrorist)")) {
                        s = s.replace("(Terrorist)", " ")
                    }
                    if (s.contains("(Spectator)")) {
                        s = s.replace("(Spectator)", " ")
                    }
                    if (s.contains("*DEAD*")) {
                        s = s.replace("*DEAD*", " ")
                    }
                    if (s.contains("{red}")) {
                        s = s.replace("{red}", " ")
                    }
                    if (s.contains("{orange}")) {
                        s = s.replace("{orange}", " ")
                    }
                    if (s.contains("{yellow}")) {
                        s = s.replace("{yellow}", " ")
                    }
                    if (s.contains("{green}")) {
                        s = s.replace("{green}", " ")
                    }
                    if (s.contains("{lightblue}")) {
                        s = s.replace("{lightblue}", " ")
                    }
                    if (s.contains("{blue}")) {
                        s = s.replace("{blue}", " ")
                    }
                    if (s.contains("{purple}")) {
                        s = s.replace("{purple}", " ")
                    }
                    if (s.contains("{white}")) {
                        s = s.replace("{white}", " ")
                    }
                    if (s.contains("{fullblue}")) {
                        s = s.replace("{fullblue}", " ")
                    }
                    if (s.contains("{cyan}")) {
                        s = s.replace("{cyan}", " ")
                    }
                    if (s.contains("{lime}")) {
                        s = s.replace("{lime}", " ")
                    }
                    if (s.contains("{deeppink}")) {
                        s = s.replace("{deeppink}", " ")
                    }
                    if (s.contains("{slategray}")) {
                        s = s.replace("{slategray}", " ")
                    }
                    if (s.contains("{dodgerblue}")) {
                        s = s.replace("{dodgerblue}", " ")
                    }
                    if (s.contains("{black}")) {
                        s = s.replace("{black}", " ")
                    }
                    if (s.contains("{orangered}")) {
                        s = s.replace("{orangered}", " ")
                    }
                    if (s.contains("{darkorchid}")) {
                        s = s.replace("{darkorchid}", " ")
                    }
                    if (s.contains("{pink}")) {
                        s = s.replace("{pink}", " ")
                    }
                    if (s.contains("{lightyellow}")) {
                        s = s.replace("{lightyellow}", " ")
                    }
                    if (s.contains("{chocolate}")) {
                        s = s.replace("{chocolate}", " ")
                    }
                    if (s.contains("{beige}")) {
                        s = s.replace("{beige}", " ")
                    }
                    if (s.contains("{azure}")) {
                        s = s.replace("{azure}", " ")
                    }
                    if (s.contains("{yellowgreen}")) {
                        s = s.replace("{yellowgreen}", " ")
                    }
                    // The replacements can leave leading or trailing spaces, which this final trim
                    // removes.
                    s = s.trim { it <= ' ' }
                    // Keeps results longer than two characters that don't start with "!", so the
                    // example's "hi" is dropped while "hello" would be kept.
                    if (s.length > 2 && !s.startsWith("!")) {
                        strlistreturn[strlistreturn.size] = s
                    }
                }
            })
            return strlistreturn
        }

        /**
         * Annotates each string into a CoreDocument, one after another, with the given pipeline
         * and returns them keyed by their text. Duplicate texts collapse into one entry.
         */
        fun getMultipleCoreDocumentsWaySuggestion(str: Collection<String>, localNLP: StanfordCoreNLP): ConcurrentMap<String, CoreDocument> {
            val annCollector = AnnotationCollector<CoreDocument>()
            val annotationreturnMap: ConcurrentMap<String, CoreDocument> = MapMaker().concurrencyLevel(6).makeMap()
            runBlocking {
                for (s in str) {
                    val coreDocument = CoreDocument(s)
                    localNLP.annotate(coreDocument)
                    annCollector.accept(coreDocument)
                }
            }
            try {
                // Two fixed 1.5-second sleeps make every call take at least three seconds, even
                // for an empty collection.
                Thread.sleep(1500)
            } catch (ex: InterruptedException) {
                Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
            }
            runBlocking {
                for (coreDocument in annCollector.annotationsT) {
                    // The key is the document's own text, which is the original string passed to
                    // the CoreDocument constructor.
                    annotationreturnMap[coreDocument.text()] = coreDocument
                }
            }
            try {
                Thread.sleep(1500)
            } catch (ex: InterruptedException) {
                Logger.getLogger(Datahandler::class.java.name).log(Level.SEVERE, null, ex)
            }
            return annotationreturnMap
        }
    }
}
