/*
 * Gives form code two kinds of helpers: one turns an enum's items into a radio-button data-set
 * request, and the rest read and write the temporary rows held for a form's data source. Each
 * temporary-data method first resolves the source through getFormDataSourceRoot, which looks the
 * form up in GOTManager, finds the source by name and requires it to be a group root. It then
 * passes that root to the shared TemporaryDataManager from ObjectContainer. The record-id and
 * clean-all variants are built on the predicate forms.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.form.datasource.TemporaryDataManager;
import dravedor.erp.gotmodel.form.plugins.radio.RadioLayout;
import dravedor.erp.gotmodel.form.plugins.radio.RadioRefreshArg;
import dravedor.erp.gotmodel.form.plugins.radio.RadioSetDataArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class DravedorFormUtils {

    /**
     * Items keep the enum's order and use each item's id as the value. When allItem is true, an
     * extra item with id "00000" is appended after them, so it shows last. The result asks the
     * radio control to replace its data ("SET_DATA") using a horizontal layout.
     */
    public static RadioRefreshArg buildRadioRefreshArg(GOT_Enum enumEntity, boolean allItem) {
        List<GOT_Enum.GOT_EnumItem> enumItems = enumEntity.getEnumItems();
        RadioRefreshArg radioRefreshArg = new RadioRefreshArg();
        RadioSetDataArg radioSetDataArg = new RadioSetDataArg();
        radioSetDataArg.setLayout(RadioLayout.horizontal);
        for (GOT_Enum.GOT_EnumItem enumItem : enumItems) {
            radioSetDataArg.addItem(enumItem.getId(), enumItem.getLabel());
        }
        if (allItem) {
            radioSetDataArg.addItem("00000", "全部");
        }
        radioRefreshArg.opr = "SET_DATA";
        radioRefreshArg.arg = radioSetDataArg;
        return radioRefreshArg;
    }

    public static void putTemporaryDSData(String formId, String formDataSourceName, List<Map<String, Object>> dataList) {
        // If the form or source cannot be resolved as a root, this fails with NullPointerException
        // or ERPException before any data is touched.
        GOT_Form.FormDataSourceRoot formDataSource = getFormDataSourceRoot(formId, formDataSourceName);
        ObjectContainer.getInstance(TemporaryDataManager.class).appendData(formDataSource, dataList);
    }

    /**
     * An unknown form id or source name raises NullPointerException with a message naming what was
     * missing. A source that exists but is not a FormDataSourceRoot raises ERPException, so
     * callers only ever receive a root.
     */
    private static GOT_Form.FormDataSourceRoot getFormDataSourceRoot(String formId, String formDataSourceName) {
        GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
        Objects.requireNonNull(formEntity,
                String.format("运行时GOT模型中不存在指定编号的Form实体：%s", formId));
        GOT_Form.FormDataSource formDataSource = formEntity.getFormDataSourceByName(formDataSourceName);
        Objects.requireNonNull(formDataSource,
                String.format("运行时GOT模型Form实体【%s %s】中不存在指定名称的数据源：%s",
                        formEntity.getId(), formEntity.getName(), formDataSourceName));
        if (!(formDataSource instanceof GOT_Form.FormDataSourceRoot)) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("运行时GOT模型Form实体【%s %s】数据源【%s %s】非数据源组根节点",
                            formEntity.getId(), formEntity.getName(), formDataSource.getId(), formDataSource.getName()));
        }
        return (GOT_Form.FormDataSourceRoot) formDataSource;
    }

    public static void removeTemporaryDSData(String formId, String formDataSourceName, Predicate<Map<String, Object>> wherePredicate) {
        GOT_Form.FormDataSourceRoot formDataSource = getFormDataSourceRoot(formId, formDataSourceName);
        ObjectContainer.getInstance(TemporaryDataManager.class).cleanData(formDataSource, wherePredicate);
    }

    public static void removeTemporaryDSData(String formId, String formDataSourceName, long recId) {
        GOT_Form.FormDataSourceRoot formDataSource = getFormDataSourceRoot(formId, formDataSourceName);
        // A row matches only when its value under the record-id key is a Long equal to recId. Rows
        // holding the id as Integer, String or null are left in place.
        ObjectContainer.getInstance(TemporaryDataManager.class).cleanData(formDataSource, (dataMap) -> {
            Object value = dataMap.get(StringHelper.lowerFirst("RecId"));
            if ((null == value || !(value instanceof Long)) ) {
                return false;
            }
            return (((Long) value).longValue() == recId);
        });
    }

    public static void cleanTemporaryDSData(String formId, String formDataSourceName) {
        // The always-true predicate removes every row of the source through the same cleanData
        // path.
        removeTemporaryDSData(formId, formDataSourceName, (o) -> true);
    }

    public static Map<String, Object> getTemporaryDSData(String formId, String formDataSourceName, long recId) {
        List<Map<String, Object>> recordMaps = getTemporaryDSData(formId, formDataSourceName,
                (dataMap) -> {
                    String recIdKey = StringHelper.lowerFirst("RecId");
                    if (!(dataMap.get(recIdKey) instanceof Long)) {
                        return false;
                    }
                    // The instanceof check above means the value is a non-null Long, so unboxing
                    // here cannot throw.
                    return ((recId == (Long) dataMap.get(recIdKey)));
                });
        // If several rows share the id, only the first one from the query is returned. No match
        // yields null, not an empty map.
        return recordMaps.isEmpty() ? null : recordMaps.get(0);
    }

    public static List<Map<String, Object>> getTemporaryDSData(String formId, String formDataSourceName,
                                                               QueryTable queryTable) {
        GOT_Form.FormDataSourceRoot formDataSource = getFormDataSourceRoot(formId, formDataSourceName);
        return ObjectContainer.getInstance(TemporaryDataManager.class).queryData(formDataSource, queryTable);
    }

    public static List<Map<String, Object>> getTemporaryDSData(String formId, String formDataSourceName,
                                                               Predicate<Map<String, Object>> wherePredicate) {
        GOT_Form.FormDataSourceRoot formDataSource = getFormDataSourceRoot(formId, formDataSourceName);
        return ObjectContainer.getInstance(TemporaryDataManager.class).queryData(formDataSource, wherePredicate);
    }
}
