package runtime;

/**
 * A mutable float that lambdas and listeners share.
 */
public final class FloatHolder {

    /**
     * Starts at 0f; reads and writes are plain field accesses.
     */
    public float value;
}
