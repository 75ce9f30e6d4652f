/*
 * URL class loader for one app that starts with no repositories. addRepository adds jars or
 * folders, and the parent LayerClassLoader calls findOwnClass to search them without delegation.
 */
package dravedor.erp.framework.core;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/*
 *  应用类加载器：一个应用（方案扩展）的Jar包与字节码目录
 */
public class LayerAppClassLoader extends URLClassLoader {
	private final String appName;

	public LayerAppClassLoader(LayerClassLoader parent, String appName) {
		super(new URL[0], parent);
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public void addRepository(String url) throws MalformedURLException {
		// The string must be a full URL such as "file:/x/lib.jar"; a malformed one throws
		// MalformedURLException.
		addURL(new URL(url));
	}

	// 仅在自身的Jar包与目录中查找，不经过父加载器
	Class<?> findOwnClass(String name) {
		// Takes the same lock that loadClass uses and checks findLoadedClass first, so this loader
		// never defines a class twice.
		synchronized (getClassLoadingLock(name)) {
			Class<?> clazz = findLoadedClass(name);
			if (clazz != null) {
				return clazz;
			}
			try {
				return findClass(name);
			} catch (ClassNotFoundException e) {
				// Returns null instead of throwing, so the layer loader can go on to the next app.
				return null;
			}
		}
	}
}
