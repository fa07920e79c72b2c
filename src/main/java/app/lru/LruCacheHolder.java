package app.lru;

import locals.StaticLocal;
import providers.IndexedProvider;

public abstract class LruCacheHolder {
    /**
     * One shared cache for the whole process, created from an indexed provider with argument 25.
     */
    public static final StaticLocal cache = new StaticLocal(new IndexedProvider(25));
}
