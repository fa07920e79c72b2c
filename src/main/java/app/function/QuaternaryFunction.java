/*
 * Function type taking four Object arguments and returning an Object.
 */
package app.function;

import lang.FunctionBase;

public interface QuaternaryFunction extends FunctionBase {
    Object invoke(Object parm1, Object parm2, Object parm3, Object parm4);
}
