/*
 * Immutable name and value of one property, with optional ids for an inner node, a referenced
 * entity and a referenced inner node. The two-argument constructor leaves all three ids null, e.g.
 * a plain Label property.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

/**
 * 动态节点的实体属性
 */
public class GOTProperty {
	private final String name;
	private final String value;
	private final String innerId;
	private final String refEntitytId;
	private final String refInnerId;

	public GOTProperty(String name, String value) {
		this(name, value, null, null, null);
	}

	public GOTProperty(String name, String value, String innerId, String refEntitytId, String refInnerId) {
		this.name = name;
		this.value = value;
		this.innerId = innerId;
		this.refEntitytId = refEntitytId;
		this.refInnerId = refInnerId;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getInnerId() {
		return innerId;
	}

	public String getRefEntitytId() {
		return refEntitytId;
	}

	public String getRefInnerId() {
		return refInnerId;
	}
}
