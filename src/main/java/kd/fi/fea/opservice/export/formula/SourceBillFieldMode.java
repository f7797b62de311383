/*
 * Links a formula variable to its property path on the queried entity; GetSelectPropertisHandle
 * sets the variable to the formula text itself.
 */
package kd.fi.fea.opservice.export.formula;

/**
 * 取来源单据字段的变量：变量名及其属性全路径
 */
public class SourceBillFieldMode implements IVariableMode {

    private final String var;

    private final String fullPropName;

    public SourceBillFieldMode(String var, String fullPropName) {
        this.var = var;
        this.fullPropName = fullPropName;
    }

    @Override
    public String getVar() {
        return var;
    }

    public String getFullPropName() {
        return fullPropName;
    }
}
