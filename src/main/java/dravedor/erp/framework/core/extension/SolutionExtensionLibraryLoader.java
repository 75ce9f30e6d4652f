package dravedor.erp.framework.core.extension;

/**
 * Loads the jars or compiled classes of one solution extension.
 */
public interface SolutionExtensionLibraryLoader {
    void loadSolutionExtensionJARs(String solutionName);
}
