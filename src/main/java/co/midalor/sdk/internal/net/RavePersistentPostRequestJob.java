/*
 * Job-queue job that sends one JSON POST through the server gateway and blocks the job thread
 * until the response arrives. The job needs network and is persisted, and it keeps the body and
 * session ID as strings taken at creation time. A later run, possibly after a process restart,
 * therefore resends the same payload under the session that was active when it was queued.
 * shouldReRunOnThrowable decides between retrying and cancelling, and onCancel logs the url and
 * body.
 */
package co.midalor.sdk.internal.net;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.util.logger.RaveLog;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RavePersistentPostRequestJob extends Job {
  public static final String TAG = "RavePersistentPostRequestJob";
  /**
   * Returned by getRetryLimit, and also quoted in the log message when the queue cancels for
   * reaching the limit.
   */
  private static final int RETRY_LIMIT = 5;
  /**
   * Time in seconds
   */
  private static final int REQUEST_TIMEOUT = 30;
  private static final int PRIORITY = 1;
  private final String body;
  private final String url;
  private final String sid;

  public RavePersistentPostRequestJob(String requestUrl, JSONObject json) {
    // requireNetwork keeps the job waiting until the device is online, and persist stores it so it
    // survives process death.
    super(new Params(PRIORITY).requireNetwork().persist());
    this.url = requestUrl;
    this.body = json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString();
    // Taken at construction rather than in onRun, so every retry sends the session ID that was
    // current when the job was queued.
    sid = ((RaveCoreAuthentication) MidaLor.authenticationManager).getSessionID();
  }

  @Override
  public void onAdded() {

  }

  @Override
  public void onRun() throws Throwable {
    final RequestFuture<JSONObject> future = RequestFuture.newFuture();
    // The stored body string is parsed back into a JSONObject on each run, and the handler routes
    // the gateway result into the future.
    RaveServerGateway.RaveJsonObjectRequest jsonObjectRequest = MidaLor.getManager().getServerGateway().createJSONPOSTRequest(url, new JSONObject(body), new RaveServerGateway.RaveServerJSONResponseHandler() {
      @Override
      public void onResponse(JSONObject response, RaveException exception) {
        // Wrapping the exception in a VolleyError keeps it in the cause chain that
        // shouldReRunOnThrowable walks.
        if (exception != null) {
          future.onErrorResponse(new VolleyError(exception));
        } else {
          future.onResponse(response);
        }
      }
    });

    jsonObjectRequest.setSid(sid);
    // The gateway's persistent retry policy applies inside a single run; the job queue's reruns
    // are separate from it.
    jsonObjectRequest.setRetryPolicy(RaveServerGateway.getPersistentRetryPolicy());
    MidaLor.getManager().getServerGateway().queueRequest(jsonObjectRequest);

    // this will block until a response is received
    future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
  }

  @Override
  protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
      int maxRunCount) {
    // Only no-network failures retry, with backoff doubling from 1000 ms per run; any other error
    // cancels at once. future.get wraps the VolleyError that wraps the handler's exception.
    for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
      if (cause instanceof RaveNoNetworkException) {
        return RetryConstraint.createExponentialBackoff(runCount, 1000L);
      }
    }
    return RetryConstraint.CANCEL;
  }

  @Override
  protected void onCancel(int cancelReason, Throwable throwable) {
    // reason 2: the job reached its retry limit
    if (cancelReason == 2) {
      String reachedRetryLimitMessage = String.format(
          "Persistent request canceled. Job exceeded %d retry attempts. url = [%s]," +
              " body = [%s]",
          RETRY_LIMIT, url, body);
      RaveLog.w(TAG, reachedRetryLimitMessage, throwable);
    } else {
      String message =
          "Persistent request canceled. reason = [" + cancelReason + "], url = [" + url + "], " +
              "body = [" + body + "]";
      RaveLog.w(TAG, message, throwable);
    }
  }

  @Override
  protected int getRetryLimit() {
    return RETRY_LIMIT;
  }
}
