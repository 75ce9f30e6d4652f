/*
 * File helpers for entity XML stored under a got directory, with one subfolder per entity type.
 * They list a type's files by base name, read a set of files into bytes in file name order, and
 * parse those bytes into a map from id to XML fragment.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.vtd.EntityNode;
import dravedor.erp.framework.vtd.GOTNode;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class GOTDom4jUtils {

    /**
     * The folder of an entity type under got is the type's name, e.g. "Menu".
     */
    public static String getEntityTypeRelativePath(EntityType entityType) {
        return entityType.name();
    }

    /**
     * The xml files directly under got/<entity type>, keyed by file name without extension. A
     * missing folder gives an empty map.
     */
    public static Map<String, File> getEntityFiles(File gotDir, EntityType entityType) {
        Map<String, File> entityFileMap = new LinkedHashMap<>();
        // Using FalseFileFilter as the directory filter keeps the search to the type folder
        // itself. The suffix filter matches any name ending in xml, not only names ending in .xml.
        for (File entityFile : FileUtils.listFiles(new File(gotDir, getEntityTypeRelativePath(entityType)),
                new SuffixFileFilter("xml"), FalseFileFilter.FALSE)) {
            // getBaseName strips only the last extension, e.g. sys.MainMenu.xml gives
            // sys.MainMenu.
            entityFileMap.put(FilenameUtils.getBaseName(entityFile.getName()), entityFile);
        }
        return Collections.unmodifiableMap(entityFileMap);
    }

    /**
     * Reads the files sorted by name.
     */
    public static List<byte[]> readEntityBytes(Collection<File> entityFiles) {
        return Collections.unmodifiableList(entityFiles.stream()
                .sorted(Comparator.comparing(File::getName))
                .map(entityFile -> {
                    try {
                        return Files.readAllBytes(entityFile.toPath());
                    } catch (IOException e) {
                        throw new RuntimeException(String.format("解析实体Xml文件错误：%s", entityFile.getPath()), e);
                    }
                })
                .collect(Collectors.toList()));
    }

    public static Map<String, String> getEntityDocumentMap(List<byte[]> entityBytes) {
        return entityBytes.stream()
                .map(EntityNode::parse)
                .collect(Collectors.toMap(GOTNode::getId, GOTNode::dumpFragment));
    }
}
