package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer of /sallig/forgotpass: success, or the message of the refusal.
 */
public class ForgotPasswordResponse {

    public boolean success;

    public Message forgotPassword;

    public static class Message {

        public String msg;
    }
}
