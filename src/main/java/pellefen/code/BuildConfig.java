package pellefen.code;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
