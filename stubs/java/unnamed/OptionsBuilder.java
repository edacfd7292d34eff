// Stand-in for the pull-to-refresh library's options builder: options.overlayEnabled.
package unnamed;

public final class OptionsBuilder {
    public final Options options = new Options();

    public static final class Options {
        public boolean overlayEnabled = true;
    }
}
