/*
 * Acts as a Source whose collect wraps the downstream collector in a MappingCollector built from
 * mapper and scope, then collects upstream into that wrapper.
 */
package app.db;

import coroutines.Resumable;
import database.ObserverSpec;
import flow.Collector;
import flow.MappingCollector;
import flow.Source;
import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import shared.ScopeRef;

public final class WrappedFlowCollector implements Source {
    public final Source upstream;
    public final ObserverSpec mapper;
    public final ScopeRef scope;

    public WrappedFlowCollector(Source upstream, ObserverSpec mapper, ScopeRef scope) {
        this.upstream = upstream;
        this.mapper = mapper;
        this.scope = scope;
    }

    @Override
    public final Object collect(Collector collector, Resumable continuation) {
        Object outcome;
        MappingCollector wrapper = new MappingCollector(collector, mapper, scope);
        Object result = upstream.collect(wrapper, continuation);
        // The suspension marker is passed back so the caller suspends too; any other upstream
        // result is replaced by Unit, since collection has then returned.
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            outcome = result;
        } else {
            outcome = Unit.INSTANCE;
        }
        return outcome;
    }
}
