package co.midalor.sdk.internal.net.action.v2.pojo;

import co.midalor.sdk.internal.dao.GiftType;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

import java.util.List;

/**
 * The server's reply to the action of the same name.
 */
public class GetGiftContentResponseEntity extends BaseResponseEntity<GiftType> {
	private static final long serialVersionUID = 1L;
}
