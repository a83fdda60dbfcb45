package co.midalor.sdk.internal.net.action.v2.me.pojo;

import static org.junit.Assert.assertEquals;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FacebookEntityTest {

	@Test
	public void aReceivedEntityKeepsItsFieldsThroughExternalizing() throws Exception {
		FacebookEntity received = new ObjectMapper().readValue(
				"{\"fb_userid\":\"fb1\",\"connected\":true,\"ga_version\":\"3.0\"}", FacebookEntity.class);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(received);
		out.close();
		FacebookEntity read = (FacebookEntity) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals("fb1", read.getFbUserId());
		assertEquals("3.0", read.getGAVersion());
	}
}
