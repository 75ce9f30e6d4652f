/*
 * Holds the container directory and the settings from WEB-INF/config/Server.properties, and builds
 * the layer definitions once from the "layers" setting. Lookups go through getProperty, so system
 * properties win, then the file, then the caller's default. ErpServer creates it first and
 * registers it in ObjectContainer.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/*
 *  运行环境：容器目录、服务器配置与层次定义
 */
public class DravedorEnvironment {
	private final File containerDir;
	private final Properties properties = new Properties();
	private List<LayerDefination> layers;

	public DravedorEnvironment(File containerDir) {
		this.containerDir = containerDir;
		File configFile = new File(containerDir, "WEB-INF/config/Server.properties");
		// A missing file is not an error: properties stays empty, and every lookup falls back to
		// system properties or defaults.
		if (configFile.exists()) {
			try (InputStream inputStream = new FileInputStream(configFile)) {
				// Read through a UTF-8 reader, so non-ASCII values need no escapes.
				properties.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new ERPException(String.format("读取服务器配置文件错误：%s", configFile.getAbsolutePath()), e);
			}
		}
	}

	public File getContainerDir() {
		return containerDir;
	}

	// 同名的Java系统属性优先于配置文件
	public String getProperty(String key, String defaultValue) {
		return System.getProperty(key, properties.getProperty(key, defaultValue));
	}

	// 按配置的顺序由底层到上层
	public synchronized List<LayerDefination> getLayers() {
		if (layers == null) {
			// Names are split on commas and then trimmed; the default gives four layers.
			String[] layerNames = getProperty("layers", "sys,app,plg,ext").split(",");
			List<LayerDefination> layerList = new ArrayList<>();
			for (int i = 0; i < layerNames.length; i++) {
				String layerName = layerNames[i].trim();
				File layerDir = new File(containerDir, "layers/" + layerName);
				LayerDefination layer = new LayerDefination();
				layer.setLayerName(layerName);
				layer.setLayerLabel(layerName);
				layer.setLayerDir(layerDir.getAbsolutePath());
				layer.setLayerModelDir(new File(layerDir, "model").getAbsolutePath());
				layer.setLayerBinaryDir(new File(layerDir, "bin").getAbsolutePath());
				// Neighbours come from the name list. With the default, "app" gets lower "sys" and
				// upper "plg", "sys" has no lower layer and "ext" has no upper layer.
				layer.setLowerLayer(i > 0 ? layerNames[i - 1].trim() : null);
				layer.setUpperLayer(i < layerNames.length - 1 ? layerNames[i + 1].trim() : null);
				// valueOf is case-sensitive, so any value other than "Source" or "Package" throws
				// IllegalArgumentException.
				layer.setLayerDeploymentMode(LayerDeploymentMode.valueOf(
						getProperty("layer." + layerName + ".deploymentMode", LayerDeploymentMode.Source.name())));
				layerList.add(layer);
			}
			// Cached after the first call; later changes to system properties do not change the
			// list.
			layers = Collections.unmodifiableList(layerList);
		}
		return layers;
	}
}
