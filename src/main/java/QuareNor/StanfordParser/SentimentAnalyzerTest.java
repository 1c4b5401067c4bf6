/*
 * Scores two already-annotated strings and, as a Callable, can be submitted to an executor. call
 * derives a SentimentValueCache for each side unless one was passed in, writes both caches and the
 * score into the given SimilarityMatrix, and returns it. The score is a weighted sum of several
 * terms. Shared lemmas, expressions, dependencies, entity tags and mentions add to it, and lemmas
 * on only one side subtract from it. Tag sets add by Jaccard overlap, and sentiment adds by
 * agreement and subtracts by the gap in mean class. Token counts more than five apart subtract for
 * each extra token. The score has no bounds and can be negative.
 */
package QuareNor.StanfordParser;

import QuareNor.Datahandler;
import QuareNor.PipelineJMWESingleton;
import QuareNor.SimilarityMatrix;
import QuareNor.StopwordAnnotator;
import com.google.common.collect.Sets;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.IndexedWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.neural.rnn.RNNCoreAnnotations;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.CoreDocument;
import edu.stanford.nlp.pipeline.CoreEntityMention;
import edu.stanford.nlp.sentiment.SentimentCoreAnnotations;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeCoreAnnotations;
import edu.stanford.nlp.trees.TypedDependency;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.Pair;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import org.ejml.simple.SimpleMatrix;

/**
 * scores how close two strings are: weighted terms over their lemmas, multi-word expressions,
 * typed dependencies, sentiment, tag and entity patterns; higher is closer
 */
public class SentimentAnalyzerTest implements Callable<SimilarityMatrix> {

    /**
     * These are the weights per matched or unmatched item. For example, two strings that share the
     * content lemmas love and football and differ in one content lemma get 2 * 3000 - 400 = 5600
     * from the content-lemma terms.
     */
    private static final double sharedContentLemma = 3000;
    private static final double sharedOtherLemma = 500;
    private static final double missingContentLemma = -400;
    private static final double missingOtherLemma = -150;
    private static final double sharedExpression = 2000;
    private static final double sharedDependency = 1500;
    private static final double sentimentAgreement = 600;
    private static final double sentimentClassDifference = -300;
    private static final double tagPatternAgreement = 600;
    private static final double taggerPatternAgreement = 400;
    private static final double sharedEntityClass = 500;
    private static final double sharedEntityMention = 2000;
    /**
     * This applies per token beyond lengthDifferenceAllowed. For example, 12 against 4 tokens is a
     * gap of 8 - 5 = 3, which costs 300.
     */
    private static final double lengthDifference = -100;
    private static final int lengthDifferenceAllowed = 5;

    private final SimilarityMatrix smxParam;
    private final Annotation jmweStrAnnotation1;
    private final Annotation jmweStrAnnotation2;
    private final Annotation pipelineAnnotation1;
    private final Annotation pipelineAnnotation2;
    private final Annotation pipelineAnnotation1Sentiment;
    private final Annotation pipelineAnnotation2Sentiment;
    private final CoreDocument pipelineCoreDocument1;
    private final CoreDocument pipelineCoreDocument2;
    private final SentimentValueCache cacheSentiment1;
    private final SentimentValueCache cacheSentiment2;

    /**
     * Either cache argument may be null; call then derives that side from its JMWE, pipeline and
     * sentiment annotations and its CoreDocument.
     */
    public SentimentAnalyzerTest(String str, String str1, SimilarityMatrix smxParam, Annotation str1Annotation, Annotation str2Annotation,
            Annotation strPipeline1, Annotation strPipeline2, Annotation strPipeSentiment1, Annotation strPipeSentiment2,
            CoreDocument pipelineCoreDocument1, CoreDocument pipelineCoreDocument2,
            SentimentValueCache cacheValue1, SentimentValueCache cacheValue2) {
        this.smxParam = smxParam;
        this.jmweStrAnnotation1 = str1Annotation;
        this.jmweStrAnnotation2 = str2Annotation;
        this.pipelineAnnotation1 = strPipeline1;
        this.pipelineAnnotation2 = strPipeline2;
        this.pipelineAnnotation1Sentiment = strPipeSentiment1;
        this.pipelineAnnotation2Sentiment = strPipeSentiment2;
        this.pipelineCoreDocument1 = pipelineCoreDocument1;
        this.pipelineCoreDocument2 = pipelineCoreDocument2;
        this.cacheSentiment1 = cacheValue1;
        this.cacheSentiment2 = cacheValue2;
    }

