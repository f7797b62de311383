/*
 * One variable of a formula, identified by the string that getVar returns.
 */
package kd.fi.fea.opservice.export.formula;

/**
 * 公式中的变量
 */
public interface IVariableMode {

    String getVar();
}
