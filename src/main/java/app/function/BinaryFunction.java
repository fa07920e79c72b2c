/*
 * Function type taking two Object arguments and returning an Object.
 */
package app.function;

import lang.FunctionBase;

public interface BinaryFunction extends FunctionBase {
    Object invoke(Object parm1, Object parm2);
}
