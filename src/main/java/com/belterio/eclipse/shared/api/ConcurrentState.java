package com.belterio.eclipse.shared.api;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Safely implements the concurrent reader-writers pattern for state.
 * Can be used to implement many kinds of state, e.g. settings changes,
 * external data, etc, where many threads may access at the same time
 * and subscribe to changes.
 *
 * All operations are designed to be thread safe.
 *
 * @param <T> The value layered by this state that can be written or read from multiple threads.
 */
public class ConcurrentState<T> {
    private volatile Optional<T> value;
    private final ReadWriteLock rwLock;
    private final AtomicBoolean hasChanged;
    private final Set<Consumer<T>> listeners;

    public ConcurrentState() {
        this.value = Optional.empty();
        this.rwLock = new ReentrantReadWriteLock();
        this.hasChanged = new AtomicBoolean(false);
        this.listeners = ConcurrentHashMap.newKeySet();
    }

    protected ConcurrentState(final T initialValue) {
        this.value = Optional.of(initialValue);
        this.rwLock = new ReentrantReadWriteLock();
        this.hasChanged = new AtomicBoolean(false);
        this.listeners = ConcurrentHashMap.newKeySet();
    }

    /**
     * Get a copy of the value associated with this state.
     * Blocks other threads from writing to this state while reading.
     *
     * @return An optional of the value, or a value if present.
     */
    public Optional<T> get() {
        return withLock(this.rwLock.readLock(), () -> this.value);
    }

    /**
     * Set a copy of the value associated with this state.
     * Blocks other threads from reading or writing to this state.
     *
     * Notifies listeners on change.
     */
    public void set(final T newValue) {
        final Optional<T> newValueOpt = Optional.of(newValue);
        withLock(this.rwLock.writeLock(), () -> {
            // An equal value leaves the flag as it is, so listeners are not called for it, and a
            // change not yet notified is still delivered.
            if (!newValueOpt.equals(this.value)) {
                this.hasChanged.set(true);
            }
            this.value = newValueOpt;
        });
        // Notification runs after the write lock is released, under the read lock. Listeners must
        // not call set or setWith, because a read lock cannot be upgraded to the write lock.
        this.notifyListeners();
    }

    /**
     * The same as set, only the new value is calculated from the current value.
     * imagine a state value that counts change occurrences:
     * <ul>
     *     <li>state.set(state.get().orElse(0) + 1);</li>
     * </ul>
     * produces a race condition over mutex lock. Multiple threads may interleave this operation,
     * get the same current value and increment. Whether this is intentional or not, is up to the user.
     *
     * setWith(current -> current.orElse(0) + 1);
     * produces an atomic write to state, since it's within one single write lock.
     */
    public void setWith(final Function<Optional<T>, T> replacer) {
        withLock(this.rwLock.writeLock(), () -> {
            final Optional<T> newValueOpt = Optional.of(replacer.apply(this.value));
            if (!newValueOpt.equals(this.value)) {
                this.hasChanged.set(true);
            }
            this.value = newValueOpt;
        });

        this.notifyListeners();
    }

    /**
     * Issue a callback when a change occurs.
     * If the state's value is already set, the callback is issued once immediately.
     * The callback will not be issued again unless the state has changed.
     * Returns an unsubscribe method to unsubscribe the change listener (callback)
     */
    public Unsubscribe onChange(final Consumer<T> listener) {
        // The read lock keeps writers out between the immediate callback and registration. No
        // change can then be missed or delivered against a stale value.
        withLock(this.rwLock.readLock(), () -> {
            this.value.ifPresent(listener);
            // Listeners are held in a set, so registering the same listener twice still calls it
            // once per change.
            this.listeners.add(listener);
        });
        return () -> this.listeners.remove(listener);
    }

    private void notifyListeners() {
        withLock(this.rwLock.readLock(), () -> {
            // getAndSet delivers a change once, even if several threads notify at the same time.
            if (this.hasChanged.getAndSet(false)) {
                this.value.ifPresent(v -> this.listeners.forEach(l -> l.accept(v)));
            }
        });
    }

    private static <O> O withLock(final Lock lock, final Supplier<O> op) {
        lock.lock();
        try {
            return op.get();
        } finally {
            lock.unlock();
        }
    }

    private static void withLock(final Lock lock, final Procedure operation) {
        lock.lock();
        try {
            operation.invoke();
        } finally {
            lock.unlock();
        }
    }

    public interface Unsubscribe {
        void unsubscribe();
    }

    interface Procedure {
        void invoke();
    }
}
