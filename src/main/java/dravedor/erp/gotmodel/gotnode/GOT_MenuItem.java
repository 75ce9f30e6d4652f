/*
 * A parsed menu item: its label comes from the Label property, or from its name when that is
 * blank.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

public class GOT_MenuItem extends GOT_Entity {

	protected String label;

	@Override
	public String getLabel() {
		return this.getLabelOrName(this.label);
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.MenuItem;
	}
}
