package runtime;

/**
 * A mutable int that lambdas and listeners share.
 */
public final class IntHolder {

    /**
     * Starts at 0; reads and writes are plain field accesses.
     */
    public int value;
}
