package dravedor.erp.framework.core.extension;

/**
 * Aggregates the got and resource folders of solution extensions into one target directory.
 */
public interface SolutionExtensionAggregator {
    void aggregateSolutionExtensions(String targetDir);

    void aggregateSolutionExtension(SolutionExtensionDefinition solutionExtensionDefinition, String targetDir);
}
