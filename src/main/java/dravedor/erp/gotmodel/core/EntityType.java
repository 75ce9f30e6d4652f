/*
 * Kinds of model entity: menu, menu item, enum and form.
 */
package dravedor.erp.gotmodel.core;

public enum EntityType {
	Menu, MenuItem, Enum, Form
}
