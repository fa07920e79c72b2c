/*
 * Function type taking three Object arguments and returning an Object.
 */
package app.function;

import lang.FunctionBase;

public interface TernaryFunction extends FunctionBase {
    Object invoke(Object parm1, Object parm2, Object parm3);
}
