/*
 * Holds a formula's variable list as given; GetSelectPropertisHandle creates it with one
 * SourceBillFieldMode per entity-property formula.
 */
package kd.fi.fea.opservice.export.formula;

import java.util.List;

/**
 * 公式的取值方式
 */
public class FormulaValueMode implements IGetValueMode {

    private final List<IVariableMode> vars;

    public FormulaValueMode(List<IVariableMode> vars) {
        this.vars = vars;
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }
}