    @Override
    public SimilarityMatrix call() {
        // A cache passed in is used as it is, and none of that side's annotations are read.
        SentimentValueCache cacheValue1 = cacheSentiment1 != null ? cacheSentiment1
                : valueCache(jmweStrAnnotation1, pipelineAnnotation1, pipelineAnnotation1Sentiment, pipelineCoreDocument1);
        SentimentValueCache cacheValue2 = cacheSentiment2 != null ? cacheSentiment2
                : valueCache(jmweStrAnnotation2, pipelineAnnotation2, pipelineAnnotation2Sentiment, pipelineCoreDocument2);
        // Both caches are stored on the matrix so a caller can pass them into later comparisons.
        smxParam.setCacheValue1(cacheValue1);
        smxParam.setCacheValue2(cacheValue2);
        smxParam.setDistance(distance(cacheValue1, cacheValue2));
        return smxParam;
    }

    /**
     * Every term is symmetric (intersections, symmetric differences, Jaccard, per-class minima,
     * absolute gaps), so swapping the caches gives the same score.
     */
    private static double distance(SentimentValueCache cache1, SentimentValueCache cache2) {
        double score = sharedContentLemma * shared(cache1.contentLemmas, cache2.contentLemmas)
                + sharedOtherLemma * shared(cache1.otherLemmas, cache2.otherLemmas)
                + missingContentLemma * Sets.symmetricDifference(cache1.contentLemmas, cache2.contentLemmas).size()
                + missingOtherLemma * Sets.symmetricDifference(cache1.otherLemmas, cache2.otherLemmas).size()
                + sharedExpression * shared(cache1.expressions, cache2.expressions)
                + sharedDependency * shared(cache1.typedDependencies, cache2.typedDependencies)
                + tagPatternAgreement * jaccard(cache1.posTags, cache2.posTags)
                + taggerPatternAgreement * jaccard(cache1.taggerTags, cache2.taggerTags)
                + sharedEntityClass * (shared(cache1.nerTags, cache2.nerTags) + shared(cache1.entityClasses, cache2.entityClasses))
                + sharedEntityMention * shared(cache1.entityMentions, cache2.entityMentions);
        // Sentiment counts only when both sides have at least one sentiment tree; otherwise it
        // adds neither bonus nor penalty.
        if (!cache1.sentimentClasses.isEmpty() && !cache2.sentimentClasses.isEmpty()) {
            double overlap = 0.0;
            // Each side's summed predictions divided by its number of trees is its mean class
            // distribution, and the overlap is the sum of the per-class minima. For example, means
            // (0.1,0.2,0.4,0.2,0.1) and (0,0.1,0.5,0.3,0.1) overlap by 0.8, which adds 480.
            for (int i = 0; i < cache1.predictions.length; i++) {
                overlap += Math.min(cache1.predictions[i] / cache1.sentimentClasses.size(),
                        cache2.predictions[i] / cache2.sentimentClasses.size());
            }
            // Mean predicted classes of 1.0 and 3.0 cost 300 * 2 = 600.
            score += sentimentAgreement * overlap + sentimentClassDifference
                    * Math.abs(mean(cache1.sentimentClasses) - mean(cache2.sentimentClasses));
        }
        // The allowance is subtracted first, so gaps of up to five tokens cost nothing.
        int lengthGap = Math.abs(cache1.tokenCount - cache2.tokenCount) - lengthDifferenceAllowed;
        if (lengthGap > 0) {
            score += lengthDifference * lengthGap;
        }
        return score;
    }

    /**
     * Sets.intersection returns a view, so only its size is computed and no set is built.
     */
    private static int shared(Set<String> values1, Set<String> values2) {
        return Sets.intersection(values1, values2).size();
    }

    /**
     * Returns the Jaccard index, from 0 to 1. Two empty sets give 0 instead of dividing by zero.
     */
    private static double jaccard(Set<String> values1, Set<String> values2) {
        Set<String> union = Sets.union(values1, values2);
        return union.isEmpty() ? 0.0 : (double) shared(values1, values2) / union.size();
    }

    private static double mean(List<Integer> values) {
        // An empty list averages to 0.0.
        return values.stream().mapToInt(Integer::intValue).average().orElse(0.0);
    }

    private static List<CoreMap> sentences(Annotation annotation) {
        // A null annotation, or one without sentences, gives an empty list, so valueCache simply
        // skips that source.
        List<CoreMap> sentences = annotation == null ? null : annotation.get(CoreAnnotations.SentencesAnnotation.class);
        return sentences == null ? Collections.emptyList() : sentences;
    }

