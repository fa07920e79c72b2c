/*
 * Declares no members beyond FunctionBase, so it only adds a type.
 */
package app.function;

import lang.FunctionBase;

public interface SuspendMarker2 extends FunctionBase {
}
