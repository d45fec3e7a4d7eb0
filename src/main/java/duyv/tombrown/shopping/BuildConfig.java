package duyv.tombrown.shopping;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
