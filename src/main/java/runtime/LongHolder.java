package runtime;

/**
 * A mutable long that lambdas and listeners share.
 */
public final class LongHolder {

    /**
     * StartRunnable keeps the segment start time here, in milliseconds.
     */
    public long value;
}
