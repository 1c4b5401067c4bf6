/*
 * Holds the result of comparing two strings. The strings are fixed at construction, while
 * SentimentAnalyzerTest.call later fills in the distance and the SentimentValueCache of each side.
 * Until then the distance is 0.0 and both caches are null. Because the caches are kept, a later
 * comparison can pass them back in and skip deriving either side again.
 */
package QuareNor;

import QuareNor.StanfordParser.SentimentValueCache;

/**
 * the relation of a primary string to a secondary one: their distance (higher is closer) and the
 * sentiment values of both
 */
public class SimilarityMatrix {

    private final String PrimaryString;
    private final String SecondaryString;
    private double distance;
    private SentimentValueCache cacheValue1;
    private SentimentValueCache cacheValue2;

    public SimilarityMatrix(String str1, String str2) {
        this.PrimaryString = str1;
        this.SecondaryString = str2;
    }

    public String getPrimaryString() {
        return PrimaryString;
    }

    public String getSecondaryString() {
        return SecondaryString;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public SentimentValueCache getCacheValue1() {
        return cacheValue1;
    }

    public void setCacheValue1(SentimentValueCache cacheValue1) {
        this.cacheValue1 = cacheValue1;
    }

    public SentimentValueCache getCacheValue2() {
        return cacheValue2;
    }

    public void setCacheValue2(SentimentValueCache cacheValue2) {
        this.cacheValue2 = cacheValue2;
    }
}
