/*
 * Function type taking no arguments and returning an Object result.
 */
package app.function;

import lang.FunctionBase;

public interface NullaryFunction extends FunctionBase {
    Object invoke();
}
