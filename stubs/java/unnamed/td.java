// Stand-in for Google Play services' precondition checks.
package unnamed;

public final class td {
    /** Checks that a reference is not null. */
    public static <T> T a(T reference, Object message) {
        if (reference == null)
            throw new NullPointerException(String.valueOf(message));
        return reference;
    }

    /** Checks a state. */
    public static void a(boolean state, Object message) {
        if (!state)
            throw new IllegalStateException(String.valueOf(message));
    }

    /** Checks an argument. */
    public static void b(boolean argument, Object message) {
        if (!argument)
            throw new IllegalArgumentException(String.valueOf(message));
    }
}
