/*
 * Immutable record of one differing path, created by JsonEquals; the listener tests see it written
 * out as path, sourceValue and comparateValue.
 */
package ma.omnishore.tracing.jsoncompare;

/**
 * One path whose value differs between the source and the comparate, with both values as text.
 */
public class InequalityDetails {

    private final String path;
    private final String sourceValue;
    private final String comparateValue;

    public InequalityDetails(String path, String sourceValue, String comparateValue) {
        this.path = path;
        this.sourceValue = sourceValue;
        this.comparateValue = comparateValue;
    }

    public String getPath() {
        return path;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public String getComparateValue() {
        return comparateValue;
    }
}
