/*
 * Model entity node wrapping a dom4j element. parse builds one from raw XML bytes, using the
 * document's root element and turning parse errors into ERPException.
 */
package dravedor.erp.framework.vtd;

import dravedor.erp.framework.exception.ERPException;

import java.io.ByteArrayInputStream;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/*
 *  GOT模型实体节点
 */
public class EntityNode extends GOTNode {

	public EntityNode(Element element) {
		super(element);
	}

	public static EntityNode parse(byte[] entityBytes) {
		try {
			return new EntityNode(new SAXReader().read(new ByteArrayInputStream(entityBytes)).getRootElement());
		} catch (DocumentException e) {
			throw new ERPException("解析实体XML错误", e);
		}
	}
}
