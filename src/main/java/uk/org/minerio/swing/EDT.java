/*
 * Wraps a value without any thread checks of its own; the nested Task computes a result on the
 * Swing event thread and returns it to whichever thread asked.
 */
package uk.org.minerio.swing;

import java.lang.reflect.InvocationTargetException;
import javax.swing.SwingUtilities;

/** A value that belongs to the event thread. */
public final class EDT<T> {
    private final T value;

    private EDT(T value) {
        this.value = value;
    }

    public static <T> EDT<T> create(T value) {
        return new EDT<>(value);
    }

    public T get() {
        return value;
    }

    /** Work whose result is computed on the event thread. */
    public abstract static class Task<T> {
        private T result;

        protected abstract T runOnEdt();

        public T waitFor() {
            // On the event thread the work runs directly, because invokeAndWait called from that
            // thread throws an Error.
            if (SwingUtilities.isEventDispatchThread()) return runOnEdt();
            try {
                // invokeAndWait blocks until the lambda has stored result, so the read below sees
                // it; an interruption or an exception from runOnEdt comes out as a
                // RuntimeException.
                SwingUtilities.invokeAndWait(() -> result = runOnEdt());
            } catch (InterruptedException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            return result;
        }
    }
}
