/*
 * Static null checks that throw NullPointerException with a message naming the failing parameter
 * or expression, plus a null-safe equality test and an error for an unset lateinit property.
 */
package runtime;

/**
 * Null checks used by the app's task classes.
 */
public final class NullChecks {

    private NullChecks() {
    }

    public static void checkParameter(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    public static void checkExpression(String expression, Object value) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal; otherwise equality follows first.equals.
        return first == null ? second == null : first.equals(second);
    }

    public static void throwUninitialized(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
