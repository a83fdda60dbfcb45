package co.midalor.sdk.internal.dao;

import java.util.Date;
import java.util.List;

/**
 * Entity of the SDK's local database (read from the server's replies, not stored).
 */
public class Device {

    private Long id;
    private String salt;
    private String verifier;

    public Device() {
    }

    public Device(Long id) {
        this.id = id;
    }

    public Device(Long id, String salt, String verifier) {
        this.id = id;
        this.salt = salt;
        this.verifier = verifier;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getVerifier() {
        return verifier;
    }

    public void setVerifier(String verifier) {
        this.verifier = verifier;
    }

}
