/*
 * Contract for taking menu node definitions to add to menus.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuNodeDefinition;

/**
 * 菜单注入：向Menu实体注册菜单节点定义
 */
public interface MenuRegistry {
	void register(MenuNodeDefinition menuNodeDefinition);
}
