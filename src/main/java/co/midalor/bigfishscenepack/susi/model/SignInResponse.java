package co.midalor.bigfishscenepack.susi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of /sallig/signin: on success the account's token, email and name; on failure a message
 * for the field that was refused (email_login or pass).
 */
public class SignInResponse {

    public boolean success;

    public String usertoken;

    public String useremail;

    public String username;

    public FieldMessage email_login;

    public FieldMessage pass;

    public static class FieldMessage {

        public String msg;
    }

    /**
     * The refusal messages of the fields, one a line.
     */
    public String getValidationText() {

        List<String> messages = new ArrayList<String>();
        if (email_login != null && email_login.msg != null && !email_login.msg.isEmpty()) {
            messages.add(email_login.msg);
        }
        if (pass != null && pass.msg != null && !pass.msg.isEmpty()) {
            messages.add(pass.msg);
        }
        StringBuilder text = new StringBuilder();
        for (String message : messages) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(message);
        }
        return text.toString();
    }
}
