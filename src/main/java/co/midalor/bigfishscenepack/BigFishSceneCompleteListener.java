package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

/**
 * Told how a scene of the pack ended, with what the user gave at sign-up (or null).
 */
public interface BigFishSceneCompleteListener {

    public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException error);
}
