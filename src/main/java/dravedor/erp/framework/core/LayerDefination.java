/*
 * Describes one layer of the model hierarchy: its identity, version, links to the lower and upper
 * layer, directories and deployment mode. It also reads the entity model XML of a given entity
 * type for that layer. The three entity methods branch the same way on the layer name. "app",
 * "plg" and "ext" gather from every solution, solution plugin or solution extension held by
 * ObjectContainer, while any other layer reads XML files from its own got directory.
 * getEntityDocumentMap builds on getEntityBytes, which builds on getEntityFiles, and Package-mode
 * layers cache the bytes per entity type.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.vtd.EntityNode;
import dravedor.erp.framework.vtd.GOTNode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/*
 *  层次定义
 */
public class LayerDefination {
	private String namespace;
	private String name;
	private String label;
	/**
	 * Defaults to "1.0" until setLayerVersion replaces it.
	 */
	private String version = "1.0";
	private String lowerLayer;
	private String lowerLayerVersion;
	/**
	 * Stays null until set; getEntityBytes caches file bytes only when this equals Package.
	 */
	private LayerDeploymentMode deploymentMode;
	private String frameworkVersion;
	private String upperLayer;

	private String layerDir;		// 层次目录
	/**
	 * Base directory for getLayerResourceDir and for the got directory that getEntityFiles reads.
	 */
	private String layerModelDir;		// 层次模型目录
	private String layerBinaryDir;

	private boolean enableSpec = true;

	/**
	 * Holds, per entity type, the bytes of every file read once for a Package-mode layer. Entries
	 * are put under a lock but read without one, which ConcurrentHashMap allows.
	 */
	private Map<EntityType, List<byte[]>> entityByteCache = new ConcurrentHashMap<>();

	/**
	 * Only namespace and label start as empty strings; name, directories, deployment mode and
	 * layer links stay null until set. The setters are package-private, so only classes in this
	 * package can configure a layer.
	 */
	public LayerDefination() {
		this.namespace = "";
		this.label = "";
	}

	public String getLayerNamespace() {
		return namespace;
	}

	void setLayerNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getLayerName() {
		return name;
	}

	void setLayerName(String name) {
		this.name = name;
	}

	public String getLayerVersion() {
		return version;
	}

	void setLayerVersion(String version) {
		this.version = version;
	}

	public String getLayerLabel() {
		return label;
	}

	void setLayerLabel(String label) {
		this.label = label;
	}

	public LayerDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	void setLayerDeploymentMode(LayerDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	public String getFrameworkVersion() {
		return frameworkVersion;
	}

	void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	public String getLowerLayer() {
		return lowerLayer;
	}

	void setLowerLayer(String lowerLayer) {
		this.lowerLayer = lowerLayer;
	}

	public String getLowerLayerVersion() {
		return lowerLayerVersion;
	}

	void setLowerLayerVersion(String lowerLayerVersion) {
		this.lowerLayerVersion = lowerLayerVersion;
	}

	public String getUpperLayer() {
		return upperLayer;
	}

	void setUpperLayer(String upperLayer) {
		this.upperLayer = upperLayer;
	}

	public String getLayerDir() {
		return layerDir;
	}

	void setLayerDir(String layerDir) {
		this.layerDir = layerDir;
	}

	public String getLayerModelDir() {
		return layerModelDir;
	}

	void setLayerModelDir(String layerModelDir) {
		this.layerModelDir = layerModelDir;
	}

	public File getLayerResourceDir() {
		// Only builds the path; whether the directory exists is not checked.
		return new File(this.getLayerModelDir(), "resource");
	}

	public String getLayerBinaryDir() {
		return layerBinaryDir;
	}

	void setLayerBinaryDir(String layerBinaryDir) {
		this.layerBinaryDir = layerBinaryDir;
	}

	public boolean enableSpec() {
		return enableSpec;
	}

	void setEnableSpec(boolean enableSpec) {
		this.enableSpec = enableSpec;
	}

	// 获取实体类型模型文件
	public File getEntityFile(EntityType entityType, String entityName) {
		// Builds the whole map on each call, so the files are listed again every time; returns
		// null when no file has that entity name.
		return getEntityFiles(entityType).get(entityName);
	}

	// 获取实体类型模型文件集合
	public Map<String, File> getEntityFiles(EntityType entityType) {
		// The relative path is used only by the last branch, which reads the layer's own
		// directory.
		String relativePath = GOTDom4jUtils.getEntityTypeRelativePath(entityType);

		List<File> entityFiles = new ArrayList<>();
		// The aggregating layers hold no files of their own; they concatenate the file lists of
		// every registered solution, plugin or extension in the order the managers return them.
		if("app".equals(this.name)) {	// 应用层取各方案
			// 方案层取各应用模型
			List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
			for (SolutionDefinition solutionDefinition : solutions) {
				entityFiles.addAll(solutionDefinition.getEntityFiles(entityType).values());
			}
		} else if("plg".equals(this.name)) {	// 方案插件层取各插件
			// 方案插件层取各插件模型
			List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
			for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
				entityFiles.addAll(solutionPluginDefinition.getEntityFiles(entityType).values());
			}
		} else if("ext".equals(this.name)) {	// 方案扩展层取各扩展
			// 方案扩展层取各扩展模型
			List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
			for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
				entityFiles.addAll(solutionExtensionDefinition.getEntityFiles(entityType).values());
			}
		} else {
			// For example, a model dir "/m/base" leads to "/m/base/got/<relative path>"; a missing
			// got directory raises an ERROR ERPException naming the layer.
			File gotDir = new File(this.getLayerModelDir(), "got");
			if(!gotDir.exists()){
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s层模型目录下不存在got子目录", this.getLayerName()));
			}

			// SuffixFileFilter keeps names ending in "xml", and FalseFileFilter as the directory
			// filter stops descent, so only files directly inside the folder are returned.
			entityFiles.addAll(FileUtils.listFiles(new File(gotDir, relativePath), new SuffixFileFilter("xml"), FalseFileFilter.FALSE));
		}

