package co.midalor.bigfishscenepack;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;

/**
 * Checks the scenes of the pack share.
 */
public class BigFishScenePackUtils {

    /**
     * The region whose law (CASL) asks for an explicit newsletter opt-in.
     */
    private static final String NEWSLETTER_OPT_IN_REGION = "CA";

    private static BigFishScenePackUtils sInstance;

    public static synchronized BigFishScenePackUtils getInstance() {

        if (sInstance == null) {
            sInstance = new BigFishScenePackUtils();
        }
        return sInstance;
    }

    /**
     * True when the error, or one of its causes, is the social SDK's no-network error.
     */
    public boolean isNoNetworkRaveException(RaveException exception) {

        for (Throwable t = exception; t != null; t = t.getCause()) {
            if (t instanceof RaveNoNetworkException) {
                return true;
            }
        }
        return false;
    }

    /**
     * True in the region where the newsletter needs the user's explicit opt-in.
     */
    public static boolean requiresNewsletterOptIn() {

        return NEWSLETTER_OPT_IN_REGION.equalsIgnoreCase(MidaLor.getLocale().getRegion());
    }
}
