package dravedor.erp.gotmodel.query;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Query conditions over one table: a row matches when every range equals its field.
 */
public class QueryTable implements Predicate<Map<String, Object>> {
    private final Map<String, Object> ranges = new LinkedHashMap<>();

    public QueryTable addRange(String field, Object value) {
        ranges.put(field, value);
        return this;
    }

    @Override
    public boolean test(Map<String, Object> row) {
        return ranges.entrySet().stream().allMatch(range -> Objects.equals(row.get(range.getKey()), range.getValue()));
    }
}
