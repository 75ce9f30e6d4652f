/*
 * Gives access to one plugin's GOT entities of a requested type, as files, raw bytes or a document
 * map. All three are derived from the model/got folder fixed at construction.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A solution plugin: its model under "<container>/plugins/<name>/model/got".
 */
public class SolutionPluginDefinition {
    private final File gotDir;

    public SolutionPluginDefinition(File pluginDir) {
        this.gotDir = new File(pluginDir, "model/got");
    }

    public Map<String, File> getEntityFiles(EntityType entityType) {
        return GOTDom4jUtils.getEntityFiles(gotDir, entityType);
    }

    /**
     * Each call lists and reads the files again; this object keeps nothing but the folder.
     */
    public List<byte[]> getEntityBytes(EntityType entityType) {
        return GOTDom4jUtils.readEntityBytes(getEntityFiles(entityType).values());
    }

    /**
     * Built on getEntityBytes, which is built on getEntityFiles, so one call runs the whole list,
     * read and parse chain.
     */
    public Map<String, String> getEntityDocumentMap(EntityType entityType) {
        return GOTDom4jUtils.getEntityDocumentMap(getEntityBytes(entityType));
    }
}
