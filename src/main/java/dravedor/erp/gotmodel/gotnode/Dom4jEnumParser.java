/*
 * Turns an Enum element into a GOT_Enum. The base parser fills the shared fields, then this adds
 * the label and one item per direct EnumItem child, each with an id, a name, a label and an
 * integer value.
 */
package dravedor.erp.gotmodel.gotnode;

import java.util.List;

import org.dom4j.Element;

public class Dom4jEnumParser extends Dom4jParserBase<GOT_Enum> {
	@Override
	public boolean supports(Element elementNode) {
		return elementNode != null && "Enum".equals(elementNode.getName());
	}

	@Override
	public GOT_Enum parser(Element enumElement) {
		GOT_Enum enumEntity = super.parser(enumElement);
		enumEntity.label = this.getLabelProperty(enumElement);
		List<Element> enumItemElements = enumElement.selectNodes("./EnumItem");
		for (Element enumItemElement : enumItemElements) {
			GOT_Enum.GOT_EnumItem enumItem = enumEntity.new GOT_EnumItem();
			enumItem.id = this.getIdAttribute(enumItemElement);
			enumItem.name = this.getNameAttribute(enumItemElement);
			// If the Value property is missing, the value is null and trim throws
			// NullPointerException. Non-numeric text throws NumberFormatException and stops the
			// parse.
			enumItem.value = Integer.parseInt(this.getPropertyValue(enumItemElement, "Value").trim());
			enumItem.label = this.getLabelProperty(enumItemElement);
			enumEntity.enumItems.add(enumItem);
		}
		return enumEntity;
	}
}
