/*
 * Holds an enum definition's display settings and its ordered list of items, each pairing an int
 * value with a label. The lookup methods scan that list in order and return the first item that
 * matches by id, value or label, or null if none does.
 */
package dravedor.erp.gotmodel.gotnode;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GOT_Enum extends GOT_Entity {

	protected String label;
	protected String helpText;
	protected int displayLength;
	protected String displayStyle;
	
	public String getHelpText() {
		return this.helpText;
	}
	
	protected List<GOT_EnumItem> enumItems = new ArrayList<GOT_Enum.GOT_EnumItem>();
	
	public class GOT_EnumItem extends GOT_Inner {
		protected int value;
		protected String label;
		public int getValue() {
			return value;
		}
		public String getLabel() {
			return label;
		}
	}
	
	@Override
	public String getLabel() {
		// isNotBlank treats null, empty and whitespace-only labels alike, so any of them falls
		// back to the entity name.
		if(StringUtils.isNotBlank(this.label))
			return this.label;
		else
			return this.getName();
	}

	public int getDisplayLength() {
		return displayLength;
	}

	public List<GOT_Enum.GOT_EnumItem> getEnumItems() {
		// Callers get a read-only view, so items can only change through the field itself.
		return Collections.unmodifiableList(enumItems);
	}
	
	public GOT_EnumItem getEnumItem(String enumItemId) {
		for(GOT_EnumItem enumItem : enumItems) {
			if(enumItem.getId().equals(enumItemId)) {
				return enumItem;
			}
		}
		return null;
	}
	
	/**
	 * If several items share a value, the one earliest in the list wins.
	 */
	public GOT_EnumItem getEnumItemByValue(int value) {
		for(GOT_EnumItem enumItem : enumItems) {
			if(enumItem.getValue() == value) {
				return enumItem;
			}
		}
		return null;
	}
	/**
	 * Compares the item's own label exactly and case-sensitively, with no fallback to its name.
	 */
	public GOT_EnumItem getEnumItemByLabel(String label) {
		for(GOT_EnumItem enumItem : enumItems) {
			if(enumItem.getLabel().equals(label)) {
				return enumItem;
			}
		}
		return null;
	}
	
	@Override
	public EntityType getEntityType() {
		return EntityType.Enum;
	}

	public String getDisplayStyle() {
		return displayStyle;
	}

}
