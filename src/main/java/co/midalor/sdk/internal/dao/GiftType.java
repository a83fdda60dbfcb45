package co.midalor.sdk.internal.dao;

import java.util.Date;
import java.util.List;

/**
 * Entity of the SDK's local database (read from the server's replies, not stored).
 */
public class GiftType {

    private Long id;
    private Date createAt;
    private Boolean canGift;
    private Boolean canRequest;

    public GiftType() {
    }

    public GiftType(Long id) {
        this.id = id;
    }

    public GiftType(Long id, Date createAt, Boolean canGift, Boolean canRequest) {
        this.id = id;
        this.createAt = createAt;
        this.canGift = canGift;
        this.canRequest = canRequest;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public Boolean getCanGift() {
        return canGift;
    }

    public void setCanGift(Boolean canGift) {
        this.canGift = canGift;
    }

    public Boolean getCanRequest() {
        return canRequest;
    }

    public void setCanRequest(Boolean canRequest) {
        this.canRequest = canRequest;
    }

}
