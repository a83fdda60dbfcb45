/*
 * Holds a user id, a token, two timestamps, validity and connection flags and a version string as
 * a bean that Jackson maps to and from JSON through the annotated accessors, and that Java
 * serialization writes through its own Externalizable methods. The two paths are independent: JSON
 * uses the property names in the annotations, while the binary form depends only on the fixed
 * field order shared by writeExternal and readExternal.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Properties whose getter returns null are left out of the JSON; since getGAVersion never returns
 * null, ga_version is always written.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class FacebookEntity implements Externalizable {

	@SuppressWarnings("unused")
	private static final String TAG = FacebookEntity.class.getSimpleName();

	private Date mRefreshedAt;

	private Date mReceivedAt;

	private String mFbUserId;

	private boolean mInvalid;

	private String mToken;

	private String mGAVersion;

	private boolean mConnected;

	@JsonProperty("refreshed_at")
	public Date getRefreshedAt() {
		return mRefreshedAt;
	}

	@JsonProperty("refreshed_at")
	public void setRefreshedAt(Date refreshedAt) {
		this.mRefreshedAt = refreshedAt;
	}

	public Date getReceivedAt() {
		return mReceivedAt;
	}

	@JsonProperty("received_at")
	public void setReceivedAt(Date receivedAt) {
		this.mReceivedAt = receivedAt;
	}

	@JsonProperty("fb_userid")
	public String getFbUserId() {
		return mFbUserId;
	}

	@JsonProperty("fb_userid")
	public void setFbUserId(String fbUserId) {
		this.mFbUserId = fbUserId;
	}

	@JsonProperty("invalid")
	public boolean isInvalid() {
		return mInvalid;
	}

	@JsonProperty("invalid")
	public void setInvalid(boolean invalid) {
		this.mInvalid = invalid;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	@JsonProperty("ga_version")
	public String getGAVersion() {

		// An unset version reads as "2.0", so a bean never given one, or read back with a null,
		// still reports and serializes "2.0".
		if (mGAVersion == null) {

			return "2.0";

		}

		return mGAVersion;
	}

	@JsonProperty("ga_version")
	public void setGAVersion(String GAVersion) {
		this.mGAVersion = GAVersion;
	}

	@JsonProperty("connected")
	public boolean isConnected() {
		return mConnected;
	}

	@JsonProperty("connected")
	public void setConnected(boolean connected) {
		this.mConnected = connected;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads fields in exactly the order writeExternal writes them, mixing objects and
		// booleans; reordering or adding a field on one side only breaks reading of every stored
		// stream.
		mFbUserId = (String) in.readObject();
		mInvalid = in.readBoolean();
		mReceivedAt = (Date) in.readObject();
		mRefreshedAt = (Date) in.readObject();
		mToken = (String) in.readObject();
		mConnected = in.readBoolean();
		mGAVersion = (String) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(mFbUserId);
		out.writeBoolean(mInvalid);
		out.writeObject(mReceivedAt);
		out.writeObject(mRefreshedAt);
		out.writeObject(mToken);
		out.writeBoolean(mConnected);
		out.writeObject(mGAVersion);
	}
}
