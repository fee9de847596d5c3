/*
 * Carries one comparison outcome: an equality flag, the inequalities found, and string lists of
 * added and deleted entries. Its fields are readable only through getters, so Jackson renders it
 * with the properties equal, inequalities, added and deleted.
 */
package ma.omnishore.tracing.jsoncompare;

import java.util.List;

public class JsonCompareResult {

    private final boolean isEqual;
    private final List<InequalityDetails> inequalities;
    private final List<String> added;
    private final List<String> deleted;

    public JsonCompareResult(boolean isEqual, List<InequalityDetails> inequalities, List<String> added, List<String> deleted) {
        this.isEqual = isEqual;
        this.inequalities = inequalities;
        this.added = added;
        this.deleted = deleted;
    }

    public boolean isEqual() {
        return isEqual;
    }

    public List<InequalityDetails> getInequalities() {
        return inequalities;
    }

    public List<String> getAdded() {
        return added;
    }

    public List<String> getDeleted() {
        return deleted;
    }

}
