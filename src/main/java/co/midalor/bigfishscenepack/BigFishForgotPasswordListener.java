package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

/**
 * Told how the forgot-password scene ended, with the email it was left holding.
 */
public interface BigFishForgotPasswordListener {

    public void onSceneComplete(RaveCallbackResult result, RaveException error, String email);
}
