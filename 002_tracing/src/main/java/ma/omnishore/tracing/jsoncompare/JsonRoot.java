/*
 * Wraps a lazyjson object or array and compares two such roots through the JsonEquals builder. A
 * root comes either from an already parsed element or from raw text, whose first character picks
 * the parser. compareTo checks that both sides are the same kind before delegating.
 */
package ma.omnishore.tracing.jsoncompare;

import me.doubledutch.lazyjson.LazyArray;
import me.doubledutch.lazyjson.LazyElement;
import me.doubledutch.lazyjson.LazyObject;
import me.doubledutch.lazyjson.LazyType;

public class JsonRoot {

    private final LazyElement root;
    private final LazyType rootType;

    private JsonRoot(LazyElement root) {
        this.root = root;
        this.rootType = root.getType();
    }

    /**
     * Only the first character is checked, so text with leading whitespace, or a scalar, ends in
     * the last branch with a null root and NULL type.
     */
    private JsonRoot(String raw) {
        if (raw.startsWith(CompareConstants.BEGIN_CURLY)) {
            this.rootType = LazyType.OBJECT;
            this.root = new LazyObject(raw);
        } else if (raw.startsWith(CompareConstants.BEGIN_BRACKET)) {
            this.rootType = LazyType.ARRAY;
            this.root = new LazyArray(raw);
        } else {
            this.rootType = LazyType.NULL;
            this.root = null;
        }
    }

    public static JsonRoot from(LazyElement root) {
        return new JsonRoot(root);
    }

    public static JsonRoot from(String raw) {
        return new JsonRoot(raw);
    }

    /**
     * Returns null when other is null or the kinds differ, e.g. an object against an array; this
     * root is the source and other the comparate.
     */
    public JsonCompareResult compareTo(JsonRoot other) {
        if (other != null) {
            if (isRootObject() && other.isRootObject()) {
                return JsonEquals.ofType(LazyType.OBJECT).withSource(this.getRoot()).withComparate(other.getRoot()).compare();
            } else if (isRootArray() && other.isRootArray()) {
                return JsonEquals.ofType(LazyType.ARRAY).withSource(this.getRoot()).withComparate(other.getRoot()).compare();
            }
        }
        return null;
    }

    public LazyElement getRoot() {
        return root;
    }

    public boolean isRootObject() {
        return this.rootType == LazyType.OBJECT;
    }

    public boolean isRootArray() {
        return this.rootType == LazyType.ARRAY;
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
