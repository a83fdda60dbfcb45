/*
 * Turns an HTTP response into result entries in a Bundle for a request described by an IAction.
 * setupInitData must run first: it stores the action and its request entity, and parseResponse
 * later uses that action to pick the JSON return and error classes. Each subclass builds its HTTP
 * request in getRequestMethod and registers its JSON mix-ins into the shared ObjectMapper.
 * parseResponse writes RESULT_PARAM and RESULT_STATUS_PARAM on every path except one: a parsed
 * object that is not a BaseResponseEntity.
 */
package co.midalor.sdk.internal.net.servers;

import android.os.Bundle;

import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import java.io.Serializable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class AbsServer {
  private static final String TAG = AbsServer.class.getSimpleName();

  protected IAction<?> pAction;
  protected Object pRequestEntity;
  protected ObjectMapper pObjMapper;

  {
    // Instance initializers run before any subclass field initializer or constructor body, so
    // initJsonMixInRegistry sees a ready pObjMapper but none of the subclass's own fields.
    pObjMapper = new ObjectMapper();
    initJsonMixInRegistry();
  }

  protected void setupInitData(Bundle params) {
    // The action is expected under ACTION_PARAM. If it is missing, pAction is null and the
    // getRequestEntity call two lines below throws.
    pAction = (IAction<?>) params.getSerializable("ACTION_PARAM");
    RaveLog.d(TAG, "pAction:" + pAction);
    pRequestEntity = pAction.getRequestEntity();
    RaveLog.d(TAG, "pRequestEntity:" + pRequestEntity);
  }

  public abstract HttpRequestBase getRequestMethod(Bundle params);

  /**
   * Implement this method to register the JSON mix-in rules for this particular call
   */
  protected abstract void initJsonMixInRegistry();

  public Bundle parseResponse(Bundle params, HttpResponse response) {
    try {
      Object obj = null;
      byte[] body = null;

      // Only status 200 is parsed. Any other code, such as 404, skips the body and stores an
      // ErrorEntity holding that code and the reason phrase.
      if (response.getStatusLine().getStatusCode() == 200) {
        body = EntityUtils.toByteArray(response.getEntity());
        obj = pObjMapper.readValue(body, pAction.getReturnClass());
      } else {
        RaveLog.w(TAG, "Non-OK status - " + response.getStatusLine().getStatusCode());
        prepareDefaultErrorEntity(params, response);
        return params;
      }

      // A null result or one of another type returns params with no result keys added.
      if (!(obj instanceof BaseResponseEntity)) {
        return params;
      }

      // A response with data is the success case. It stores the parsed object together with the
      // HTTP status, which is 200 here.
      if (((BaseResponseEntity) obj).getData() != null) {

        GGTextUtils.print(TAG, "response object", obj.toString());

        params.putSerializable("RESULT_PARAM", (Serializable) obj);
        params.putInt("RESULT_STATUS_PARAM",
            response.getStatusLine().getStatusCode());
        RaveLog.d(TAG, "ok");
        return params;
      }

      // No data in the response: try to read it as an error entity instead
      try {
        // This parses the buffered entity content a second time; if it cannot be read as an error
        // entity, the catch below applies and the default error entity is used.
        obj = pObjMapper.readValue(body, pAction.getErrorClass());

        if(obj != null) {
          GGTextUtils.print(TAG, "error response object", obj.toString());
        }
        // The error object is stored even when it is null, so callers may find a null RESULT_PARAM
        // next to status 200.
        params.putInt("RESULT_STATUS_PARAM",
            response.getStatusLine().getStatusCode());
        params.putSerializable("RESULT_PARAM", (Serializable) obj);
        return params;
      } catch (Exception e) {
        RaveLog.e(TAG, null, e);
      }

    } catch (Exception e) {
      RaveLog.e(TAG, "failure parsing HTTP response", e);
    }

    // Reached when parsing throws. A null response fails at getStatusLine above and ends up here
    // with code 420.
    prepareDefaultErrorEntity(params, response);
    return params;
  }

  private void prepareDefaultErrorEntity(Bundle params, HttpResponse response) {
    ErrorEntity defErr = new ErrorEntity();
    if (response != null) {
      defErr.getError().setCode(response.getStatusLine().getStatusCode());
      defErr.getError().setMessage(response.getStatusLine().getReasonPhrase());
    } else {
      defErr.getError().setCode(420);
      defErr.getError().setMessage("Unexpected error");
    }
    params.putInt("RESULT_STATUS_PARAM", defErr.getError().getCode());
    params.putSerializable("RESULT_PARAM", defErr);
  }

}
