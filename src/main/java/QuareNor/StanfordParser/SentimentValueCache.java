package QuareNor.StanfordParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * what is derived from one string alone, so that it is computed once per string
 */
public class SentimentValueCache {

    /**
     * One predicted class per sentence that has a sentiment tree, in sentence order. These fields
     * are filled in valueCache and read in distance.
     */
    final List<Integer> sentimentClasses = new ArrayList<>();
    // the RNN predictions of each sentence's sentiment tree, summed per class
    final double[] predictions = new double[5];
    // lemmas without stopwords, of nouns, verbs, adjectives and adverbs and of the other words
    final Set<String> contentLemmas = new HashSet<>();
    final Set<String> otherLemmas = new HashSet<>();
    final Set<String> posTags = new HashSet<>();
    final Set<String> nerTags = new HashSet<>();
    final Set<String> typedDependencies = new HashSet<>();
    final Set<String> taggerTags = new HashSet<>();
    final Set<String> entityClasses = new HashSet<>();
    final Set<String> expressions = new HashSet<>();
    final Set<String> entityMentions = new HashSet<>();
    /**
     * The summed token count of the pipeline sentences. Gaps over 5 between two strings are
     * penalized.
     */
    int tokenCount;
}
