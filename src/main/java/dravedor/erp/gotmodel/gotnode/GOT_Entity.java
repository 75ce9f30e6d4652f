package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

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

	public abstract EntityType getEntityType();
}
