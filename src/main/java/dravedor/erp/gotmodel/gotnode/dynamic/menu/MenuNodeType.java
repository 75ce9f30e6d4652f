/*
 * The two kinds of menu node a definition can describe.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

public enum MenuNodeType {
	MenuSub, MenuRefMenuItem
}
