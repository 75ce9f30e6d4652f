/*
 * Tests how layers find their entity files in the booted test webapp: the sys and app layers and
 * their order, a layer without a got folder, and plugin and extension layers. The plugin and
 * extension files are written into the copied webapp during the test and deleted afterwards.
 */
package dravedor.erp.framework.core;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.TestServer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class LayerDefinationTest {

	/**
	 * get throws NoSuchElementException when no layer has that name, which fails the test.
	 */
	private static LayerDefination layer(String name) {
		return ObjectContainer.getInstance(DravedorEnvironment.class).getLayers().stream()
				.filter(layer -> layer.getLayerName().equals(name)).findFirst().get();
	}

	/**
	 * Writes a self-closing element whose name is the id's last dotted part, e.g. reports.Sales
	 * gives Sales, with both layer attributes set to the given layer.
	 */
	static void writeEntity(File file, String type, String id, String layer) throws Exception {
		FileUtils.writeStringToFile(file, String.format("<%s id=\"%s\" name=\"%s\" createdLayer=\"%s\" modifiedLayer=\"%s\"/>",
				type, id, id.substring(id.lastIndexOf('.') + 1), layer, layer), StandardCharsets.UTF_8);
	}

	@Test
	void baseAndAppLayers() {
		TestServer.port();
		LayerDefination sys = layer("sys");
		assertEquals("app", sys.getUpperLayer());
		assertEquals("sys", layer("app").getLowerLayer());
		assertEquals("sys.MainMenu", sys.getEntityFiles(EntityType.Menu).keySet().iterator().next());
		assertEquals(1, sys.getEntityBytes(EntityType.Enum).size());
		assertTrue(sys.getEntityDocumentMap(EntityType.Form).get("sys.UserForm").startsWith("<Form id=\"sys.UserForm\""));
		assertTrue(layer("app").getEntityDocumentMap(EntityType.Menu).containsKey("demo.MainMenu"));
		assertTrue(layer("app").getEntityFiles(EntityType.Form).isEmpty());

		LayerDefination bare = new LayerDefination();
		bare.setLayerName("bare");
		bare.setLayerModelDir(new File(TestServer.CONTAINER, "layers/bare/model").getPath());
		// A layer whose model folder has no got subfolder throws with this message instead of
		// returning an empty map.
		assertEquals("bare层模型目录下不存在got子目录", assertThrows(ERPException.class, () -> bare.getEntityFiles(EntityType.Menu)).getMessage());
	}

	@Test
	void pluginAndExtensionLayers() throws Exception {
		TestServer.port();
		File plugin = new File(TestServer.CONTAINER, "plugins/reports");
		File extension = new File(TestServer.CONTAINER, "extensions/demo");
		try {
			writeEntity(new File(plugin, "model/got/MenuItem/reports.Sales.xml"), "MenuItem", "reports.Sales", "plg");
			// Written before the manager below is re-created so that the new manager can find the
			// extension.
			FileUtils.writeStringToFile(new File(extension, "extension.properties"), "version=1.0\ndeploymentMode=Package\n", StandardCharsets.UTF_8);
			writeEntity(new File(extension, "model/got/Menu/demo.ExtMenu.xml"), "Menu", "demo.ExtMenu", "ext");
			// Registering a fresh manager makes the ext layer see the extension folder just
			// written.
			ObjectContainer.register(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManager(TestServer.CONTAINER));

			assertEquals("[reports.Sales]", layer("plg").getEntityFiles(EntityType.MenuItem).keySet().toString());
			Map<String, String> extMenus = layer("ext").getEntityDocumentMap(EntityType.Menu);
			assertEquals("[demo.ExtMenu]", extMenus.keySet().toString());
			assertEquals(1, layer("ext").getEntityBytes(EntityType.Menu).size());
			assertTrue(layer("plg").getEntityBytes(EntityType.Menu).isEmpty());
		} finally {
			FileUtils.deleteDirectory(plugin);
			FileUtils.deleteDirectory(extension);
			// Rebuilt after the folders are deleted so later tests see no extension.
			ObjectContainer.register(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManager(TestServer.CONTAINER));
		}
		// Once the plugin folder is gone, the plg layer reports no menu item files.
		assertTrue(layer("plg").getEntityFiles(EntityType.MenuItem).isEmpty());
	}
}
