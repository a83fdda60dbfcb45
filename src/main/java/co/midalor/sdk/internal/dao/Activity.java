package co.midalor.sdk.internal.dao;

import java.util.Date;
import java.util.List;

/**
 * Entity of the SDK's local database (read from the server's replies, not stored).
 */
public class Activity {

    private Long id;
    private Long userId;

    public Activity() {
    }

    public Activity(Long id) {
        this.id = id;
    }

    public Activity(Long id, Long userId) {
        this.id = id;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

}
