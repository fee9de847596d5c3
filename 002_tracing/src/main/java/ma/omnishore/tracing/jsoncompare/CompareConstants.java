/*
 * Collects the fixed tokens of the JSON comparison code; JsonRoot reads the two opening characters
 * to tell object text from array text, and the private constructor stops instantiation.
 */
package ma.omnishore.tracing.jsoncompare;

public class CompareConstants {

    public static final String BEGIN_CURLY = "{";
    public static final String BEGIN_BRACKET = "[";
    public static final String END_BRACKET = "]";
    public static final String WILDCARD = "*";
    public static final String NODE_SEPARATOR = ".";
    public static final String SEPARATOR_REGEX = "\\.";
    public static final String ROOT_NAME = "$";
    public static final String PREDICATE_SEPARATOR = ":";
    public static final String SIMPLE = "simple";
    public static final String TYPE = "type";
    public static final String ARRAY = "array";

    private CompareConstants(){

    }
}
