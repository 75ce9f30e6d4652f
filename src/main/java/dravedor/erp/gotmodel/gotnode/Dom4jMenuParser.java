/*
 * Builds a GOT_Menu model from a dom4j Menu element. supports accepts only elements named Menu.
 * parser fills the base fields through the superclass, then reads label, icon and visibility, and
 * walks the direct MenuSub and MenuRefMenuItem children. parserMenuSub recurses into nested
 * MenuSub elements, so the node tree follows the XML nesting. Every node is created as an inner
 * instance of the one GOT_Menu passed down, and records its XML parent's id unless that parent is
 * the Menu root.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.List;
import java.util.Objects;

import org.dom4j.Element;

public class Dom4jMenuParser extends  Dom4jParserBase<GOT_Menu> {
	@Override
	public boolean supports(Element elementNode) {
		// A null element is reported as unsupported instead of raising an exception.
		if(elementNode==null){
			return false;
		}
		
		if("Menu".equals(elementNode.getName())){
			return true;
		}
		return false;
	}
	
	@Override
	public GOT_Menu parser(Element menuElement) {
		GOT_Menu menu = super.parser(menuElement);
		menu.label=this.getLabelProperty(menuElement);
		menu.icon=this.getPropertyValue(menuElement, "Icon");
		menu.visible = this.getPropertyBooleanValue(menuElement, "Visible");
		
		// The XPath union returns only direct children with these two names, in document order;
		// children with any other name are skipped without an error.
		List<Element> menuNodes = menuElement.selectNodes("./MenuSub | ./MenuRefMenuItem");
		for (Element menuNodeElement : menuNodes) {
			GOT_Menu.MenuNode menuNode;
			if("MenuSub".equals(menuNodeElement.getName())){
				menuNode=this.parserMenuSub(menu, menuNodeElement);
			}else if("MenuRefMenuItem".equals(menuNodeElement.getName())){
				menuNode = this.parserMenuRefMenuItem(menu, menuNodeElement);
			}else{throw new ERPException(String.format("%s类型菜单子节点无法解析",menuNodeElement.getName()));}
			menu.nodes.add(menuNode);
		}
		return menu;
	}
	
	GOT_Menu.MenuSub parserMenuSub(GOT_Menu menu,Element menuSubElement){
		Objects.requireNonNull(menu, "参数错误：Menu对象不允许为空");
		Objects.requireNonNull(menuSubElement, "参数错误：Element对象不允许为空");
		if(!"MenuSub".equals(menuSubElement.getName())){
			throw new ERPException(ERPExceptionType.ERROR, String.format("参数错误，Element类型仅支持MenuSub",menuSubElement.getName()));
		}
		
		// Inner-class creation ties the sub-node to this GOT_Menu; nested subs receive the same
		// menu, so the whole tree shares one owner.
		GOT_Menu.MenuSub menuSub = menu.new MenuSub();
		menuSub.id  = this.getIdAttribute(menuSubElement);
		menuSub.name  = this.getNameAttribute(menuSubElement);
		
		menuSub.visible = this.getPropertyBooleanValue(menuSubElement, "Visible");
		menuSub.label = this.getPropertyValue(menuSubElement, "Label");
		
		//设置父级节点
		if(!"Menu".equalsIgnoreCase(menuSubElement.getParent().getName())){
			// For a MenuSub nested inside another MenuSub whose id is S1, parentMenuNode becomes
			// S1. Nodes directly under Menu, matched case-insensitively, keep parentMenuNode
			// unset.
			menuSub.parentMenuNode = menuSubElement.getParent().attributeValue("id");
		}
		
		List<Element> menuNodes = menuSubElement.selectNodes("./MenuSub | ./MenuRefMenuItem");
		for (Element menuNodeElement : menuNodes) {
			GOT_Menu.MenuNode menuNode;
			if("MenuSub".equals(menuNodeElement.getName())){
				menuNode=this.parserMenuSub(menu, menuNodeElement);
			}else if("MenuRefMenuItem".equals(menuNodeElement.getName())){
				menuNode = this.parserMenuRefMenuItem(menuSub.getMenu(), menuNodeElement);
			}else{throw new ERPException(String.format("%s类型菜单子节点无法解析",menuNodeElement.getName()));}
			// Children are added after their own recursion finishes, so each sub-node is complete
			// before it joins its parent's list.
			menuSub.nodes.add(menuNode);
		}
		return menuSub;
	}
	
	GOT_Menu.MenuRefMenuItem parserMenuRefMenuItem(GOT_Menu menu,Element menuNodeElement){

		Objects.requireNonNull(menu, "参数错误：Menu对象不允许为空");
		Objects.requireNonNull(menuNodeElement, "参数错误：Element对象不允许为空");		
		if(!"MenuRefMenuItem".equals(menuNodeElement.getName())){
			throw new ERPException(ERPExceptionType.ERROR, String.format("参数错误，Element类型仅支持MenuRefMenuItem",menuNodeElement.getName()));
		}
		
		GOT_Menu.MenuRefMenuItem menuRefMenuItem = menu.new MenuRefMenuItem();
		menuRefMenuItem.id  = this.getIdAttribute(menuNodeElement);
		menuRefMenuItem.name  = this.getNameAttribute(menuNodeElement);	
		
		menuRefMenuItem.visible = this.getPropertyBooleanValue(menuNodeElement, "Visible");
		menuRefMenuItem.label = this.getPropertyValue(menuNodeElement, "Label");
		// The MenuItem property holds a reference to another entity, and only that entity's id is
		// stored here.
		menuRefMenuItem.menuItem_refid = this.getPropertyRefEntityId(menuNodeElement, "MenuItem");
		//设置父级节点
		if(!"Menu".equalsIgnoreCase(menuNodeElement.getParent().getName())){
			menuRefMenuItem.parentMenuNode = menuNodeElement.getParent().attributeValue("id");
		}
		return menuRefMenuItem;
	}
}
