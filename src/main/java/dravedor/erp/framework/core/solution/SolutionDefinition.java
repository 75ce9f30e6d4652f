/*
 * Describes one solution by its name and its model/got folder, and reads the solution's GOT
 * entities of a requested type as files, bytes or a document map. SolutionDefinitionManager
 * creates one per solution folder and passes it to GOTManager on load and unload.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A solution: its app layer model under "<container>/solutions/<name>/model/got".
 */
public class SolutionDefinition {
    private final String solutionName;
    private final File gotDir;

    public SolutionDefinition(String solutionName, File solutionDir) {
        // Kept apart from the folder; the manager passes the folder name, so the two match.
        this.solutionName = solutionName;
        this.gotDir = new File(solutionDir, "model/got");
    }

    public String getSolutionName() {
        return solutionName;
    }

    public Map<String, File> getEntityFiles(EntityType entityType) {
        return GOTDom4jUtils.getEntityFiles(gotDir, entityType);
    }

    public List<byte[]> getEntityBytes(EntityType entityType) {
        // Nothing is cached; every call lists and reads the files again.
        return GOTDom4jUtils.readEntityBytes(getEntityFiles(entityType).values());
    }

    public Map<String, String> getEntityDocumentMap(EntityType entityType) {
        return GOTDom4jUtils.getEntityDocumentMap(getEntityBytes(entityType));
    }
}
