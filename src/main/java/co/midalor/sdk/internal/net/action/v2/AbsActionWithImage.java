package co.midalor.sdk.internal.net.action.v2;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An action that uploads an image file (multipart) with its entity.
 */
public abstract class AbsActionWithImage<E> extends AbsNetworkAction<E> {

	private String imageUrl;

	public AbsActionWithImage() {
	}

	public AbsActionWithImage(String path, ActionMethod method, Class<?> returnClass, String imageUrl) {
		super(path, method, returnClass, co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity.class, ContentType.IMAGE);
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		imageUrl = (String) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(imageUrl);
	}
}
