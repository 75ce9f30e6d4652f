/*
 * Keeps in-memory rows for each form data source root, appending, removing and filtering them with
 * row predicates. A root's list is created on first use and is never taken out of the map here.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Temporary rows kept in memory for each form data source root, keyed by the root's id.
 */
public class TemporaryDataManager {
    /**
     * Copy-on-write lists let queries iterate a stable snapshot while other threads append or
     * clean; each write copies the whole list.
     */
    private final Map<String, List<Map<String, Object>>> temporaryData = new ConcurrentHashMap<>();

    public void appendData(GOT_Form.FormDataSourceRoot formDataSource, List<Map<String, Object>> dataList) {
        getData(formDataSource).addAll(dataList);
    }

    public void cleanData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String, Object>> wherePredicate) {
        getData(formDataSource).removeIf(wherePredicate);
    }

    public List<Map<String, Object>> queryData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String, Object>> wherePredicate) {
        // The returned list is new, but its row maps are the stored objects, so changing one
        // changes the stored row.
        return getData(formDataSource).stream().filter(wherePredicate).collect(Collectors.toList());
    }

    public List<Map<String, Object>> queryData(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable) {
        // The QueryTable is applied as the row predicate through a cast.
        return queryData(formDataSource, (Predicate<Map<String, Object>>) queryTable);
    }

    private List<Map<String, Object>> getData(GOT_Form.FormDataSourceRoot formDataSource) {
        // Keyed by the root's id, so two root objects with the same id share one list.
        return temporaryData.computeIfAbsent(formDataSource.getId(), id -> new CopyOnWriteArrayList<>());
    }
}
