/*
 * Lets a value mode expose the variables its formula reads.
 */
package kd.fi.fea.opservice.export.formula;

import java.util.List;

/**
 * 公式的取值方式：公式中的变量
 */
public interface IGetValueMode {

    List<IVariableMode> getVars();
}
