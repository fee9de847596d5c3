/*
 * Walks two parsed JSON trees in step and sorts every difference into three lists: changed
 * scalars, paths found only in the comparate and paths found only in the source. The builder sets
 * the root kind and then both roots; compare runs the recursive walk and packs the lists into a
 * JsonCompareResult. compareObjects and compareArrays descend through compareValues, which
 * recurses only when both sides are objects or both are arrays.
 */
package ma.omnishore.tracing.jsoncompare;

import java.util.ArrayList;
import java.util.List;

import me.doubledutch.lazyjson.LazyArray;
import me.doubledutch.lazyjson.LazyElement;
import me.doubledutch.lazyjson.LazyObject;
import me.doubledutch.lazyjson.LazyType;

/**
 * Compares a source root with a comparate root of the given kind, nested to any depth. Paths are
 * written from the root, e.g. $.A.b[0].c. Scalars are compared as text; an object or array
 * facing a value of another kind is one inequality.
 */
public class JsonEquals {

    private final LazyType type;
    private LazyElement source;
    private LazyElement comparate;
    /**
     * The result lists are fields and are never cleared, so one instance serves one comparison; a
     * second call to compare appends the same findings again.
     */
    private final List<InequalityDetails> inequalities = new ArrayList<>();
    private final List<String> added = new ArrayList<>();
    private final List<String> deleted = new ArrayList<>();

    private JsonEquals(LazyType type) {
        this.type = type;
    }

    /**
     * The kind of both roots: OBJECT or ARRAY.
     */
    public static JsonEquals ofType(LazyType type) {
        return new JsonEquals(type);
    }

    public JsonEquals withSource(LazyElement source) {
        this.source = source;
        return this;
    }

    public JsonEquals withComparate(LazyElement comparate) {
        this.comparate = comparate;
        return this;
    }

    /**
     * Added paths are found only in the comparate, deleted paths only in the source.
     */
    public JsonCompareResult compare() {
        // Both roots must already be set and be of the declared kind, or the casts throw.
        if (type == LazyType.ARRAY) {
            compareArrays(CompareConstants.ROOT_NAME, (LazyArray) source, (LazyArray) comparate);
        } else {
            compareObjects(CompareConstants.ROOT_NAME, (LazyObject) source, (LazyObject) comparate);
        }
        boolean isEqual = inequalities.isEmpty() && added.isEmpty() && deleted.isEmpty();
        return new JsonCompareResult(isEqual, inequalities, added, deleted);
    }

    private void compareObjects(String path, LazyObject sourceObject, LazyObject comparateObject) {
        // Source keys give changed or deleted paths, then a pass over the comparate gives keys
        // only it has, so key order never matters: {"a":"1","b":"2"} equals {"b":"2","a":"1"}.
        for (String key : sourceObject.keySet()) {
            String childPath = path + CompareConstants.NODE_SEPARATOR + key;
            if (comparateObject.has(key)) {
                compareValues(childPath, sourceObject.get(key), comparateObject.get(key));
            } else {
                deleted.add(childPath);
            }
        }
        for (String key : comparateObject.keySet()) {
            if (!sourceObject.has(key)) {
                added.add(path + CompareConstants.NODE_SEPARATOR + key);
            }
        }
    }

    private void compareArrays(String path, LazyArray sourceArray, LazyArray comparateArray) {
        // Elements are paired by index up to the longer length. Source ["a",["b"]] against
        // comparate ["a",["c","d"],"e"] gives the inequality $[1][0], then the added paths $[1][1]
        // and $[2].
        int length = Math.max(sourceArray.length(), comparateArray.length());
        for (int i = 0; i < length; i++) {
            String childPath = path + CompareConstants.BEGIN_BRACKET + i + CompareConstants.END_BRACKET;
            if (i >= comparateArray.length()) {
                deleted.add(childPath);
            } else if (i >= sourceArray.length()) {
                added.add(childPath);
            } else {
                compareValues(childPath, sourceArray.get(i), comparateArray.get(i));
            }
        }
    }

    /**
     * A scalar facing an object, such as "1" against {"b":"1"}, falls to the text check and gives
     * one inequality at the parent path, not one entry per key.
     */
    private void compareValues(String path, Object sourceValue, Object comparateValue) {
        if (sourceValue instanceof LazyObject && comparateValue instanceof LazyObject) {
            compareObjects(path, (LazyObject) sourceValue, (LazyObject) comparateValue);
        } else if (sourceValue instanceof LazyArray && comparateValue instanceof LazyArray) {
            compareArrays(path, (LazyArray) sourceValue, (LazyArray) comparateValue);
        } else if (!String.valueOf(sourceValue).equals(String.valueOf(comparateValue))) {
            inequalities.add(new InequalityDetails(path, String.valueOf(sourceValue), String.valueOf(comparateValue)));
        }
    }
}
