/*
 * Deployment modes of a layer, read per layer by DravedorEnvironment, defaulting to Source.
 */
package dravedor.erp.framework.core;

public enum LayerDeploymentMode {
	Source, Package
}
