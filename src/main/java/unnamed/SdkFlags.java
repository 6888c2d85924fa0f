/*
 * Fixed switches and numbers, each a method returning a literal or, in getSdkMIDlet, a static
 * field of the imported SDKMIDlet class. Because isLoggingEnabled returns false, every logging
 * branch in SDKString is skipped.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class SdkFlags {
    public static final boolean isLoggingEnabled() {
        // Constant false; no setting is read at run time.
        return false;
    }

    public static final int getZero() {
        return 0;
    }

    public static final boolean isCheatEnabled() {
        return false;
    }

    public static final boolean isPrimaryFeatureEnabled() {
        return true;
    }

    public static final boolean isSecondaryFeatureEnabled() {
        return false;
    }

    public static final boolean isTertiaryFeatureEnabled() {
        return true;
    }

    public static final int getTwelve() {
        return 12;
    }

    public static final byte getByteSix() {
        return 6;
    }

    public static final byte getByteEight() {
        return 8;
    }

    public static final boolean isExtraFeatureEnabled() {
        return false;
    }

    public static final com.ea.sdk.SDKMIDlet getSdkMIDlet() {
        return SDKMIDlet.a;
    }
}
