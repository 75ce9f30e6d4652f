/*
 * Base of the element parsers. supports decides by element name whether a parser handles an
 * element. parser creates the entity class given as the subclass's type argument, then copies the
 * id, name, both layer attributes and the element's full XML. Subclasses call super.parser first
 * and then read their own properties through the helpers, which look for Properties/Property
 * children whose Name text matches.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;

import java.lang.reflect.ParameterizedType;

import org.dom4j.Element;

/**
 * 实体解析基类：建立子类所解析的实体，并读取实体属性
 */
public abstract class Dom4jParserBase<T extends GOT_Entity> {

	public abstract boolean supports(Element elementNode);

	@SuppressWarnings("unchecked")
	public T parser(Element entityElement) {
		T entity;
		try {
			// Reads T from the declared superclass, e.g. Dom4jEnumParser gives GOT_Enum. A
			// subclass of a concrete parser gets a plain class here, so the cast to
			// ParameterizedType throws.
			Class<T> entityClass = (Class<T>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
			entity = entityClass.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException(String.format("无法建立%s类型实体", entityElement.getName()), e);
		}
		entity.id = this.getIdAttribute(entityElement);
		entity.name = this.getNameAttribute(entityElement);
		entity.createdLayer = entityElement.attributeValue("createdLayer");
		entity.modifiedLayer = entityElement.attributeValue("modifiedLayer");
		entity.xmlText = entityElement.asXML();
		return entity;
	}

	protected String getIdAttribute(Element element) {
		return element.attributeValue("id");
	}

	protected String getNameAttribute(Element element) {
		return element.attributeValue("name");
	}

	// 属性值，属性不存在时为null
	protected String getPropertyValue(Element element, String propertyName) {
		Element property = this.getProperty(element, propertyName);
		// The value is the text of the Value child. A property with no such child also gives null.
		return property == null ? null : property.elementText("Value");
	}

	protected boolean getPropertyBooleanValue(Element element, String propertyName) {
		// A missing property gives parseBoolean(null), which is false; only "true", in any letter
		// case, gives true.
		return Boolean.parseBoolean(this.getPropertyValue(element, propertyName));
	}

	protected String getLabelProperty(Element element) {
		return this.getPropertyValue(element, "Label");
	}

	protected String getPropertyRefEntityId(Element element, String propertyName) {
		Element property = this.getProperty(element, propertyName);
		return property == null ? null : property.attributeValue("refentityid");
	}

	private Element getProperty(Element element, String propertyName) {
		for (Object property : element.selectNodes("./Properties/Property")) {
			// When several properties share a name, the first in document order wins.
			if (propertyName.equals(((Element) property).elementText("Name"))) {
				return (Element) property;
			}
		}
		return null;
	}
}
