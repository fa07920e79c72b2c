/*
 * Callback taking no arguments and returning a value of type R.
 */
package app.functions;

import app.core.FunctionMarker;

public interface Function0<R> extends FunctionMarker {

    public R invoke();
}
