/*
 * Describes where one solution extension's model and binaries live and how the extension is
 * deployed, and reads its entity xml files. Code in this package fills the fields through the
 * package-private setters. getEntityFiles lists the xml files for one entity type under got.
 * getEntityBytes reads those files in name order and, in Package mode, caches the result per type.
 * getEntityDocumentMap parses the bytes into a map from id to fragment. loadSolutionExtensionClass
 * loads the entry class through the solution's app class loader in the "ext" layer.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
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
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * Definition of a single solution extension: its model directory (got, resource)
 * and its binary directory (extension jar, lib).
 */
public class SolutionExtensionDefinition {
    
    private String solutionName;
    private String version;
    private String frameworkVersion;
    private SolutionExtensionDeploymentMode deploymentMode;
    private String extensionDir;
    private String extensionModelDir;
    private String extensionBinaryDir;
    /**
     * Filled only in Package mode. Once a type is cached, getEntityBytes keeps returning the
     * cached bytes, so later edits to that type's files are not seen.
     */
    private Map<EntityType,List<byte[]>> entityByteCache = new ConcurrentHashMap<>();

    /**
     * Looked up by solutionName from the manager on every call rather than stored here, so it
     * reflects whatever the manager currently holds.
     */
    public SolutionDefinition getSolutionDefinition(){
        return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
    }

    public String getSolutionName(){
        return solutionName;
    }
    
    public String getExtensionVersion(){
        return version;
    }
    
    public String getFrameworkVersion(){
        return frameworkVersion;
    }
    
    void setSolutionName(String solutionName){
        this.solutionName = solutionName;
    }
    
    void setExtensionVersion(String version){
        this.version = version;
    }
    
    void setFrameworkVersion(String frameworkVersion){
        this.frameworkVersion = frameworkVersion;
    }
    
    public String getSolutionExtensionClass(){
        // Fixed entry-class name. For solutionName "crm" this gives
        // "crm.layers.ext.core.Extension", because getBaseName strips ".java".
        return String.format("%s.layers.%s.core.%s",
                solutionName, "ext", FilenameUtils.getBaseName("Extension.java"));
    }

    /**
     * @return SolutionExtensionDir
     */
    public String getSolutionExtensionDir(){
        return extensionDir;
    }

    void setSolutionExtensionDir(String dir){
        extensionDir = dir;
    }
    
    /**
     * Directory holding the got and resource folders of the extension model.
     * @return ExtensionModelDir
     */
    public String getExtensionModelDir(){
        return extensionModelDir;
    }

    public File getExtensionResourceDir() {
        return new File(getExtensionModelDir(),"resource");
    }

    void setExtensionModelDir(String extensionModelDir){
        this.extensionModelDir = extensionModelDir;
    }

    /**
     * Directory holding the extension jar and its lib folder.
     * @return ExtensionBinaryDir
     */
    public String getExtensionBinaryDir(){
        return extensionBinaryDir;
    }
    
    void setExtensionBinaryDir(String extensionBinaryDir){
        this.extensionBinaryDir = extensionBinaryDir;
    }
    
    public SolutionExtensionDeploymentMode getDeploymentMode(){
        return deploymentMode;
    }
    
    void setDeploymentMode(SolutionExtensionDeploymentMode deploymentMode){
        this.deploymentMode = deploymentMode;
    }

    public File getEntityFile(EntityType entityType, String entityName) {
        return getEntityFiles(entityType).get(entityName);
    }

    public Map<String, File> getEntityFiles(EntityType entityType) {
        // The entity type picks the subfolder under got where its xml files are kept.
        String relativePath = GOTDom4jUtils.getEntityTypeRelativePath(entityType);
        List<File> entityFiles = new ArrayList<>();
        File gotDir = new File(getExtensionModelDir(), "got");

        // FalseFileFilter for directories keeps the listing to files directly inside that folder;
        // subfolders are not searched.
        entityFiles.addAll(
                FileUtils.listFiles(
                        new File(gotDir, relativePath),
                        new SuffixFileFilter("xml"),
                        FalseFileFilter.FALSE));
        Map<String, File> entityFileMap = new LinkedHashMap<>();
        for (File entityFile : entityFiles) {
            // The key is the file name up to the last dot, so "Order.xml" maps under "Order".
            String entityName = entityFile.getName().substring(0, entityFile.getName().lastIndexOf("."));
            entityFileMap.put(entityName, entityFile);
        }
        return Collections.unmodifiableMap(entityFileMap);
    }

    public List<byte[]> getEntityBytes(EntityType entityType) {
        List<byte[]> entityBytes = new ArrayList<>();
        // The stream is lazy, so no file content is read until collect. When the Package cache
        // already holds this type, the files are listed but never read.
        Stream<byte[]> entityByteStream =
                getEntityFiles(entityType)
                .values()
                .parallelStream()
                .sorted((o1, o2) -> o1.getName().compareTo(o2.getName()))
                .map(File::toPath)
                .map(entityPath -> {
                    try {
                        return Files.readAllBytes(entityPath);
                    } catch (IOException e) {
                        // Unchecked exception, because a lambda inside map cannot throw
                        // IOException. The message carries the path of the failing file.
                        throw new RuntimeException(
                                String.format("解析实体Xml文件错误：%s",entityPath.toString()),
                                e);
                    }
                });
        if (deploymentMode == SolutionExtensionDeploymentMode.Package) {
            // Double-checked locking. The outer check skips the lock once the type is cached. The
            // inner check under the lock stops two threads from both reading and storing the same
            // type.
            if (entityByteCache.get(entityType) == null) {
                synchronized (entityByteCache) {
                    if (entityByteCache.get(entityType) == null) {
                        entityByteCache.put(entityType, entityByteStream.collect(Collectors.toList()));
                    }
                }
            }
            // The cached list is copied into a new list, and that copy is wrapped unmodifiable, so
            // callers cannot change the cache through the result.
            entityBytes.addAll(entityByteCache.get(entityType));
        } else {
            entityBytes.addAll(entityByteStream.collect(Collectors.toList()));
        }
        return Collections.unmodifiableList(entityBytes);
    }

    public Map<String, String> getEntityDocumentMap(EntityType entityType) {
        // Each byte array is parsed as an entity node and keyed by its id. Collectors.toMap throws
        // IllegalStateException if two files give the same id.
        return getEntityBytes(entityType)
                .stream()
                .map(EntityNode::parse)
                .collect(Collectors.toMap(
                        GOTNode::getId,
                        GOTNode::dumpFragment));
    }

    /**
     * Requires that the solution's app class loader is already registered in the "ext" layer (see
     * loadSolutionExtensionJARs); otherwise requireNonNull throws NullPointerException.
     */
    public Class<SolutionExtension> loadSolutionExtensionClass() {
        LayerClassLoader extensionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).
                getLayerClassLoader("ext");
        LayerAppClassLoader classLoader = extensionLayerClassLoader.getAppClassLoader(solutionName);
        Objects.requireNonNull(classLoader, String.format("%s方案扩展类加载为空",solutionName));
        try {
            // Unchecked cast. A loaded class that is not a SolutionExtension only fails later,
            // when it is used as one.
            return (Class<SolutionExtension>) classLoader.loadClass(getSolutionExtensionClass());
        } catch (ClassNotFoundException e) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("加载%s方案扩展类%s错误",solutionName,getSolutionExtensionClass()),e);
        }
    }
}
