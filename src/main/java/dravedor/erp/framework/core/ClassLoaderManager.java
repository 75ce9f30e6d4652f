/*
 * Hands out one LayerClassLoader per layer name, created on first request with this class's own
 * loader as its parent.
 */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 *  层次类加载器管理
 */
public class ClassLoaderManager {
	private final Map<String, LayerClassLoader> layerClassLoaders = new ConcurrentHashMap<>();

	public LayerClassLoader getLayerClassLoader(String layer) {
		// computeIfAbsent builds at most one loader per name, even under concurrent calls. Every
		// layer gets the same parent, not the loader of another layer.
		return layerClassLoaders.computeIfAbsent(layer, name -> new LayerClassLoader(ClassLoaderManager.class.getClassLoader()));
	}
}
