/*
 * Unit tests of the comparison on JSON text parsed by JsonRoot. They cover key order, nested
 * paths, index pairing in arrays, values of another kind and roots of another kind, and each reads
 * back the lists of the JsonCompareResult.
 */
package ma.omnishore.tracing.jsoncompare;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import org.junit.jupiter.api.Test;

/**
 * JsonEquals through JsonRoot.compareTo, as the listener calls it: the receiver is the source.
 */
class JsonEqualsTest {

    private static JsonCompareResult compare(String source, String comparate) {
        return JsonRoot.from(source).compareTo(JsonRoot.from(comparate));
    }

    @Test
    void equalObjectsHaveNoDifference() {
        JsonCompareResult result = compare("{\"a\":\"1\",\"b\":{\"c\":[\"x\",\"y\"]}}", "{\"b\":{\"c\":[\"x\",\"y\"]},\"a\":\"1\"}");

        assertThat(result.isEqual()).isTrue();
        assertThat(result.getInequalities()).isEmpty();
        assertThat(result.getAdded()).isEmpty();
        assertThat(result.getDeleted()).isEmpty();
    }

    @Test
    void objectsNestedInArraysGiveFullPathsForChangedAddedAndDeletedFields() {
        // The object inside the array is walked key by key: c differs, gone is deleted and new is
        // added, while the top-level extra is added as one path without its inner z.
        JsonCompareResult result = compare("{\"A\":{\"b\":[{\"c\":\"1\",\"gone\":\"x\"}],\"kept\":\"k\"}}",
                "{\"A\":{\"b\":[{\"c\":\"2\",\"new\":\"y\"}],\"kept\":\"k\"},\"extra\":{\"z\":\"1\"}}");

        assertThat(result.isEqual()).isFalse();
        assertThat(result.getInequalities()).extracting(InequalityDetails::getPath, InequalityDetails::getSourceValue,
                InequalityDetails::getComparateValue).containsExactly(tuple("$.A.b[0].c", "1", "2"));
        assertThat(result.getAdded()).containsExactlyInAnyOrder("$.A.b[0].new", "$.extra");
        assertThat(result.getDeleted()).containsExactly("$.A.b[0].gone");
    }

    @Test
    void arraysCompareByIndexAndReportExtraElements() {
        JsonCompareResult longer = compare("[\"a\",[\"b\"]]", "[\"a\",[\"c\",\"d\"],\"e\"]");
        assertThat(longer.getInequalities()).extracting(InequalityDetails::getPath).containsExactly("$[1][0]");
        // Three elements against two: index 1 pairs two arrays, whose extra element is added as
        // $[1][1], and index 2 exists only in the comparate.
        assertThat(longer.getAdded()).containsExactly("$[1][1]", "$[2]");
        assertThat(longer.getDeleted()).isEmpty();

        JsonCompareResult shorter = compare("[\"a\",\"b\"]", "[\"a\"]");
        assertThat(shorter.getDeleted()).containsExactly("$[1]");
        assertThat(shorter.getAdded()).isEmpty();
    }

    @Test
    void valuesOfAnotherKindDifferAndRootsOfAnotherKindAreNotCompared() {
        JsonCompareResult result = compare("{\"a\":{\"b\":\"1\"}}", "{\"a\":\"1\"}");
        // The object under a faces the string "1", giving a single inequality at $.a rather than
        // added or deleted keys.
        assertThat(result.getInequalities()).extracting(InequalityDetails::getPath).containsExactly("$.a");

        // Roots of different kinds are not compared at all; JsonRoot.compareTo gives null instead
        // of a result.
        assertThat(compare("{\"a\":\"1\"}", "[\"1\"]")).isNull();
    }
}