    /**
     * Builds one string's features from four sources, each optional. The sentiment annotation
     * gives the classes, predictions and filtered lemmas. The pipeline annotation gives the token
     * count, POS and NER tags, dependencies, tagger tags and entity classes. The JMWE annotation
     * gives the expression lemmas, and the CoreDocument gives the entity mention texts.
     */
    private static SentimentValueCache valueCache(Annotation jmweAnnotation, Annotation pipelineAnnotation,
            Annotation sentimentAnnotation, CoreDocument coreDocument) {
        SentimentValueCache cache = new SentimentValueCache();
        for (CoreMap sentence : sentences(sentimentAnnotation)) {
            Tree sentimentTree = sentence.get(SentimentCoreAnnotations.SentimentAnnotatedTree.class);
            if (sentimentTree != null) {
                cache.sentimentClasses.add(RNNCoreAnnotations.getPredictedClass(sentimentTree));
                SimpleMatrix predictions = RNNCoreAnnotations.getPredictions(sentimentTree);
                // Predictions are summed over the trees; distance divides by
                // sentimentClasses.size(), which counts the same trees, to average them.
                for (int i = 0; i < cache.predictions.length; i++) {
                    cache.predictions[i] += predictions.get(i);
                }
            }
            for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
                Pair<Boolean, Boolean> stopword = token.get(StopwordAnnotator.class);
                // When no lemma was set, the lowercased word is used instead.
                String lemma = token.lemma() == null ? token.word().toLowerCase() : token.lemma().toLowerCase();
                // A token is kept when it has no stopword mark or neither of its flags is set, and
                // when it has a letter or digit, so "," is dropped. Tags starting NN, VB, JJ or RB
                // go to contentLemmas (football/NN); others such as 5/CD go to otherLemmas.
                if ((stopword == null || (!stopword.first() && !stopword.second()))
                        && lemma.chars().anyMatch(Character::isLetterOrDigit)) {
                    (token.tag() != null && token.tag().matches("(NN|VB|JJ|RB).*") ? cache.contentLemmas : cache.otherLemmas).add(lemma);
                }
            }
        }
        for (CoreMap sentence : sentences(pipelineAnnotation)) {
            List<CoreLabel> tokens = sentence.get(CoreAnnotations.TokensAnnotation.class);
            // Summed over all sentences of the pipeline annotation, so multi-sentence strings
            // count every token.
            cache.tokenCount += tokens.size();
            for (CoreLabel token : tokens) {
                cache.posTags.add(token.tag());
                // "O" is the label for no entity, so only real entity tags are collected.
                if (token.ner() != null && !token.ner().equals("O")) {
                    cache.nerTags.add(token.ner());
                }
            }
            Tree tree = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
            if (tree != null) {
                // Each dependency becomes relation(gov,dep) over lowercased lemmas, such as
                // nsubj(love,i). Two strings share one only when the relation and both lemmas
                // match.
                for (TypedDependency dependency : Datahandler.getGsf().newGrammaticalStructure(tree).typedDependenciesCCprocessed()) {
                    cache.typedDependencies.add(dependency.reln() + "(" + lemma(dependency.gov()) + "," + lemma(dependency.dep()) + ")");
                }
            }
            // The tagger from Datahandler retags the same tokens; only the set of resulting tags
            // is kept.
            for (TaggedWord taggedWord : Datahandler.getTagger().tagSentence(tokens)) {
                cache.taggerTags.add(taggedWord.tag());
            }
            List<CoreLabel> classified = Datahandler.getClassifier().classify(
                    tokens.stream().map(CoreLabel::new).collect(Collectors.toList()));
            for (CoreLabel token : classified) {
                String entityClass = token.get(CoreAnnotations.AnswerAnnotation.class);
                // As with NER tags, "O" answers are skipped.
                if (entityClass != null && !entityClass.equals("O")) {
                    cache.entityClasses.add(entityClass);
                }
            }
        }
        for (CoreMap sentence : sentences(jmweAnnotation)) {
            List<CoreLabel> expressions = sentence.get(PipelineJMWESingleton.JMWEAnnotation.class);
            if (expressions != null) {
                expressions.forEach(expression -> cache.expressions.add(expression.lemma()));
            }
        }
        // entityMentions can be null when the document carries no mentions. Texts are lowercased
        // so that case differences still match.
        if (coreDocument != null && coreDocument.entityMentions() != null) {
            for (CoreEntityMention mention : coreDocument.entityMentions()) {
                cache.entityMentions.add(mention.text().toLowerCase());
            }
        }
        return cache;
    }

    /**
     * Prefers the lemma, then the word, then the empty string, and always lowercases the result.
     */
    private static String lemma(IndexedWord word) {
        String lemma = word.lemma() != null ? word.lemma() : word.word();
        return lemma == null ? "" : lemma.toLowerCase();
    }
}
