/*
 * Abstract class with no members, so it cannot be instantiated directly.
 */
package app.lorvitia;

public abstract class EmptyBase {}