		Map<String, File> entityFileMap = new LinkedHashMap<>();
		for (File entityFile: entityFiles) {
			// The key is the file name up to its last dot, so "Order.xml" becomes "Order" and
			// "a.b.xml" becomes "a.b". A later file with the same key replaces the earlier file
			// but keeps the first insertion position.
			String entityName = entityFile.getName().substring(0, entityFile.getName().lastIndexOf("."));
			entityFileMap.put(entityName, entityFile);
		}

		// Callers get a read-only view and cannot change the layer's file map.
		return Collections.unmodifiableMap(entityFileMap);
	}

	// 获取实体类型模型字节数组
	public List<byte[]> getEntityBytes(EntityType entityType) {
		List<byte[]> entityBytes = new ArrayList<>();
		if("app".equals(this.name)) {	// 应用层取各方案
			// 方案层取各应用模型
			List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
			for (SolutionDefinition solutionDefinition : solutions) {
				entityBytes.addAll(solutionDefinition.getEntityBytes(entityType));
			}
		} else if("plg".equals(this.name)) {	// 方案插件层取各插件
			// 方案插件层取各插件模型
			List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
			for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
				entityBytes.addAll(solutionPluginDefinition.getEntityBytes(entityType));
			}
		} else if("ext".equals(this.name)) {	// 方案扩展层取各扩展
			// 方案扩展层取各扩展模型
			List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
			for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
				entityBytes.addAll(solutionExtensionDefinition.getEntityBytes(entityType));
			}
		} else {
			// 数据包部署模式缓存层次加载的文件
			Stream<byte[]> entityByteStream = this.getEntityFiles(entityType).values().parallelStream()
					.map(File::toPath)
					.map(entityPath -> {
						try {
							return Files.readAllBytes(entityPath);
						} catch (IOException e) {
							// The lambda cannot throw the checked IOException, so it is wrapped
							// with the failing path in the message.
							throw new RuntimeException(String.format("解析实体Xml文件错误：%s", entityPath.toString()), e);
						}
					});

			// In Package mode, the first caller for an entity type reads and stores the bytes. The
			// second null check under the lock keeps concurrent first calls from storing twice.
			// Later calls return the stored bytes even if the files change on disk. Other modes
			// read the files again on every call.
			if (this.deploymentMode == LayerDeploymentMode.Package) {
				if (this.entityByteCache.get(entityType) == null) {
					synchronized (this.entityByteCache) {
						if (this.entityByteCache.get(entityType) == null) {
							this.entityByteCache.put(entityType, entityByteStream.collect(Collectors.toList()));
						}
					}
				}
				// The cached list is copied into a fresh list rather than handed out, though the
				// byte arrays inside it are shared.
				entityBytes.addAll(this.entityByteCache.get(entityType));
			} else {
				entityBytes.addAll(entityByteStream.collect(Collectors.toList()));
			}
		}

		return Collections.unmodifiableList(entityBytes);
	}

	// 获取实体标识到实体定义片段的映射
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		Map<String, String> entityDocumentMap = new LinkedHashMap<>();
		if("app".equals(this.name)) {	// 应用层取各方案
			// 方案层取各应用模型
			List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
			for (SolutionDefinition solutionDefinition : solutions) {
				// putAll lets a later solution's entry replace an earlier one with the same entity
				// id.
				entityDocumentMap.putAll(solutionDefinition.getEntityDocumentMap(entityType));
			}
		} else if("plg".equals(this.name)) {	// 方案插件层取各插件
			// 方案插件层取各插件模型
			List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
			for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
				entityDocumentMap.putAll(solutionPluginDefinition.getEntityDocumentMap(entityType));
			}
		} else if ("ext".equals(this.name)) {	// 方案扩展层取各扩展
			// 方案扩展层取各扩展模型
			List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
			for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
				entityDocumentMap.putAll(solutionExtensionDefinition.getEntityDocumentMap(entityType));
			}
		} else {
			// Each document is parsed by EntityNode and keyed by its id, with its dumped fragment
			// as the value. Collectors.toMap throws IllegalStateException if two documents share
			// an id.
			entityDocumentMap.putAll(
					this.getEntityBytes(entityType).stream()
							.map(EntityNode::parse)
							.collect(Collectors.toMap(GOTNode::getId, GOTNode::dumpFragment))
			);
		}

		return Collections.unmodifiableMap(entityDocumentMap);
	}
}
