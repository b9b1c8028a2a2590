package runtime;

/**
 * A mutable boolean that lambdas and listeners share.
 */
public final class BooleanHolder {

    /**
     * Starts false until set; the holder adds no locking.
     */
    public boolean value;
}
