package me.seltalor;

/**
 * Constant build metadata for the application module.
 */
public final class BuildConfig {

    /**
     * Application package identifier.
     */
    public static final String APPLICATION_ID = "me.seltalor";

    /**
     * Android build type.
     */
    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    /**
     * User-visible application version.
     */
    public static final String VERSION_NAME = "1.1.0";

    /**
     * Package version code.
     */
    public static final int VERSION_CODE = 4;

    /**
     * Runtime resource version.
     */
    public static final String RUNTIME_VERSION = "1.1.0-multilingual-6";

    /**
     * Expected SHA-256 digest of the runtime resource.
     */
    public static final String RUNTIME_SHA256 =
            "e83771c2da88b871a28fd2b969e8059b2c524057da19fb3ce8ae6b4d0a9b8494";
}
