/*
 * A test fixture that brings the bot to a known state once per JVM. It empties the Sentences
 * table, stores three sentences, loads them into Datahandler and initializes the annotation
 * pipelines. annotate and score build on that state, so tests can compare strings through the same
 * code paths.
 */
package QuareNor

import DataLayer.DataMapper
import DataLayer.settings
import QuareNor.StanfordParser.SentimentAnalyzerTest
import QuareNor.StanfordParser.SentimentValueCache
import com.google.common.collect.MapMaker
import edu.stanford.nlp.pipeline.Annotation
import edu.stanford.nlp.pipeline.CoreDocument
import java.sql.DriverManager
import java.util.concurrent.ConcurrentMap

/**
 * the bot as DiscordHandler starts it, once per test run, with these sentences stored
 */
object Bot {
    const val football = "I really love playing football with my friends"
    const val stocks = "The stock market crashed badly this morning"
    const val cats = "Cats sleep most of the day"

    /**
     * Kotlin's lazy is synchronized by default, so the setup runs once even when called
     * concurrently. If it throws, the next start call retries it.
     */
    private val started: Boolean by lazy {
        clearTable()
        DataMapper.InsertMYSQLStrings(map(football, stocks, cats))
        Datahandler.stringCache.clear()
        Datahandler.instance.initiateMYSQL()
        PipelineJMWESingleton.getINSTANCE()
        Datahandler.instance.instantiateAnnotationMapJMWE()
        Datahandler.instance.shiftReduceParserInitiate()
        Datahandler.instance.instantiateAnnotationMap()
        true
    }

    fun start() = started

    fun clearTable() {
        DataMapper.createTables()
        val settings = settings()
        // Opens its own connection; use closes it even if the delete fails.
        DriverManager.getConnection(settings.mysqlUrl, settings.mysqlUser, settings.mysqlPassword).use {
            it.createStatement().execute("DELETE FROM Sentences")
        }
    }

    fun map(vararg strings: String): ConcurrentMap<Int, String> {
        val map: ConcurrentMap<Int, String> = MapMaker().makeMap()
        // Keys are 0-based positions, so map("a", "b") gives {0=a, 1=b}, and calling it with no
        // arguments gives an empty map.
        strings.forEachIndexed { i, s -> map[i] = s }
        return map
    }

    class Annotated(val str: String, val jmwe: Annotation, val pipeline: Annotation?,
                    val sentiment: Annotation?, val coreDoc: CoreDocument?)

    /** annotates a string as Datahandler annotates a message */
    fun annotate(str: String): Annotated {
        start()
        /**
         * The result is read from Datahandler's static fields right after the call, so it reflects
         * whichever string was annotated last.
         */
        Datahandler.instance.getSingularAnnotation(str)
        return Annotated(str, Datahandler.strAnnoJMWE, Datahandler.strAnno, Datahandler.strAnnoSentiment, Datahandler.coreDoc)
    }

    /**
     * Passing a cache taken from an earlier score's SimilarityMatrix skips deriving that side
     * again.
     */
    fun score(a: Annotated, b: Annotated, cache1: SentimentValueCache? = null,
              cache2: SentimentValueCache? = null): SimilarityMatrix =
        SentimentAnalyzerTest(a.str, b.str, SimilarityMatrix(a.str, b.str), a.jmwe, b.jmwe,
            a.pipeline, b.pipeline, a.sentiment, b.sentiment, a.coreDoc, b.coreDoc, cache1, cache2).call()
}
