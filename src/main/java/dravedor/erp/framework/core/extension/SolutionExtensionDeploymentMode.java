/*
 * Deployment modes of a solution extension, taken from its deploymentMode property, defaulting to
 * Source.
 */
package dravedor.erp.framework.core.extension;

public enum SolutionExtensionDeploymentMode {
    Source, Package
}
