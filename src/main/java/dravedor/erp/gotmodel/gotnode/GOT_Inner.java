/*
 * Holds the id and name read for a nested node.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 实体内部节点
 */
public abstract class GOT_Inner {
	protected String id;
	protected String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
