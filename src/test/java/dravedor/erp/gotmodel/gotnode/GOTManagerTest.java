/*
 * Checks the model manager's entities as the test server loaded them: menu tree lookups and label
 * fallback, enum items, form data sources, a plugin layer replacing an entity on reinitialization,
 * and the /got endpoint. That endpoint serves every entity gzip-compressed as JSON keyed by entity
 * id, and got() is also used by MenuRegistryImplTest.
 */
package dravedor.erp.gotmodel.gotnode;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.TestServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class GOTManagerTest {

	/**
	 * The response must declare gzip encoding, and it is decompressed here by hand.
	 */
	static JSONObject got() throws Exception {
		URLConnection connection = new URL("http://localhost:" + TestServer.port() + "/got").openConnection();
		assertEquals("gzip", connection.getHeaderField("Content-Encoding"));
		try (InputStream in = new GZIPInputStream(connection.getInputStream())) {
			return JSONObject.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}

	@Test
	void modelLookupsAndLabels() {
		TestServer.port();
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Menu menu = gotManager.getMenu("sys.MainMenu");
		assertEquals("Main menu", menu.getLabel());
		assertTrue(menu.isVisible());
		// System is the first top-level node and Users sits inside it, yet getMenuNode finds Users
		// from the root, so id lookup spans the whole tree.
		GOT_Menu.MenuSub system = (GOT_Menu.MenuSub) menu.getMenuNodes().get(0);
		assertEquals("sys.MainMenu.System", system.getId());
		GOT_Menu.MenuRefMenuItem users = (GOT_Menu.MenuRefMenuItem) menu.getMenuNode("sys.MainMenu.Users");
		assertSame(users, system.getMenuNodes().get(0));
		assertSame(users, menu.getMenuNodeByName("Users"));
		// By name Users is found but System is not.
		assertNull(menu.getMenuNodeByName("System"));
		assertEquals(1, menu.getMenuRefMenuItems("sys.Users").size());
		assertSame(system, users.getParentMenuNode());
		// Top-level nodes report no parent node.
		assertNull(system.getParentMenuNode());
		// no Label of its own: the MenuItem's
		assertEquals("User management", users.getLabel());
		assertEquals("sys", gotManager.getMenuItem("sys.Users").getCreatedLayer());

		// Takes the first Enum entity as the yes/no enum.
		GOT_Enum yesNo = (GOT_Enum) gotManager.getEntitys(EntityType.Enum).get(0);
		assertEquals("Yes", yesNo.getEnumItemByValue(1).getLabel());
		assertEquals(0, yesNo.getEnumItem("sys.YesNo.No").getValue());

		GOT_Form form = gotManager.getForm("sys.UserForm");
		assertTrue(form.getFormDataSourceByName("User") instanceof GOT_Form.FormDataSourceRoot);
		assertEquals("sys.UserForm.UserGroup", form.getFormDataSourceByName("UserGroup").getId());
		assertNull(form.getFormDataSourceByName("Nope"));
		// Lookups are typed: a MenuItem id gives no Menu.
		assertNull(gotManager.getMenu("sys.Users"));
		assertNull(gotManager.getForm("sys.NoForm"));
	}

	@Test
	void anUpperLayerReplacesTheEntity() throws Exception {
		TestServer.port();
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// The plugin folder sits in the shared container, so it is deleted in finally and the
		// model reloaded for other tests.
		File plugin = new File(TestServer.CONTAINER, "plugins/override");
		FileUtils.writeStringToFile(new File(plugin, "model/got/MenuItem/sys.Users.xml"), "<MenuItem id=\"sys.Users\" name=\"Users\" createdLayer=\"plg\" "
				+ "modifiedLayer=\"plg\"><Properties><Property><Name>Label</Name><Value>Members</Value></Property></Properties></MenuItem>", StandardCharsets.UTF_8);
		try {
			// Reloading picks up the plugin file, whose entity with the same id replaces the lower
			// layer's, label and created layer included.
			gotManager.initialize();
			assertEquals("Members", gotManager.getMenuItem("sys.Users").getLabel());
			assertEquals("plg", gotManager.getMenuItem("sys.Users").getCreatedLayer());
		} finally {
			FileUtils.deleteDirectory(plugin);
			gotManager.initialize();
		}
		assertEquals("User management", gotManager.getMenuItem("sys.Users").getLabel());
	}

	@Test
	void gotServesEveryEntity() throws Exception {
		JSONObject got = got();
		// Each entity's XML string must contain its own id attribute.
		for (String id : new String[] { "sys.MainMenu", "sys.Users", "sys.YesNo", "sys.UserForm", "demo.MainMenu" }) {
			assertTrue(got.getString(id).contains("id=\"" + id + "\""), id);
		}
	}
}
