// Stand-in for GeckoView (a host, not served by the registries): a result that runs its
// listeners, on the completing thread, once it completes (also those added before), and chains
// what they return into the result that then() hands back.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/**
 * Completion happens only once, so a second complete or completeExceptionally throws
 * IllegalStateException. When then() is called on a result that has already finished, its listener
 * runs at once on the calling thread. A missing or null-returning value listener completes the
 * next result with null. Without an exception listener, the exception passes on to the next result
 * unchanged.
 */
public class GeckoResult<T> {
    public interface OnValueListener<T, U> {
        GeckoResult<U> onValue(T value) throws Throwable;
    }

    public interface OnExceptionListener<V> {
        GeckoResult<V> onException(Throwable exception) throws Throwable;
    }

    private boolean complete;
    private T value;
    private Throwable exception;
    private final List<Runnable> pending = new ArrayList<>();

    public GeckoResult() {
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static <U> GeckoResult<U> fromException(Throwable exception) {
        GeckoResult<U> result = new GeckoResult<>();
        result.completeExceptionally(exception);
        return result;
    }

    public void complete(T value) {
        finish(value, null);
    }

    public void completeExceptionally(Throwable exception) {
        finish(null, exception);
    }

    private void finish(T value, Throwable exception) {
        List<Runnable> listeners;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("result is already complete");
            }
            complete = true;
            this.value = value;
            this.exception = exception;
            listeners = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    public <U> GeckoResult<U> then(OnValueListener<T, U> valueListener) {
        return then(valueListener, null);
    }

    public <U> GeckoResult<U> then(OnValueListener<T, U> valueListener, OnExceptionListener<U> exceptionListener) {
        GeckoResult<U> next = new GeckoResult<>();
        Runnable listener = () -> {
            try {
                GeckoResult<U> chained;
                if (exception == null) {
                    chained = valueListener == null ? null : valueListener.onValue(value);
                } else if (exceptionListener != null) {
                    chained = exceptionListener.onException(exception);
                } else {
                    next.completeExceptionally(exception);
                    return;
                }
                if (chained == null) {
                    next.complete(null);
                } else {
                    chained.then(v -> {
                        next.complete(v);
                        return null;
                    }, e -> {
                        next.completeExceptionally(e);
                        return null;
                    });
                }
            } catch (Throwable e) {
                next.completeExceptionally(e);
            }
        };
        boolean now;
        synchronized (this) {
            now = complete;
            if (!now) {
                pending.add(listener);
            }
        }
        if (now) {
            listener.run();
        }
        return next;
    }
}
