package app.lru;

/**
 * Shared stateless Releasable; use INSTANCE rather than new copies.
 */
public final class EmptyDisposable implements Releasable {
    public static final EmptyDisposable INSTANCE = new EmptyDisposable();
}
