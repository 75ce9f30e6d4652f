package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * Locates the folders of a solution extension.
 */
public class SolutionExtensionLocator {

    /**
     * Compiled classes of a Source mode extension: "<extension dir>/layerclasses".
     */
    public File getSolutionExtensionClassesDir(String solutionName) {
        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(
                SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        return new File(solutionExtensionDefinition.getSolutionExtensionDir(), "layerclasses");
    }
}
