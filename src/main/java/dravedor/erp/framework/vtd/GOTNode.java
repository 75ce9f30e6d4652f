/*
 * Base wrapper around a dom4j element that exposes the element, its id attribute (null when
 * absent) and its XML text.
 */
package dravedor.erp.framework.vtd;

import org.dom4j.Element;

/*
 *  GOT模型节点
 */
public class GOTNode {
	protected final Element element;

	public GOTNode(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	public String getId() {
		return element.attributeValue("id");
	}

	// 节点的XML片段
	public String dumpFragment() {
		return element.asXML();
	}
}
