package info.telsavo.LearnWords;

public final class BuildConfig {
    public final static boolean DEBUG =
            Boolean.parseBoolean("true");
}
