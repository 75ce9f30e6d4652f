/*
 * Scans the extensions folder once, in the constructor, and keeps one definition per subfolder.
 * Each definition is filled from the subfolder's extension.properties, with the folder name as the
 * solution name. ErpServer registers it and loads jars for every listed extension;
 * SolutionExtensionLocator resolves folders through getSolutionExtension.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Reads every solution extension under "<container>/extensions/<solution>", each described by its
 * extension.properties. A missing extensions folder gives no extensions.
 */
public class SolutionExtensionDefinitionManager {
    private final List<SolutionExtensionDefinition> solutionExtensions = new ArrayList<>();

    public SolutionExtensionDefinitionManager(File containerDir) {
        // listFiles returns null when the folder is missing or is not a directory; the order of
        // the folders it returns is not defined.
        File[] extensionDirs = new File(containerDir, "extensions").listFiles(File::isDirectory);
        if (extensionDirs == null) {
            return;
        }
        for (File extensionDir : extensionDirs) {
            Properties properties = new Properties();
            // Every subfolder needs this file. A missing one throws FileNotFoundException, which
            // is wrapped in ERPException and aborts the constructor.
            try (InputStream inputStream = new FileInputStream(new File(extensionDir, "extension.properties"))) {
                // Loaded from a byte stream, so the file is read as ISO-8859-1, unlike
                // Server.properties.
                properties.load(inputStream);
            } catch (IOException e) {
                throw new ERPException(String.format("读取方案扩展%s的extension.properties错误", extensionDir.getName()), e);
            }
            SolutionExtensionDefinition solutionExtension = new SolutionExtensionDefinition();
            solutionExtension.setSolutionName(extensionDir.getName());
            // version and frameworkVersion are null when absent from the file.
            solutionExtension.setExtensionVersion(properties.getProperty("version"));
            solutionExtension.setFrameworkVersion(properties.getProperty("frameworkVersion"));
            // A missing deploymentMode means Source; an unknown value throws
            // IllegalArgumentException.
            solutionExtension.setDeploymentMode(SolutionExtensionDeploymentMode.valueOf(
                    properties.getProperty("deploymentMode", SolutionExtensionDeploymentMode.Source.name())));
            solutionExtension.setSolutionExtensionDir(extensionDir.getAbsolutePath());
            solutionExtension.setExtensionModelDir(new File(extensionDir, "model").getAbsolutePath());
            solutionExtension.setExtensionBinaryDir(new File(extensionDir, "bin").getAbsolutePath());
            solutionExtensions.add(solutionExtension);
        }
    }

    public List<SolutionExtensionDefinition> getSolutionExtensions() {
        // Read-only view; the list is filled only in the constructor.
        return Collections.unmodifiableList(solutionExtensions);
    }

    public SolutionExtensionDefinition getSolutionExtension(String solutionName) {
        // Linear, case-sensitive scan; returns null when no extension has that name.
        for (SolutionExtensionDefinition solutionExtension : solutionExtensions) {
            if (solutionExtension.getSolutionName().equals(solutionName)) {
                return solutionExtension;
            }
        }
        return null;
    }
}
