package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer of /api/rave/signup: success, or the error's message and code ("3": the account exists).
 */
public class SignUpResponse {

    public boolean success;

    public Errors errors;

    public static class Errors {

        public String message;

        public String code;
    }
}
