/*
 * Registers dynamic menu node definitions for demo.MainMenu and checks where they land, both in
 * the live menu tree and in the menu's XML. It also checks how replaceTo hides a node, which
 * registrations are ignored or refused, that definitions are reapplied on initialize, and that
 * they are dropped when their solution unloads. Both tests change the shared demo solution; its
 * menu is fetched afresh each time because reinitializing and reloading replace the menu object.
 */
package dravedor.erp.gotmodel.gotnode;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.TestServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuRefMenuItemDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuSubDefinition;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MenuRegistryImplTest {
	private static final String MENU = "demo.MainMenu";

	private static GOT_Menu menu() {
		return ObjectContainer.getInstance(GOTManager.class).getMenu(MENU);
	}

	private static List<String> ids(List<GOT_Menu.MenuNode> nodes) {
		return nodes.stream().map(GOT_Menu.MenuNode::getId).collect(Collectors.toList());
	}

	/**
	 * Builds a reference to the sys.Users menu item owned by demo, with id demo.MainMenu.<name>,
	 * no label of its own, and the given parent and previous sibling.
	 */
	private static MenuRefMenuItemDefinition usersRef(String name, String parentId, String prevSiblingId) {
		return new MenuRefMenuItemDefinition("demo", MENU, "demo.MainMenu." + name, name, null, parentId, prevSiblingId, "sys.Users");
	}

	@Test
	void registerPlacesHidesAndRefuses() throws Exception {
		TestServer.port();
		MenuRegistry registry = ObjectContainer.getInstance(MenuRegistry.class);
		// Tools goes to the top level with no previous sibling, with ToolUsers inside it.
		MenuSubDefinition tools = new MenuSubDefinition("demo", MENU, "demo.MainMenu.Tools", "Tools", "Tools", null, null);
		tools.addChildMenuNodeDefinition(usersRef("ToolUsers", "demo.MainMenu.Tools", null));
		registry.register(tools);
		// More goes into Tools right after ToolUsers.
		MenuSubDefinition more = new MenuSubDefinition("demo", MENU, "demo.MainMenu.More", "More", "More", "demo.MainMenu.Tools", "demo.MainMenu.ToolUsers");
		more.addChildMenuNodeDefinition(usersRef("MoreUsers", "demo.MainMenu.More", null));
		registry.register(more);
		// With "-1" as previous sibling and no parent, FirstUsers ends up before Tools at the top
		// level.
		registry.register(usersRef("FirstUsers", null, "-1"));

		GOT_Menu.MenuSub toolsNode = (GOT_Menu.MenuSub) menu().getMenuNode("demo.MainMenu.Tools");
		assertEquals("[demo.MainMenu.FirstUsers, demo.MainMenu.Tools]", ids(menu().getMenuNodes()).toString());
		assertEquals("[demo.MainMenu.ToolUsers, demo.MainMenu.More]", ids(toolsNode.getMenuNodes()).toString());
		// With no label given, the node shows the referenced menu item's label.
		assertEquals("User management", menu().getMenuNode("demo.MainMenu.MoreUsers").getLabel());
		String xml = menu().getEntityXml();
		// The XML must list nodes in the same order as the tree.
		assertTrue(xml.indexOf("id=\"demo.MainMenu.ToolUsers\"") < xml.indexOf("id=\"demo.MainMenu.More\""));
		assertTrue(xml.indexOf("<MenuRefMenuItem id=\"demo.MainMenu.FirstUsers\"") < xml.indexOf("id=\"demo.MainMenu.Tools\""));
		// The /got endpoint must already serve the changed menu.
		assertTrue(GOTManagerTest.got().getString(MENU).contains("demo.MainMenu.MoreUsers"));

		// with no parent, after a previous sibling inside a submenu, in the tree as in the XML
		registry.register(usersRef("NextUsers", null, "demo.MainMenu.ToolUsers"));
		assertEquals("[demo.MainMenu.ToolUsers, demo.MainMenu.NextUsers, demo.MainMenu.More]", ids(toolsNode.getMenuNodes()).toString());
		xml = menu().getEntityXml();
		assertTrue(xml.indexOf("id=\"demo.MainMenu.NextUsers\"") < xml.indexOf("id=\"demo.MainMenu.More\""));

		// replaceTo hides the node it names
		MenuRefMenuItemDefinition replacement = usersRef("NewUsers", "demo.MainMenu.Tools", null);
		replacement.setReplaceTo("demo.MainMenu.ToolUsers");
		registry.register(replacement);
		assertFalse(menu().getMenuNode("demo.MainMenu.ToolUsers").isVisible());
		assertTrue(menu().getMenuNode("demo.MainMenu.NewUsers").isVisible());
		// (?s) lets . match newlines, so this requires Visible set to false somewhere after
		// ToolUsers' id in the XML.
		assertTrue(menu().getEntityXml().matches("(?s).*id=\"demo.MainMenu.ToolUsers\".*?<Name>Visible</Name><Value>false</Value>.*"));

		// a name registered before is ignored, a clash of ids and an unknown menu are refused
		registry.register(new MenuRefMenuItemDefinition("demo", MENU, "demo.MainMenu.Other", "NewUsers", null, null, null, "sys.Users"));
		assertNull(menu().getMenuNode("demo.MainMenu.Other"));
		// Reusing the id of Tools, or naming a menu that does not exist, throws.
		assertThrows(ERPException.class, () -> registry.register(new MenuRefMenuItemDefinition("demo", MENU, "demo.MainMenu.Tools", "Clash", null, null, null, "sys.Users")));
		assertThrows(ERPException.class, () -> registry.register(new MenuRefMenuItemDefinition("demo", "demo.NoMenu", "demo.NoMenu.X", "X", null, null, null, "sys.Users")));

		// a refused definition is not applied again; unloading demo drops its definitions
		assertDoesNotThrow(() -> ObjectContainer.getInstance(GOTManager.class).initialize());
		assertNotNull(menu().getMenuNode("demo.MainMenu.NewUsers"));
		SolutionDefinitionManager solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		// Unloading and reloading demo drops its definitions before the next test.
		solutions.unloadSolution("demo");
		solutions.loadSolution("demo");
	}

	@Test
	void initializeEventsReapplyAndUnloadDrops() {
		TestServer.port();
		// With neither parent nor previous sibling given.
		ObjectContainer.getInstance(MenuRegistry.class).register(usersRef("Reapplied", null, null));
		ObjectContainer.getInstance(GOTManager.class).initialize();
		assertNotNull(menu().getMenuNode("demo.MainMenu.Reapplied"));
		assertTrue(menu().getEntityXml().contains("demo.MainMenu.Reapplied"));

		SolutionDefinitionManager solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		// Loading demo again without unloading it keeps its registered node.
		solutions.loadSolution("demo");
		assertNotNull(menu().getMenuNode("demo.MainMenu.Reapplied"));

		// unloading another solution drops what it gave demo's menu
		File other = new File(TestServer.CONTAINER, "solutions/other/model/got");
		for (EntityType entityType : EntityType.values()) {
			new File(other, GOTDom4jUtils.getEntityTypeRelativePath(entityType)).mkdirs();
		}
		solutions.loadSolution("other");
		// A definition owned by other places a node in demo's menu.
		ObjectContainer.getInstance(MenuRegistry.class).register(
				new MenuRefMenuItemDefinition("other", MENU, "demo.MainMenu.OtherUsers", "OtherUsers", null, null, null, "sys.Users"));
		solutions.unloadSolution("other");
		// After other is unloaded and the model reinitialized, its node is gone from demo's menu.
		ObjectContainer.getInstance(GOTManager.class).initialize();
		assertNull(menu().getMenuNode("demo.MainMenu.OtherUsers"));

		// Unloading demo removes its menu and its solution definition; after reloading, the menu
		// has no nodes, so Reapplied was dropped too.
		solutions.unloadSolution("demo");
		assertNull(menu());
		assertNull(solutions.getSolution("demo"));
		solutions.loadSolution("demo");
		assertTrue(menu().getMenuNodes().isEmpty());
		// Loading an unknown solution throws.
		assertThrows(ERPException.class, () -> solutions.loadSolution("nosolution"));
	}
}
