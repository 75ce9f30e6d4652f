package dravedor.erp.framework.core.extension;

/**
 * Implemented by "<solution>.layers.ext.core.Extension" in a solution extension's classes.
 */
public interface SolutionExtension {
}
