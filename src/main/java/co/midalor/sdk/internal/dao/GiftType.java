package co.midalor.sdk.internal.dao;

import java.util.Date;
import java.util.List;

/**
 * Entity of the SDK's local database (read from the server's replies, not stored).
 */
public class GiftType {

    private Long id;
    private String key;
    private String name;
    private Date createAt;
    private Boolean canGift;
    private Boolean canRequest;

    public GiftType() {
    }

    public GiftType(Long id) {
        this.id = id;
    }

    public GiftType(Long id, String key, String name, Date createAt, Boolean canGift, Boolean canRequest) {
        this.id = id;
        this.key = key;
        this.name = name;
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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
