/*
 * Declares nothing itself; it only extends FunctionMarker and adds no methods.
 */
package app.functions;

import app.core.FunctionMarker;

public interface ResultMarker extends FunctionMarker {

}
