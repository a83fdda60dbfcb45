package co.midalor.sdk.internal.net.action.v2.pojo;

import java.io.Serializable;

/**
 * A reply of the server: {"data": …}.
 */
public class BaseResponseEntity<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private T data;

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [data=" + data + "]";
	}
}
