/*
 * Common state of a parsed entity: its id, its name, its createdLayer and modifiedLayer
 * attributes, and its XML as read. Subclasses supply the label, falling back to the name when the
 * label is blank, and the entity type.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import org.apache.commons.lang3.StringUtils;

/**
 * GOT模型实体
 */
public abstract class GOT_Entity {
	protected String id;
	protected String name;
	protected String createdLayer;
	protected String modifiedLayer;
	protected String xmlText;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCreatedLayer() {
		return createdLayer;
	}

	public String getEntityXml() {
		return xmlText;
	}

	public abstract String getLabel();

	// 标签为空时取实体名称
	protected String getLabelOrName(String label) {
		return StringUtils.isNotBlank(label) ? label : this.getName();
	}

	public abstract EntityType getEntityType();
}
