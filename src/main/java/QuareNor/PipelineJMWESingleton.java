/*
 * Finds multi-word expressions in text. A CoreNLP pipeline tokenizes, splits sentences, tags and
 * lemmatizes each string, and then a greedy scan looks up runs of two to four lemmas in the
 * extJWNL WordNet dictionary. getJMWEAnnotation annotates a batch of strings and stores each
 * sentence's matches under JMWEAnnotation, and SentimentAnalyzerTest later reads their lemmas. The
 * pipeline and the dictionary are built once, in the lazily created instance, and that creation is
 * synchronized.
 */
package QuareNor;

import com.google.common.collect.MapMaker;
import edu.stanford.nlp.ling.CoreAnnotation;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.CoreMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import net.sf.extjwnl.JWNLException;
import net.sf.extjwnl.data.POS;
import net.sf.extjwnl.dictionary.Dictionary;

/**
 * annotates strings with their multi-word expressions: runs of tokens whose lemmas form a WordNet
 * index word
 */
public class PipelineJMWESingleton {

    public static PipelineJMWESingleton INSTANCE;
    /**
     * The longest run of tokens tried as one expression. Raising it makes every lookup loop at
     * each start position longer.
     */
    private static final int maxExpressionLength = 4;
    private final StanfordCoreNLP localNLP;
    private final Dictionary dictionary;

    /**
     * the multi-word expressions of a sentence; each CoreLabel holds the surface words (word), the
     * lemma form (lemma), the WordNet part of speech (tag) and the index of its first token (index)
     */
    public static class JMWEAnnotation implements CoreAnnotation<List<CoreLabel>> {

        @Override
        @SuppressWarnings("unchecked")
        public Class<List<CoreLabel>> getType() {
            // The double cast through Class<?> is the way to get a generic List class literal,
            // because List<CoreLabel>.class does not exist.
            return (Class<List<CoreLabel>>) (Class<?>) List.class;
        }
    }

    private PipelineJMWESingleton() throws JWNLException {
        Properties propsJMWE = new Properties();
        propsJMWE.setProperty("annotators", "tokenize,ssplit,pos,lemma");
        // untokenizable=firstDelete drops characters the tokenizer cannot handle and logs only the
        // first one.
        propsJMWE.setProperty("tokenize.options", "untokenizable=firstDelete");
        localNLP = new StanfordCoreNLP(propsJMWE);
        // Loads WordNet from the resources on the classpath. A JWNLException thrown here reaches
        // callers of getINSTANCE as an IllegalStateException.
        dictionary = Dictionary.getDefaultResourceInstance();
    }

    /**
     * synchronized means concurrent first callers build the pipeline and dictionary only once.
     */
    public static synchronized PipelineJMWESingleton getINSTANCE() {
        if (INSTANCE == null) {
            try {
                INSTANCE = new PipelineJMWESingleton();
            } catch (JWNLException ex) {
                throw new IllegalStateException("the WordNet dictionary could not be loaded", ex);
            }
        }
        return INSTANCE;
    }

    public ConcurrentMap<String, Annotation> getJMWEAnnotation(Collection<String> strvalues) {
        ConcurrentMap<String, Annotation> annotations = new MapMaker().concurrencyLevel(2).makeMap();
        for (String str : strvalues) {
            // Keys are the strings themselves, so duplicate inputs share one Annotation and are
            // annotated once.
            annotations.computeIfAbsent(str, Annotation::new);
        }
        // The whole batch is annotated in one call, and the map's Annotation objects are filled in
        // place.
        localNLP.annotate(annotations.values());
        for (Annotation annotation : annotations.values()) {
            for (CoreMap sentence : annotation.get(CoreAnnotations.SentencesAnnotation.class)) {
                sentence.set(JMWEAnnotation.class, detect(sentence.get(CoreAnnotations.TokensAnnotation.class)));
            }
        }
        return annotations;
    }

    private List<CoreLabel> detect(List<CoreLabel> tokens) {
        List<CoreLabel> expressions = new ArrayList<>();
        int start = 0;
        // The scan is greedy and takes the longest match first. At each start it tries lengths 4
        // down to 2 and keeps the first hit. For "look up the word", where only "look up" is an
        // index word, it tries four tokens, then three, then hits at two and resumes at "the".
        while (start < tokens.size()) {
            int found = 0;
            // found != 0 ends the loop at the first hit. A single token is never looked up,
            // because length stops at 2.
            for (int length = Math.min(maxExpressionLength, tokens.size() - start); length >= 2 && found == 0; length--) {
                List<CoreLabel> run = tokens.subList(start, start + length);
                // Lemmas are lowercased and joined with single spaces before lookup, so case in
                // the input does not affect matching.
                String lemmas = run.stream().map(token -> token.lemma().toLowerCase()).collect(Collectors.joining(" "));
                POS pos = indexWordPOS(lemmas);
                if (pos != null) {
                    CoreLabel expression = new CoreLabel();
                    expression.setWord(run.stream().map(CoreLabel::word).collect(Collectors.joining(" ")));
                    expression.setLemma(lemmas);
                    expression.setTag(pos.getLabel());
                    // The expression takes the index of its first token, which is 1-based like
                    // CoreNLP token indices.
                    expression.setIndex(run.get(0).index());
                    expressions.add(expression);
                    found = length;
                }
            }
            // Math.max guarantees progress: a miss advances one token and a hit skips its whole
            // length, so expressions never overlap.
            start += Math.max(found, 1);
        }
        return expressions;
    }

    private POS indexWordPOS(String lemmas) {
        try {
            // The first part of speech that has an index word wins, in the order POS.getAllPOS
            // returns them.
            for (POS pos : POS.getAllPOS()) {
                if (dictionary.getIndexWord(pos, lemmas) != null) {
                    return pos;
                }
            }
        } catch (JWNLException ex) {
            // A dictionary error becomes unchecked and aborts the whole getJMWEAnnotation call.
            throw new IllegalStateException(ex);
        }
        return null;
    }
}
