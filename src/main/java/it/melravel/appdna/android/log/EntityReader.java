/*
 * Reads the whole body of an HTTP entity into a String.
 */
package it.melravel.appdna.android.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;

public class EntityReader {

    public static String readEntity(HttpEntity httpEntity) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        httpEntity.writeTo(baos);
        // toString() decodes the bytes with the platform's default charset.
        return baos.toString();
    }
}
