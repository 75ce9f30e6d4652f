/*
 * Immutable description of a menu node to add: the solution and menu it belongs to, its own id,
 * name and label, and its position given by parent and previous sibling ids. Only the id of the
 * node it replaces can change after construction.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 注入菜单节点定义：由方案注册到指定Menu的父节点下、前一兄弟节点之后（"-1"为首位）
 */
public abstract class MenuNodeDefinition {
	private final String solutionName;
	private final String menuId;
	private final String id;
	private final String name;
	private final String label;
	private final String parentId;
	private final String prevSiblingId;
	private String replaceTo;

	protected MenuNodeDefinition(String solutionName, String menuId, String id, String name, String label,
			String parentId, String prevSiblingId) {
		this.solutionName = solutionName;
		this.menuId = menuId;
		this.id = id;
		this.name = name;
		this.label = label;
		this.parentId = parentId;
		this.prevSiblingId = prevSiblingId;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getMenuId() {
		return menuId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getParentId() {
		return parentId;
	}

	public String getPrevSiblingId() {
		return prevSiblingId;
	}

	// 被替换（隐藏）的同类型节点编号
	public String getReplaceTo() {
		return replaceTo;
	}

	public void setReplaceTo(String replaceTo) {
		this.replaceTo = replaceTo;
	}

	public abstract MenuNodeType getMenuNodeType();

	public List<GOTProperty> getProperties() {
		List<GOTProperty> properties = new ArrayList<>();
		// Every node carries its Label and Visible set to true. The list is built fresh on each
		// call, so a subclass can add to it without affecting other calls.
		properties.add(new GOTProperty("Label", label));
		properties.add(new GOTProperty("Visible", "true"));
		return properties;
	}
}
