/*
 * Parses a MenuItem element into a GOT_MenuItem: the base fields plus the Label property, which
 * stays null when absent.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

public class Dom4jMenuItemParser extends Dom4jParserBase<GOT_MenuItem> {
	@Override
	public boolean supports(Element elementNode) {
		return elementNode != null && "MenuItem".equals(elementNode.getName());
	}

	@Override
	public GOT_MenuItem parser(Element menuItemElement) {
		GOT_MenuItem menuItem = super.parser(menuItemElement);
		menuItem.label = this.getLabelProperty(menuItemElement);
		return menuItem;
	}
}
