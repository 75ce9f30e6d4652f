/*
 * Builds a throwaway container holding three solution extensions and points the registered
 * definition managers at it. Alpha is packaged as jars, beta is compiled source under
 * layerclasses, and gamma is source with no compiled output. The setup compiles small classes at
 * runtime with the system Java compiler against target/classes, so the SolutionExtension interface
 * must already be built there. One test loads each extension's jars and class and checks the
 * ext-layer class loader and the error cases; the other aggregates every extension's model files
 * into a target directory. After each test the managers are re-registered over the shared test
 * container.
 */
package dravedor.erp.framework.core.extension;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.TestServer;
import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SolutionExtensionTest {
	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards; sources, compiled
	 * classes, the container and the aggregation target all live below it.
	 */
	@TempDir
	Path temp;
	/**
	 * Root of the test container, set in the setup; extension() writes extensions/<solution> and
	 * solutions/<solution> below it.
	 */
	File container;

	/** Compiles one class into dir and answers its .class file's path relative to dir. */
	private String compile(File dir, String className, String body) throws Exception {
		// The source always goes under temp/src, whatever dir is, so class output can land inside
		// the container while the sources stay outside it; "alpha.lib.Helper" becomes
		// src/alpha/lib/Helper.java.
		File source = new File(temp.toFile(), "src/" + className.replace('.', '/') + ".java");
		// The class name must contain a dot: with none, lastIndexOf gives -1 and substring throws.
		String packageName = className.substring(0, className.lastIndexOf('.'));
		FileUtils.writeStringToFile(source, "package " + packageName + ";\n" + body, StandardCharsets.UTF_8);
		// With null streams the compiler writes to the process's standard output and error; run
		// returns 0 only on success, so a compile error fails the test here. The classpath is
		// relative to the working directory.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), "-cp", "target/classes", source.getPath()));
		// Forward slashes match jar entry names, for example
		// alpha/layers/ext/core/Extension.class.
		return className.replace('.', '/') + ".class";
	}

	/**
	 * Writes a jar with exactly one entry, reusing the entry name as the class file's path under
	 * classesDir.
	 */
	private void jar(File jar, File classesDir, String entry) throws Exception {
		// Folders such as bin/lib do not exist yet.
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry(entry));
			out.write(FileUtils.readFileToByteArray(new File(classesDir, entry)));
		}
	}

	/**
	 * Lays out one extension: properties naming its deployment mode, one ext-layer menu and one
	 * resource, both named after the solution so aggregation results can be told apart, plus an
	 * empty solutions/<solution> folder.
	 */
	private void extension(String solution, String mode) throws Exception {
		File dir = new File(container, "extensions/" + solution);
		FileUtils.writeStringToFile(new File(dir, "extension.properties"), "version=1.0\nframeworkVersion=1.0\ndeploymentMode=" + mode, StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(dir, "model/got/Menu/" + solution + ".ExtMenu.xml"), "<Menu id=\"" + solution + ".ExtMenu\" modifiedLayer=\"ext\"/>", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(dir, "model/resource/" + solution + ".txt"), solution, StandardCharsets.UTF_8);
		new File(container, "solutions/" + solution).mkdirs();
	}

	@BeforeEach
	void extensions() throws Exception {
		TestServer.port();
		container = temp.resolve("container").toFile();
		// The same body serves alpha and beta; only the package differs, giving
		// alpha.layers.ext.core.Extension and beta.layers.ext.core.Extension.
		String extensionClass = "public class Extension implements dravedor.erp.framework.core.extension.SolutionExtension {}";
		File classes = temp.resolve("classes").toFile();

		extension("alpha", "Package");
		// Both alpha classes are compiled into the shared classes folder and then packed: the
		// extension into bin/alpha.ext.jar, the helper into bin/lib/helper.jar.
		jar(new File(container, "extensions/alpha/bin/alpha.ext.jar"), classes, compile(classes, "alpha.layers.ext.core.Extension", extensionClass));
		jar(new File(container, "extensions/alpha/bin/lib/helper.jar"), classes, compile(classes, "alpha.lib.Helper", "public class Helper {}"));
		extension("beta", "Source");
		// Beta is compiled straight into its layerclasses folder, with no jar.
		compile(new File(container, "extensions/beta/layerclasses"), "beta.layers.ext.core.Extension", extensionClass);
		// Gamma gets no compiled output at all.
		extension("gamma", "Source");

		// restore() undoes these registrations with fresh instances rather than the saved
		// originals.
		ObjectContainer.register(SolutionDefinitionManager.class, new SolutionDefinitionManager(container));
		ObjectContainer.register(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManager(container));
	}

	@AfterEach
	void restore() {
		ObjectContainer.register(SolutionDefinitionManager.class, new SolutionDefinitionManager(TestServer.CONTAINER));
		ObjectContainer.register(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManager(TestServer.CONTAINER));
	}

	@Test
	void loadJarsAndTheExtensionClass() throws Exception {
		SolutionExtensionLibraryLoader loader = ObjectContainer.getInstance(SolutionExtensionLibraryLoader.class);
		SolutionExtensionDefinitionManager definitions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		// Both deployment modes go through the same two calls and must yield a SolutionExtension
		// of the expected name.
		for (String solution : new String[] { "alpha", "beta" }) {
			loader.loadSolutionExtensionJARs(solution);
			Class<SolutionExtension> extension = definitions.getSolutionExtension(solution).loadSolutionExtensionClass();
			assertEquals(solution + ".layers.ext.core.Extension", extension.getName());
			assertTrue(SolutionExtension.class.isAssignableFrom(extension));
		}
		// The ext layer keeps one app class loader per solution; alpha's must also see classes
		// from the jars in bin/lib.
		LayerAppClassLoader alpha = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext").getAppClassLoader("alpha");
		assertEquals("alpha.lib.Helper", alpha.loadClass("alpha.lib.Helper").getName());

		// Loading alpha again must install a new class loader rather than keep the old instance.
		loader.loadSolutionExtensionJARs("alpha");
		assertNotSame(alpha, ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext").getAppClassLoader("alpha"));
		// Gamma is in Source mode without layerclasses, and delta has no extension folder; each
		// must fail with exactly this message.
		assertEquals("方案扩展gamma为源码形式部署，不存在编译输出目录layerclasses",
				assertThrows(ERPException.class, () -> loader.loadSolutionExtensionJARs("gamma")).getMessage());
		assertEquals("方案delta扩展不存在", assertThrows(ERPException.class, () -> loader.loadSolutionExtensionJARs("delta")).getMessage());
	}

	@Test
	void aggregateReplacesOnlyExtLayerFiles() throws Exception {
		// The target starts with two alpha menus, one from the ext layer and one from the app
		// layer.
		File target = temp.resolve("target").toFile();
		FileUtils.writeStringToFile(new File(target, "got/Menu/alpha.Old.xml"), "<Menu id=\"alpha.Old\" modifiedLayer=\"ext\"/>", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(target, "got/Menu/alpha.Kept.xml"), "<Menu id=\"alpha.Kept\" modifiedLayer=\"app\"/>", StandardCharsets.UTF_8);
		// Aggregation deletes the ext-layer leftover, keeps the app-layer file, and copies each
		// extension's model files with the model/ prefix dropped.
		ObjectContainer.getInstance(SolutionExtensionAggregator.class).aggregateSolutionExtensions(target.getPath());
		assertFalse(new File(target, "got/Menu/alpha.Old.xml").exists());
		assertTrue(new File(target, "got/Menu/alpha.Kept.xml").exists());
		// Gamma is included, so aggregation works from model files alone even without compiled
		// output.
		for (String solution : new String[] { "alpha", "beta", "gamma" }) {
			assertTrue(new File(target, "got/Menu/" + solution + ".ExtMenu.xml").exists());
			assertTrue(new File(target, "resource/" + solution + ".txt").exists());
		}
	}
}
