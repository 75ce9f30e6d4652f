/*
 * Models a menu as a tree: a top-level node list, MenuSub nodes holding child lists, and
 * MenuRefMenuItem leaves that point to a menu item by id. The menu item is looked up through
 * GOTManager, fetched from ObjectContainer at call time. Searches go depth-first in list order and
 * stop at the first match. Nodes are inner classes, so each can reach its owning menu, and a
 * node's parent is found by searching the whole menu for the stored id.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GOT_Menu extends GOT_Entity {

	protected String label;
	protected boolean visible;
	protected String icon;
	
	/**
	 * A leaf that stores only the referenced menu item's id; when its own label is blank it shows
	 * that item's label.
	 */
	public class MenuRefMenuItem extends MenuNode{
		protected String menuItem_refid;

		@Override
		public String getLabel() {
			if(StringUtils.isBlank(this.label)){
				return this.getRefMenuItem().getLabel();
			}
			else
				return this.label;
		}

		/**
		 * Resolved anew on each call rather than cached, so the result reflects whatever
		 * GOTManager holds at that moment.
		 */
		public GOT_MenuItem getRefMenuItem(){
			return ObjectContainer.getInstance(GOTManager.class).getMenuItem(menuItem_refid);
		}
	}
	public class MenuSub extends MenuNode{
		protected List<MenuNode> nodes = new ArrayList<MenuNode>();
		public List<GOT_Menu.MenuNode> getMenuNodes() {
			return Collections.unmodifiableList(nodes);
		}
		/**
		 * Checks each node's own id before descending into it, so a submenu can itself be found by
		 * id.
		 */
		public MenuNode getMenuNode(String id) {
			for(MenuNode menuNode : nodes) {
				if(menuNode.getId().equals(id)) {
					return menuNode;
				}
				else if(menuNode instanceof MenuSub) {
					MenuNode refMenuNode =  ((MenuSub)menuNode).getMenuNode(id);
					if(refMenuNode != null)
						return refMenuNode;
				}
			}
			return null;
		}
		/**
		 * Unlike the id search, submenus are only descended into and never matched by their own
		 * name, so only non-submenu nodes can be returned.
		 */
		public MenuNode getMenuNodeByName(String name) {
			for(MenuNode menuNode : nodes) {
				if(menuNode instanceof MenuSub) {
					MenuNode refMenuNode = ((MenuSub)menuNode).getMenuNodeByName(name);
					if(refMenuNode != null)
						return refMenuNode;
				}
				else if(menuNode.getName().equals(name)) {
					return menuNode;
				}
			}
			return null;
		}
		/**
		 * Collects every matching leaf at any depth in list order; for example, a submenu holding
		 * refs x and y both pointing to "m1" yields [x, y] for "m1".
		 */
		public List<MenuRefMenuItem> getMenuRefMenuItems(String menuItemId) {
			List<MenuRefMenuItem> menuRefMenuItems = new ArrayList<MenuRefMenuItem>();
			for(MenuNode menuNode : nodes) {
				if(menuNode instanceof MenuRefMenuItem){
					if(((MenuRefMenuItem)menuNode).menuItem_refid.equals(menuItemId)) {
						menuRefMenuItems.add((MenuRefMenuItem)menuNode);
					}
				}
				else if(menuNode instanceof MenuSub) {
					menuRefMenuItems.addAll(((MenuSub)menuNode).getMenuRefMenuItems(menuItemId));
				}
			}
			return Collections.unmodifiableList(menuRefMenuItems);
		}
	}
	/**
	 * This label fallback checks only for null, so an empty label is returned as is.
	 */
	public abstract class MenuNode extends GOT_Inner {
		protected String label;
		protected boolean visible;
		protected String parentMenuNode;
		
		public boolean isVisible(){
			return visible;
		}
		void setVisible(boolean visible) {
			this.visible = visible;
		}
		
		public String getLabel() {
			if(label == null)
				return name;
			else
				return label;
		}
		void setLabel(String label) {
			this.label = label;
		}
	
		public GOT_Menu getMenu(){
			return GOT_Menu.this;
		}
		
		/**
		 * parentMenuNode holds an id, which is resolved by searching from the menu's top level;
		 * the result is null when no node has that id.
		 */
		public MenuNode getParentMenuNode() {
			return GOT_Menu.this.getMenuNode(this.parentMenuNode);
		}
	}
	protected List<MenuNode> nodes = new ArrayList<MenuNode>();
	
	public List<MenuNode> getMenuNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/**
	 * Same depth-first rule as MenuSub.getMenuNode, starting from the top-level list.
	 */
	public MenuNode getMenuNode(String id) {
		for(MenuNode menuNode : nodes) {
			if(menuNode.getId().equals(id)) {
				return menuNode;
			}
			else if(menuNode instanceof MenuSub) {
				MenuNode refMenuNode =  ((MenuSub)menuNode).getMenuNode(id);
				if(refMenuNode != null)
					return refMenuNode;
			}
		}
		return null;
	}
	public MenuNode getMenuNodeByName(String name) {
		for(MenuNode menuNode : nodes) {
			if(menuNode instanceof MenuSub) {
				MenuNode refMenuNode = ((MenuSub)menuNode).getMenuNodeByName(name);
				if(refMenuNode != null)
					return refMenuNode;
			}
			else if(menuNode.getName().equals(name)) {
				return menuNode;
			}
		}
		return null;
	}	

	@Override
	public String getLabel() {
		// Returns the raw field, with no fallback to the name.
		return label;
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Menu;
	}

	/**
	 * Returns a read-only list, which is empty when no reference matches.
	 */
	public List<MenuRefMenuItem> getMenuRefMenuItems(String menuItemId) {
		List<MenuRefMenuItem> menuRefMenuItems = new ArrayList<MenuRefMenuItem>();
		for(MenuNode menuNode : nodes) {
			if(menuNode instanceof MenuRefMenuItem){
				if(((MenuRefMenuItem)menuNode).menuItem_refid.equals(menuItemId)) {
					menuRefMenuItems.add((MenuRefMenuItem)menuNode);
				}
			}
			else if(menuNode instanceof MenuSub) {
				menuRefMenuItems.addAll(((MenuSub)menuNode).getMenuRefMenuItems(menuItemId));
			}
		}
		return Collections.unmodifiableList(menuRefMenuItems);
	}
}
