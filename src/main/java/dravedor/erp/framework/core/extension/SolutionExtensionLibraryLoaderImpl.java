/*
 * Builds the class loader for one solution extension's code. loadSolutionExtensionJARs checks the
 * extension definition exists and drops any app class loader already registered for the solution
 * under the "ext" layer loader. It registers a new one and sets the layer loader as the current
 * thread's context class loader. It then adds the dependency jars from lib, then the extension's
 * own classes. Both helpers fetch the definition and the app loader again from the containers, so
 * they depend on that registration having happened first.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;

public class SolutionExtensionLibraryLoaderImpl implements SolutionExtensionLibraryLoader {
    private static Logger log = Logger.getLogger(SolutionExtensionLibraryLoaderImpl.class);

    @Override
    public void loadSolutionExtensionJARs(String solutionName) {
        log.info(String.format("加载%s应用扩展Jar包与依赖文件",solutionName));
        
        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(
                SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        // Fails before any class loader is touched, so an unknown solution leaves the layer's
        // loaders unchanged.
        if (solutionExtensionDefinition == null) {
            throw new ERPException(String.format("方案%s扩展不存在",solutionName));
        }
        
        //加载方案扩展层的类加载器
        LayerClassLoader solutionExtensionLayerClassLoader = ObjectContainer.getInstance(
                ClassLoaderManager.class).getLayerClassLoader("ext");

        LayerAppClassLoader solutionExtensionClassLoader = solutionExtensionLayerClassLoader.getAppClassLoader(solutionName);
        //类加载之前，首先判断是否已经加载过
        if(solutionExtensionClassLoader != null){
            log.warn(String.format("方案扩展层%s方案扩展类加载器重复，已移除",solutionName));
            solutionExtensionLayerClassLoader.removeAppClassLoader(solutionName);
        }

        //加入类加载器，并将扩展层类加载器设置给当前线程
        solutionExtensionClassLoader = new LayerAppClassLoader(
                solutionExtensionLayerClassLoader,
                solutionName);
        solutionExtensionLayerClassLoader.addAppClassLoader(solutionExtensionClassLoader);
        // Only the calling thread's context class loader changes; it is set to the layer loader,
        // not to the solution's app loader.
        Thread.currentThread().setContextClassLoader(solutionExtensionLayerClassLoader);

        // Both helpers fetch the app loader by name, so they must run after addAppClassLoader;
        // earlier, they would get the removed loader or null.
        this.addSolutionExtensionDependencyJars(solutionName);
        this.addSolutionExtensionJar(solutionName);
    }

    private void addSolutionExtensionDependencyJars(String solutionName){
        try {
            SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(
                    SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
            LayerAppClassLoader solutionExtensionClassLoader = ObjectContainer.getInstance(
                    ClassLoaderManager.class).getLayerClassLoader("ext")
                    .getAppClassLoader(solutionName);

            log.debug(String.format("加载%s方案扩展的依赖的Jar包",solutionName));
            // listFiles returns null when lib is missing, is not a directory, or cannot be read.
            // Only regular files whose name ends in ".jar" (case-sensitive) at the top level are
            // taken.
            File[] jarFiles = new File(solutionExtensionDefinition.getExtensionBinaryDir(), "lib")
                    .listFiles(new FileFilter(){
                        @Override
                        public boolean accept(File file) {
                            if(file.isFile() && file.getName().endsWith(".jar")){
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
            // A missing lib folder is not an error: nothing is added and the log reports 0 jars.
            if(jarFiles != null){
                for(File jar : jarFiles){
                    // Each jar is added as a file URL string, e.g. a jar in lib becomes
                    // "file:/.../lib/x.jar".
                    solutionExtensionClassLoader.addRepository(jar.toURI().toURL().toString());
                }
            }
            log.debug(String.format("%s方案扩展共加载了%s个依赖的Jar包",
                    solutionName,
                    jarFiles == null ? 0 : jarFiles.length));
        } catch (MalformedURLException e) {
            throw new ERPException(String.format("加载%s方案扩展依赖的JAR包失败！",solutionName),e);
        }
        
    }

    private void addSolutionExtensionJar(String solutionName){
        try {
            SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(
                    SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
            LayerAppClassLoader solutionExtensionClassLoader = ObjectContainer.getInstance(
                    ClassLoaderManager.class).getLayerClassLoader("ext")
                    .getAppClassLoader(solutionName);

            // Source mode adds the compiled classes folder that SolutionExtensionLocator reports
            // for this solution; that folder must exist and be a directory.
            if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                File classesDir = ObjectContainer.getInstance(
                        SolutionExtensionLocator.class).getSolutionExtensionClassesDir(solutionName);
                if (classesDir.exists() && classesDir.isDirectory()){
                    log.debug(String.format("加载%s方案扩展的字节码%s",
                            solutionName,classesDir.getAbsolutePath()));
                    solutionExtensionClassLoader.addRepository(classesDir.toURI().toURL().toString());
                }else{
                    throw new ERPException(
                            ERPExceptionType.ERROR,
                            String.format("方案扩展%s为源码形式部署，不存在编译输出目录layerclasses",solutionName));
                }
                
            } else if(solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package){
                // Package mode expects the jar "<solution>.ext.jar" in the binary dir, e.g.
                // "crm.ext.jar". Its existence is not checked here. Any other deployment mode adds
                // no extension code.
                String solutionExtensionJar = solutionName + ".ext.jar";
                log.debug(String.format("加载%s方案扩展的Jar包%s",solutionName,solutionExtensionJar));
                File solutionExtensionJarFile = new File(
                        solutionExtensionDefinition.getExtensionBinaryDir(),
                        solutionExtensionJar);
                solutionExtensionClassLoader.addRepository(solutionExtensionJarFile.toURI().toURL().toString());
            }
        } catch (MalformedURLException e) {
            // Only URL conversion errors are wrapped here; the ERPException for a missing classes
            // folder passes through unchanged.
            throw new ERPException(String.format("加载%s方案扩展的JAR包失败！",solutionName),e);
        }
        
    }
}
