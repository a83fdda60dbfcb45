/*
 * Stand-in infrastructure for the SDK's service stand-ins in this package (not project code): lets a
 * handler that builds org.json answers (whose methods throw checked JSONException) register on
 * stubserver.StubHttpsServer.
 */
package bfgservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class Routes {
    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    static HttpHandler of(Handler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        };
    }
}
