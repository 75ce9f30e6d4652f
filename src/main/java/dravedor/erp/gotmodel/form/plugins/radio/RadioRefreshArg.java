package dravedor.erp.gotmodel.form.plugins.radio;

/**
 * A radio group refresh: the operation and its argument.
 */
public class RadioRefreshArg {
    public String opr;
    public Object arg;
}
