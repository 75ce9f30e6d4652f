/*
 * A menu node that points at a menu item entity. Its properties are the base Label and Visible
 * plus a MenuItem property that carries only the referenced entity id.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;

import java.util.List;

/**
 * 注入菜单项引用定义，MenuItem属性引用菜单项实体
 */
public class MenuRefMenuItemDefinition extends MenuNodeDefinition {
	private final String menuItemId;

	public MenuRefMenuItemDefinition(String solutionName, String menuId, String id, String name, String label,
			String parentId, String prevSiblingId, String menuItemId) {
		super(solutionName, menuId, id, name, label, parentId, prevSiblingId);
		this.menuItemId = menuItemId;
	}

	@Override
	public MenuNodeType getMenuNodeType() {
		return MenuNodeType.MenuRefMenuItem;
	}

	@Override
	public List<GOTProperty> getProperties() {
		List<GOTProperty> properties = super.getProperties();
		// Value, inner id and referenced inner id stay null; only the entity reference is set.
		properties.add(new GOTProperty("MenuItem", null, null, menuItemId, null));
		return properties;
	}
}
