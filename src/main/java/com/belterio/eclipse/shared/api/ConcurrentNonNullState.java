package com.belterio.eclipse.shared.api;

/**
 * A concurrent state type whose value cannot be null.
 * This class extends {@link ConcurrentState} and only allows to support non nullable values.
 *
 * @param <T> The type of the value in state.
 * @see ConcurrentState
 */
public class ConcurrentNonNullState<T> extends ConcurrentState<T> {

    /**
     * Optional.of rejects null, and set does the same, so the value is never empty.
     */
    public ConcurrentNonNullState(final T initialValue) {
        super(initialValue);
    }

    /**
     * Never throws, because the only constructor requires a value.
     */
    public T getValue() {
        return super.get().get();
    }
}
