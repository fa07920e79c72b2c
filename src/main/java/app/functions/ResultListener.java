/*
 * Interface that extends FunctionMarker and declares no methods of its own.
 */
package app.functions;

import app.core.FunctionMarker;

public interface ResultListener extends FunctionMarker {

}
