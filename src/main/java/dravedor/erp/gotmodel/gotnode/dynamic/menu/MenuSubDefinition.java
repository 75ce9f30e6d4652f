/*
 * A submenu node whose children are kept in the order they are added. Callers read them through a
 * view that cannot be modified and add only through addChildMenuNodeDefinition. Its properties are
 * the base Label and Visible only.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 注入子菜单定义，子节点定义属于同一Menu
 */
public class MenuSubDefinition extends MenuNodeDefinition {
	private final List<MenuNodeDefinition> childMenuNodeDefinitions = new ArrayList<>();

	public MenuSubDefinition(String solutionName, String menuId, String id, String name, String label,
			String parentId, String prevSiblingId) {
		super(solutionName, menuId, id, name, label, parentId, prevSiblingId);
	}

	@Override
	public MenuNodeType getMenuNodeType() {
		return MenuNodeType.MenuSub;
	}

	public List<MenuNodeDefinition> getChildMenuNodeDefinitions() {
		return Collections.unmodifiableList(childMenuNodeDefinitions);
	}

	public void addChildMenuNodeDefinition(MenuNodeDefinition childMenuNodeDefinition) {
		childMenuNodeDefinitions.add(childMenuNodeDefinition);
	}
}
