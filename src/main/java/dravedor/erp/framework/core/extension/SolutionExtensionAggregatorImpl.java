/*
 * Copies the model files of solution extensions into one shared target directory.
 * aggregateSolutionExtensions gets every extension definition from
 * SolutionExtensionDefinitionManager and calls aggregateSolutionExtension for each, in list order.
 * For each extension, that method first deletes the ext-layer xml files a previous run left for
 * the same solution under target/got. It then copies the extension's got and resource folders
 * over. Failures are wrapped in ERPException.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.dom4j.Element;

public class SolutionExtensionAggregatorImpl implements SolutionExtensionAggregator {
    private static Logger log = Logger.getLogger(SolutionExtensionAggregatorImpl.class);
    @Override
    public void aggregateSolutionExtensions(String targetDir) {
        log.info("方案扩展层GOT模型聚合的临时目录为："+targetDir);
        try {
            List<SolutionExtensionDefinition> solutionExtensions =
                        ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
            log.info(String.format("获取待聚合的方案扩展包集合，共有%s个方案扩展包需要聚合" , solutionExtensions.size()));
            // Extensions are handled one at a time; if one fails, the loop stops, and the
            // extensions copied before it stay in the target directory.
            for(SolutionExtensionDefinition solutionExtension : solutionExtensions){
                aggregateSolutionExtension(solutionExtension,targetDir);
            }
        }catch (Exception e) {
            // This also catches the ERPException thrown by aggregateSolutionExtension and wraps it
            // a second time with the overall message.
            throw new ERPException("将多个方案扩展包模型聚合到一起时出现错误！",e);
        }
    }

    @Override
    public void aggregateSolutionExtension(SolutionExtensionDefinition solutionExtensionDefinition,String targetDir){
        try {
            //先删除已存在的方案扩展实体
            removeSolutionExtensionEntitys(new File(targetDir,"got"),solutionExtensionDefinition.getSolutionDefinition().getSolutionName());
            //拷贝got与resource文件到目标
            FileUtils.copyDirectory(new File(solutionExtensionDefinition.getExtensionModelDir()+"/got"),new File(targetDir,"got"));
            // The got folder is cleaned before copying, but the resource folder is not, so
            // resource files from earlier runs stay unless the copy overwrites them.
            FileUtils.copyDirectory(new File(solutionExtensionDefinition.getExtensionModelDir()+"/resource"),new File(targetDir,"/resource"));
        }catch (IOException e){
            throw new ERPException(String.format("聚合方案扩展%s模型时出现错误！", solutionExtensionDefinition.getSolutionDefinition().getSolutionName()),e);
        }
    }

    private void removeSolutionExtensionEntitys(File targetGOTDir,String solutionName){
        // TrueFileFilter for directories makes the listing recursive, so xml files in every
        // subfolder of target/got are checked.
        Collection<File> xmlFiles = FileUtils.listFiles(targetGOTDir,new SuffixFileFilter("xml"),TrueFileFilter.TRUE);
        for(File xmlFile : xmlFiles){
            if(xmlFile.getName().startsWith(solutionName)){
                Element element = FileUtils.readFileToDocument(xmlFile).getRootElement();
                if("ext".equals(element.attributeValue("modifiedLayer"))){
                    xmlFile.delete();
                }
            }
        }
    }

}
