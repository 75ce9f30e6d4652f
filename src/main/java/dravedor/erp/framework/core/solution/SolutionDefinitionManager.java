/*
 * Holds the solutions found in the solutions folder, keyed by folder name, and lets them be added
 * or dropped while the server runs. Loading stores the definition, has GOTManager read its
 * entities and then notifies listeners. Unloading notifies listeners first, then removes the
 * definition and its entities. The constructor only records definitions and does not call
 * GOTManager.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.event.InitializeSolutionEvent;
import dravedor.erp.gotmodel.gotnode.GOTManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The solutions under "<container>/solutions", each loaded at start; loadSolution and
 * unloadSolution change them at run time and publish the solution events.
 */
public class SolutionDefinitionManager {
    private final File solutionsDir;
    /**
     * ConcurrentHashMap so loads and unloads at run time can proceed alongside readers.
     */
    private final Map<String, SolutionDefinition> solutions = new ConcurrentHashMap<>();

    public SolutionDefinitionManager(File containerDir) {
        this.solutionsDir = new File(containerDir, "solutions");
        File[] solutionDirs = solutionsDir.listFiles(File::isDirectory);
        if (solutionDirs != null) {
            for (File solutionDir : solutionDirs) {
                solutions.put(solutionDir.getName(), new SolutionDefinition(solutionDir.getName(), solutionDir));
            }
        }
    }

    public List<SolutionDefinition> getSolutions() {
        // A snapshot copy in no defined order; later loads and unloads do not change it.
        return new ArrayList<>(solutions.values());
    }

    public SolutionDefinition getSolution(String solutionName) {
        return solutions.get(solutionName);
    }

    /**
     * Adds the solution, re-reads its entities, then publishes InitializeSolutionEvent.
     */
    public void loadSolution(String solutionName) {
        File solutionDir = new File(solutionsDir, solutionName);
        // Example: loadSolution("abc") with no solutions/abc folder throws before anything
        // changes.
        if (!solutionDir.isDirectory()) {
            throw new ERPException(String.format("方案%s不存在", solutionName));
        }
        SolutionDefinition solution = new SolutionDefinition(solutionName, solutionDir);
        // A name that is already loaded is replaced by the new definition, and its entities are
        // read again.
        solutions.put(solutionName, solution);
        // Entities are loaded before the event is published, so InitializeSolutionEvent listeners
        // can already find them.
        ObjectContainer.getInstance(GOTManager.class).loadSolutionEntitys(solution);
        ApplicationEventHelper.publishApplicationEvent(new InitializeSolutionEvent(solutionName));
    }

    /**
     * Publishes SolutionUnLoadedEvent while the solution's menus still exist, then drops the
     * solution and its entities.
     */
    public void unloadSolution(String solutionName) {
        SolutionDefinition solution = solutions.get(solutionName);
        if (solution == null) {
            // An unknown name fails before any event is published.
            throw new ERPException(String.format("方案%s未加载", solutionName));
        }
        ApplicationEventHelper.publishApplicationEvent(new SolutionUnLoadedEvent(solutionName));
        solutions.remove(solutionName);
        // Uses the definition fetched before the removal, so its entities are dropped even though
        // the map no longer holds it.
        ObjectContainer.getInstance(GOTManager.class).unloadSolutionEntitys(solution);
    }
}
