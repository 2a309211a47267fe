package catfish.android.lib.CFIniFile;

public final class R {
    private R() {}
}
