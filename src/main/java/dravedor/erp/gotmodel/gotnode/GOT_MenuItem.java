package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import org.apache.commons.lang3.StringUtils;

public class GOT_MenuItem extends GOT_Entity {

	protected String label;

	@Override
	public String getLabel() {
		// 标签为空时取实体名称
		if(StringUtils.isNotBlank(this.label))
			return this.label;
		else
			return this.getName();
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.MenuItem;
	}
}
