/*
 * Function type taking one Object argument and returning an Object.
 */
package app.function;

import lang.FunctionBase;

public interface UnaryFunction extends FunctionBase {
    Object invoke(Object parm1);
}
