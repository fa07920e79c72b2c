/*
 * Keeps the resume value, label and saved Collector of a suspended MappingCollector.emit call, and
 * resumes by calling emit again with itself.
 */
package app.db;

import continuations.ContinuationBase;
import coroutines.Resumable;
import flow.Collector;
import flow.MappingCollector;

public final class FlowCollectContinuation extends ContinuationBase {
    public final MappingCollector flow;
    public Object result;
    public int label;
    public Collector collector;

    public FlowCollectContinuation(MappingCollector flow, Resumable completion) {
        super(completion);
        this.flow = flow;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        // The emitted value argument is null on this re-entry.
        return flow.emit(null, this);
    }
}
