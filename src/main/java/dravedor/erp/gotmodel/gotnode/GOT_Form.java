/*
 * A parsed form holding its data source roots, each with a flat list of its data sources, plus a
 * lookup by name over both levels.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

public class GOT_Form extends GOT_Entity {

	protected String label;

	protected List<FormDataSourceRoot> formDataSourceRoots = new ArrayList<FormDataSourceRoot>();

	public class FormDataSource extends GOT_Inner {
	}

	/**
	 * 数据源组根节点，包含其下的数据源
	 */
	public class FormDataSourceRoot extends FormDataSource {
		protected List<FormDataSource> formDataSources = new ArrayList<FormDataSource>();
	}

	/**
	 * 在各根节点及其子数据源中按名称查找，不存在时返回null
	 */
	public FormDataSource getFormDataSourceByName(String name) {
		for(FormDataSourceRoot root : formDataSourceRoots) {
			// Each root is checked before its own data sources, and the first match in that order
			// is returned.
			if(root.getName().equals(name))
				return root;
			for(FormDataSource formDataSource : root.formDataSources) {
				if(formDataSource.getName().equals(name))
					return formDataSource;
			}
		}
		return null;
	}

	@Override
	public String getLabel() {
		return this.getLabelOrName(this.label);
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Form;
	}
}
