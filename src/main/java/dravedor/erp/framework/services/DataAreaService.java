/*
 * Service contract for data areas: listing them as objects or as one string, creating one with or
 * without a driver class and dialect, and enabling or disabling one by name.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.data.DataArea;

import java.util.Collection;

public interface DataAreaService {
    Collection<DataArea> getDataAreaCollection();

    String getDataAreas();

    void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword);

    void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword, String dbDriverClass, String dbDialect);

    void enableDataArea(String dataArea);

    void disableDataArea(String dataArea);
}
