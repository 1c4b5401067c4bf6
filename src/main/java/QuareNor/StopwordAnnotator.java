/*
 * A CoreNLP annotator that marks each token with two booleans, computed against a stopword list
 * given as the comma-separated stopword-list property. It declares that it needs tokens, sentences
 * and lemmas, so a pipeline has to run lemma before it. SentimentAnalyzerTest reads the mark and
 * drops a token when either flag is set.
 */
package QuareNor;

import edu.stanford.nlp.ling.CoreAnnotation;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.Annotator;
import edu.stanford.nlp.util.Pair;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * marks every token with whether its word (first) and its lemma (second) are on the stopword list,
 * ignoring case; the class itself is the key of that mark
 */
public class StopwordAnnotator implements Annotator, CoreAnnotation<Pair<Boolean, Boolean>> {

    private final Set<String> stopwords = new HashSet<>();

    public StopwordAnnotator(String name, Properties props) {
        // Entries are trimmed and lowercased, so "The, a ,AN" yields the, a and an.
        for (String word : props.getProperty("stopword-list", "").split(",")) {
            stopwords.add(word.trim().toLowerCase());
        }
    }

    @Override
    public void annotate(Annotation annotation) {
        for (CoreLabel token : annotation.get(CoreAnnotations.TokensAnnotation.class)) {
            boolean word = stopwords.contains(token.word().toLowerCase());
            // A token without a lemma gets false for the lemma flag instead of throwing.
            boolean lemma = token.lemma() != null && stopwords.contains(token.lemma().toLowerCase());
            token.set(StopwordAnnotator.class, new Pair<>(word, lemma));
        }
    }

    @Override
    public Set<Class<? extends CoreAnnotation>> requirementsSatisfied() {
        // Returning the class itself as the satisfied requirement tells the pipeline this mark is
        // present after the annotator runs.
        return Collections.singleton(StopwordAnnotator.class);
    }

    @Override
    public Set<Class<? extends CoreAnnotation>> requires() {
        // Lemmas are required because the second flag is computed from them.
        return new HashSet<>(Arrays.asList(CoreAnnotations.TokensAnnotation.class,
                CoreAnnotations.SentencesAnnotation.class, CoreAnnotations.LemmaAnnotation.class));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<Pair<Boolean, Boolean>> getType() {
        return (Class<Pair<Boolean, Boolean>>) (Class<?>) Pair.class;
    }
}
