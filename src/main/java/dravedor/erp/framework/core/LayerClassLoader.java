/*
 * Class loader for one layer: it delegates to its parent first, then its findClass searches the
 * own repositories of each registered app loader. Each app loader uses this loader as its parent,
 * so a lookup through any app loader passes through here. It may then be answered from a sibling
 * app's jars in the same layer.
 */
package dravedor.erp.framework.core;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 *  层次类加载器：在本层各应用类加载器自身的Jar包与目录中查找类
 */
public class LayerClassLoader extends ClassLoader {
	private final Map<String, LayerAppClassLoader> appClassLoaders = new ConcurrentHashMap<>();

	public LayerClassLoader(ClassLoader parent) {
		super(parent);
	}

	public LayerAppClassLoader getAppClassLoader(String appName) {
		return appClassLoaders.get(appName);
	}

	public void addAppClassLoader(LayerAppClassLoader appClassLoader) {
		// An app with an existing name replaces the stored loader; loaders are closed only in
		// removeAppClassLoader.
		appClassLoaders.put(appClassLoader.getAppName(), appClassLoader);
	}

	public void removeAppClassLoader(String appName) {
		LayerAppClassLoader appClassLoader = appClassLoaders.remove(appName);
		if (appClassLoader != null) {
			try {
				// Closing releases the jar files the app loader has open.
				appClassLoader.close();
			} catch (IOException e) {
				throw new RuntimeException(String.format("关闭%s应用类加载器错误", appName), e);
			}
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// Apps are tried in the map's iteration order, which is not the order they were added; the
		// first app holding the class wins.
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values()) {
			Class<?> clazz = appClassLoader.findOwnClass(name);
			if (clazz != null) {
				return clazz;
			}
		}
		// Reached only after every registered app has missed.
		throw new ClassNotFoundException(name);
	}
}
