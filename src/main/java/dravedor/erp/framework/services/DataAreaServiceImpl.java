/*
 * Exposes data-area administration as a service and keeps no state of its own: each method fetches
 * the container-held DataAreaManager or DataAreaFactory and delegates to it. Listing is offered
 * two ways, as the live collection or as XML built by loading a configuration document from the
 * container directory and appending the current areas under its root. The two creation overloads
 * differ only in whether a driver class and dialect are passed through.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaFactory;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.util.Collection;

import org.dom4j.Document;
import org.dom4j.Element;

public class DataAreaServiceImpl implements DataAreaService {

    /**
     * 取得当前容器里的DataArea（数据分区）的集合
     * @return DataArea的集合
     */
    @Override
    public Collection<DataArea> getDataAreaCollection() {
        return ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
    }
    
    /**
     * 取得DataArea列表的XML（可供网页布局）
     */
    @Override
    public String getDataAreas() {
        // The path is the container directory's absolute path followed by
        // /WEB-INF/config/DataArea.xml.
        Document doc = FileIOXML.loadDocument(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir().getAbsolutePath() + "/WEB-INF/config/DataArea.xml");
        // 取得数据分区数据
        Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
        Element root = doc.getRootElement();
        // The new dataAreas element is appended after any children the configuration root already
        // holds, so the output carries the file's content followed by the list, e.g. two areas
        // give two dataArea children each with an id attribute and a label child.
        Element dataAreasElement = root.addElement("dataAreas");
        for (DataArea dataArea : dataAreas) {
            Element dataAreaElement = dataAreasElement.addElement("dataArea");
            dataAreaElement.addAttribute("id", dataArea.getName());
            Element labelElement = dataAreaElement.addElement("label");
            labelElement.setText(dataArea.getLabel());
        }
        // Only the root element is serialized, so the result has no XML declaration.
        return doc.getRootElement().asXML();
    }

    /**
     * 创建新的数据分区
     */
    @Override
    public void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword) {
        ObjectContainer.getInstance(DataAreaFactory.class).createDataArea(dataArea, dataAreaLabel, dbURL, dbUsername, dbPassword);
    }

    /**
     * 创建新的数据分区，并指定数据库驱动类和方言
     */
    @Override
    public void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword, String dbDriverClass, String dbDialect) {
        ObjectContainer.getInstance(DataAreaFactory.class).createDataArea(dataArea, dataAreaLabel, dbURL, dbUsername, dbPassword, dbDriverClass, dbDialect);
    }

    /**
     * 启用名为[dataArea]的数据分区
     * @param dataArea 数据分区名
     */
    @Override
    public void enableDataArea(String dataArea) {
        ObjectContainer.getInstance(DataAreaManager.class).enableDataArea(dataArea);
    }

    /**
     * 停用名为[dataArea]的数据分区
     * @param dataArea 数据分区名
     */
    @Override
    public void disableDataArea(String dataArea) {
        ObjectContainer.getInstance(DataAreaManager.class).disableDataArea(dataArea);
    }
    
}
