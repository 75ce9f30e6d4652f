/*
 * Rescans the plugins folder on every getSolutionPlugins call, so plugin folders added or removed
 * on disk show up on the next call.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the plugins under "<container>/plugins". A missing folder gives no plugins.
 */
public class SolutionPluginDefinitionManager {
    private final File pluginsDir;

    public SolutionPluginDefinitionManager(File containerDir) {
        this.pluginsDir = new File(containerDir, "plugins");
    }

    public List<SolutionPluginDefinition> getSolutionPlugins() {
        // A new list of new definitions on each call; changing it affects nothing else here.
        List<SolutionPluginDefinition> solutionPlugins = new ArrayList<>();
        // The folder order from listFiles is not defined.
        File[] pluginDirs = pluginsDir.listFiles(File::isDirectory);
        if (pluginDirs != null) {
            for (File pluginDir : pluginDirs) {
                solutionPlugins.add(new SolutionPluginDefinition(pluginDir));
            }
        }
        return solutionPlugins;
    }
}
