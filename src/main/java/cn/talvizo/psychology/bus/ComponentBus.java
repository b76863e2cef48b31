/*
 * An Otto bus that queues every post on one worker thread of its own, so events are delivered one
 * at a time in posting order.
 */
package cn.talvizo.psychology.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ComponentBus extends Bus {
    private final Executor executor = Executors.newSingleThreadExecutor();

    public ComponentBus() {
        super(ThreadEnforcer.ANY);
    }

    @Override public void post(final Object event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ComponentBus.super.post(event);
            }
        });
    }
}
