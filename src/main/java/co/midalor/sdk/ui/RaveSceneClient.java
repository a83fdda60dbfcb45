/*
 * Keeps local skin resources in step with a scene server named in settings, using a small state
 * machine over a Volley request queue. The constructor splits the configured host into host and
 * port, and start() builds the queue and enters the connect state. The connect state fetches
 * /version and, on success, starts polling. The polling state requests /all-resources and compares
 * each listed file's MD5 with a cached or computed hash. Changed paths go to the download state,
 * which fetches them one at a time, writes them under the resources directory and then returns to
 * polling; stop() clears the running flag read by the poll thread and by retries.
 */
package co.midalor.sdk.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.Constants;
import co.midalor.util.logger.RaveLog;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RaveSceneClient {
	/**
	 * Receives either a parsed JSON object with a null error, or a null object with the error
	 * built from Volley's failure.
	 */
	public static interface RaveServerJSONResponseHandler {
		public void onResponse(JSONObject response, RaveException error);
	}
	
	/**
	 * Receives the raw body bytes, or null when the request failed.
	 */
	public static interface BinaryResponseHandler {
		public void onResponse(byte[] response);
	}

	private static final String TAG = "RaveSceneClient";
	/**
	 * Milliseconds used for the poll thread's sleep, for the join timeout when replacing that
	 * thread, and for the retry delay after a failed poll.
	 */
	private static final int POLL_DELAY = 250;
	private static final String[] METHOD_LOOKUP = {"GET","POST","PUT","DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CLIENT_VERSION = "1.0";
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes of Volley disk cache under the app cache directory.
     */
    private static final int NETWORK_DISK_CACHE_SIZE = 5*1024*1024;
    /**
     * Used when SceneServerHost has no ":port" suffix.
     */
    private static final int DEFAULT_SERVER_PORT = 5000;

	
	
	private final ConnectState connectState;
	private final PollingState pollState;
	private final DownloadState downloadState;
	/**
	 * The state last passed to setState; the poll thread locks whichever object this holds while
	 * calling its idle().
	 */
	private State currentState;
	/**
	 * Maps server-relative paths to the MD5 last seen for them, so a local file is hashed from
	 * disk at most once while its entry exists.
	 */
	private HashMap<String, String> fileHashes;
	private Context context;//Used for ultimate storage path
	private boolean enabled = false;
    private String host;
    private int port;

	/**
	 * Set only while startResourcePolling replaces an existing poll thread, to make the old loop
	 * exit.
	 */
	private volatile boolean killPollThread;
	
    private Thread pollingThread;
	private volatile boolean running = false;
    
	
	/**
	 * start() runs when setState switches to the state; idle() is called over and over from the
	 * poll thread.
	 */
	interface State {
		void start();
		void idle();
	}

	/**
	 * Initial state until connect() is called.
	 */
	class IdleState implements State {
		@Override
		public void start() {}//No-op

		@Override
		public void idle() {}//No-op
	}

	public RaveSceneClient(Context context){
		this.context = context;
		this.host = RaveSettings.get(RaveSettings.General.SceneServerHost);
        // If a port is defined as part of the host, we use that port instead of the default.
        if (this.host == null) {
            this.host = null;
        } else {
            // For example "devbox:8080" gives host "devbox" and port 8080, while "devbox" alone
            // gives port 5000; a non-numeric port makes parseInt throw out of the constructor.
            String[] hostElements = this.host.split(":");
            this.host = hostElements[0];
            if (hostElements.length > 1) {
                // We found a host and a port
                this.port = Integer.parseInt(hostElements[1]);
            } else {
                // We found a host but no port; so use the default port.
                this.port = DEFAULT_SERVER_PORT;
            }
        }
		// Without a host, start() never creates the queue or connects.
		this.enabled = this.host != null; // SceneClient is enabled if the host is defined
        this.fileHashes = new HashMap<String, String>();
        currentState = new IdleState();
		// The states are built only after host and port are set, because ConnectState and
		// PollingState build their requests, and so their full URLs, in field initializers.
		connectState = new ConnectState();
		pollState = new PollingState();
		downloadState = new DownloadState();
	}

	/**
	 * Switches state and calls its start() at once, which for the connect, polling and download
	 * states queues that state's request.
	 */
	public void setState(State state) {
		currentState = state;
		if (currentState != null) {
			currentState.start();
		}
	}
	
	public void start() {
		synchronized (this) {
			running = true;
		}
		// queueRequest needs the queue built by createClient, so requests can be sent only after
		// start() with a host set.
		if (enabled) {
	        if (queue == null) {
	            createClient();
	        }
			connect();
		}
	}
	
	/**
	 * Only clears running; the queue keeps working and requests already queued still deliver their
	 * callbacks.
	 */
	public void stop() {
		synchronized (this) {
			running = false;
		}
	}
	
    private void createClient(){
        // Create a disk cache to store our web response headers and data at a given location
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), NETWORK_DISK_CACHE_SIZE);

        // Create a basic network connection to be used to make calls to the server
        BasicNetwork network = new BasicNetwork(new HurlStack());

        // Create the RequestQueue needed to process the JSON requests and initialize it
        queue = new RequestQueue(cache, network, 1);
        // The queue has a single network thread, so requests are sent one at a time in order;
        // start() launches its dispatcher threads.
        queue.start();
    }

	public void connect(){
		setState(connectState);
	}
	
	/**
	 * Called from the connect state's success callback. An existing poll thread is told to exit
	 * and given up to POLL_DELAY ms to finish; then the polling state is entered, which queues the
	 * first /all-resources request.
	 */
	public synchronized void startResourcePolling() {
		if (pollingThread != null) {
			killPollThread = true;
			try {
				pollingThread.join(POLL_DELAY);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			killPollThread = false;
			pollingThread = null;
		}
		
		setState(pollState);
		
		pollingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				// Only PollingState.idle() sleeps (POLL_DELAY ms); the other states' idle() return
				// at once.
				while (running && !killPollThread) {
					// Locks the current state object, so idle() calls on one state object run one
					// at a time.
					synchronized (currentState) {
						currentState.idle();
					}
				}
			}
		});
		pollingThread.start();
	}
	
	/**
	 * 1 KB read buffer shared by every getMd5OfFile call.
	 */
	private static byte[] buffer = new byte[1024];
	
	/**
	 * Streams the file through MD5 in 1 KB chunks and returns uppercase hex, 32 digits on success;
	 * on any error the stack trace is printed and the partly built string is returned, so the
	 * result is never null.
	 */
	public static String getMd5OfFile(String filename) {
		String returnVal = "";
		try {
			InputStream input = new FileInputStream(filename);
			MessageDigest md5alg = MessageDigest.getInstance("MD5");
	
	        int numRead = 0;
	        while (numRead != -1) {
	            numRead = input.read(buffer);
	            if (numRead > 0) {
	            	md5alg.update(buffer, 0, numRead);
	            }
	        }
			input.close();
	       
			byte[] md5Bytes = md5alg.digest();
			for (int i = 0; i < md5Bytes.length; i++) {
				// Adding 0x100 forces three hex digits before the first is dropped, so byte 0x0A
				// becomes "10a" then "0a", keeping the leading zero.
				returnVal += Integer.toString( ( md5Bytes[i] & 0xff ) + 0x100, 16).substring(1);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
       
		return returnVal.toUpperCase(Locale.getDefault());
	}
    
	/**
	 * Fetches changedFiles in list order, one request at a time: each response handles the head of
	 * the list, removes it and queues the next, until the list is empty and polling resumes.
	 */
	class DownloadState implements State, BinaryResponseHandler {
		/**
		 * Set by PollingState just before switching here; must be non-empty when start() runs,
		 * since get(0) is read unguarded.
		 */
		public ArrayList<String> changedFiles;
		
		@Override
		public void start() {
			this.downloadResource();
		}
		
		public void downloadResource() {
			try {
				final String path = this.changedFiles.get(0);
				// The path is URL-encoded as UTF-8, so "img/a b.png" is sent as "img%2Fa+b.png".
				Request<byte[]> request = createBinaryGETRequest("/resource-content?filepath="+URLEncoder.encode(path, "UTF-8"), this);
				queueRequest(request);
			} catch (UnsupportedEncodingException e) {
				RaveLog.e(TAG, "Error", e);
			}
		}

		@Override
		public void onResponse(byte[] responseBytes) {
			final String path = this.changedFiles.get(0);
			// A path whose canonical form leaves the resources directory, such as one with "../"
			// segments, is logged and not written, but is still removed from the list below.
			if (!isWithinResourcesDirectory(path)) {
				RaveLog.e(TAG, "Resource path outside resources directory: "+path);
			} else if (responseBytes != null) {
				String filename = getCompleteFilename(path);
				File dirFile = new File(filename).getParentFile();
				// Creates missing parent directories so nested paths such as "ui/icons/x.png" can
				// be written.
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				
				try {
					FileOutputStream fos = new FileOutputStream(filename);
					fos.write(responseBytes);
					fos.close();
				} catch (Exception e) {
					RaveLog.e(TAG, "Error", e);
				}
			} else {
				RaveLog.e(TAG, "No content for "+path);
			}
			// Removed whether or not the write succeeded; the server hash is already in
			// fileHashes, so the file is not fetched again in later polls unless its server hash
			// changes.
			this.changedFiles.remove(0);

			// Once every file is handled, cached resources are reset and scene views are cycled on
			// the UI thread, and polling resumes with a new /all-resources request.
			if (this.changedFiles.isEmpty()) {
				MidaLor.getManager().getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RaveAssetsContext.getInstance().resetCachedResources();
						MidaLor.getManager().getSceneViewManager().onResourcesChanged();
					}
				});
				setState(pollState);
			} else {
				downloadResource();
			}
		}

		@Override
		public void idle() {}//No-op
	}
	
	/**
	 * Joins the skin directory, "/resources" and the server path, adding a separator only if the
	 * path lacks one: "a.png" and "/a.png" both map to <skin>/resources/a.png.
	 */
	private String getCompleteFilename(String path) {
		String extraSlash = "";
		if (!path.startsWith(File.separator)) {
			extraSlash = File.separator;
		}
		String filename = Constants.getSkinDefaultDirectoryPath(context)+"/resources"+extraSlash+path;
		return filename;
	}
	
	/**
	 * Compares canonical paths, which resolve "..", against the base plus a separator, so a
	 * sibling such as "resources2" or the base directory itself is not inside; any IOException
	 * counts as outside.
	 */
	private boolean isWithinResourcesDirectory(String path) {
		try {
			String base = new File(Constants.getSkinDefaultDirectoryPath(context)+"/resources").getCanonicalPath();
			String target = new File(getCompleteFilename(path)).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Plain HTTP; the path must begin with "/", as every caller's does.
	 */
	private String buildFullURL(String path) {
		// Build the URL that needs to be used to make the call
		return "http://" + this.host + ":" + this.port + path;
	}
	
	/**
	 * The /all-resources request is built once and queued again for every poll.
	 */
	class PollingState implements State, RaveServerJSONResponseHandler {
		Request request = createJSONGETRequest("/all-resources", null, this);
		
		@Override
		public void start() {
			queueRequest(request);
		}

		@Override
		public void idle() {
			// Only paces the poll thread's loop while this is the current state; new requests come
			// from onResponse calling start().
			if (running && !killPollThread) {
				try {
					Thread.sleep(POLL_DELAY);
				} catch (InterruptedException e) {
					RaveLog.e(TAG, "Error", e);
				}
			}
		}

		@Override
		public void onResponse(JSONObject response, RaveException error) {
			if (response != null) {
				// A response without a "resources" array is only logged and no further poll is
				// queued.
				JSONArray jsonFiles = response.optJSONArray("resources");
				if (jsonFiles != null) {
					
					ArrayList<String> changedFiles = new ArrayList<String>(jsonFiles.length());
					for (int index = 0; index < jsonFiles.length(); index++) {
						JSONObject fileData = jsonFiles.optJSONObject(index);
						// optString yields "" when "file_path" is missing.
						String filename = fileData.optString("file_path");
						if (!isWithinResourcesDirectory(filename)) {
							RaveLog.w(TAG, "Skipping resource outside resources directory: "+filename);
							continue;
						}
						long modTime = fileData.optLong("last_modified");
						long fileSize = fileData.optLong("file_size");
						String md5Hash = fileData.optString("md5_hash");
						
						// A missing cache entry is filled from the local file's MD5 if the file
						// exists; a file absent locally leaves existingMD5Hash null, which never
						// equals the server hash, so it is downloaded.
						String existingMD5Hash = fileHashes.get(filename);
						if ((existingMD5Hash == null)) {
							String completeFilename = getCompleteFilename(filename);
							File file = new File(completeFilename);
							if (file.exists()) {
								existingMD5Hash = getMd5OfFile(completeFilename);
								if (existingMD5Hash != null) {
									fileHashes.put(filename, existingMD5Hash);
								}
							}
						}
						// Compared ignoring case because getMd5OfFile returns uppercase hex. The
						// server hash is cached before the download, so the next poll treats the
						// file as current.
						if (!md5Hash.equalsIgnoreCase(existingMD5Hash)) {
							fileHashes.put(filename, md5Hash);
							changedFiles.add(filename);
						}
					}
					
					if (changedFiles.size() > 0) {
						downloadState.changedFiles = changedFiles;
						setState(downloadState);
					} else {
						// With no changes the same request is queued again at once, so polls
						// follow each other as fast as the round trip allows.
						start();
					}
				} else {
					RaveLog.w(TAG, "No resources");
				}
			} else if (running) {
				// The poll failed: queue it again after a short pause.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (running && currentState == pollState) {
							start();
						}
					}
				}, POLL_DELAY);
			}
		}
	}
	
	/**
	 * A failed /version request is not retried here, so the client stays in this state until
	 * connect() is called again.
	 */
	class ConnectState implements State, RaveServerJSONResponseHandler {
		Request connectRequest = createJSONGETRequest("/version", null, this);
		
		@Override
		public void start() {
			queueRequest(connectRequest);
		}

		@Override
		public void onResponse(JSONObject response, RaveException error) {
			if (response != null) {
				// The server version is read but not compared
				response.optString("scene-server-version");
				
				startResourcePolling();
			}
			
		}

		@Override
		public void idle() {}//No-op
	}
	
    /**
     * Created by createClient on the first start() with a host set.
     */
    private RequestQueue queue;
    /**
     * Calls getBody() first and discards any exception it throws, then adds the request to the
     * queue.
     */
    public synchronized <T> void queueRequest(Request<T> request) {
        try {
            request.getBody();
        } catch (Exception JSONException) {
            //If the body is being set to null, it is expected that getBody will throw this exception. Making this empty
        }//This prevents a getBody request from causing a stack trace
        queue.add(request);
    }


	public JsonObjectRequest createJSONGETRequest(String url,JSONObject data, final RaveServerJSONResponseHandler responseHandler){
		return createJSONRequest(Request.Method.GET,url, data, responseHandler);
	}
	
	//NOTE: Does not handle non-object JSON responses in response handler
    public JsonObjectRequest createJSONRequest(int method, String url, JSONObject data,
                                               final RaveServerJSONResponseHandler responseHandler){
    	
    	// Success passes the object with a null error; connection errors and timeouts become
    	// RaveNoNetworkException, any other failure a RaveException wrapping the VolleyError.
    	JsonObjectRequest req = new JsonObjectRequest(method, buildFullURL(url), data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        responseHandler.onResponse(response, null);
                    }
               }, new Response.ErrorListener() {
                   @Override
                   public void onErrorResponse(VolleyError error) {
                       RaveLog.e(TAG, "Error sending request: "+error);
                       if (responseHandler != null) {
                           if (error instanceof NoConnectionError || error instanceof TimeoutError) {
                               responseHandler.onResponse(null, new RaveNoNetworkException("RSNoInternetConnectionErrorStr"));
                           } else {
                               responseHandler.onResponse(null, new RaveException(error));
                           }
                       }
                   }
               }){
            // Sent on every request: JSON content type, the device locale such as "en_US", a fixed
            // User-Agent and the client protocol version "1.0".
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
            	Map<String, String> headers = new HashMap<>();
            	headers.put("Content-type", CONTENT_TYPE_JSON);
		        headers.put("Accept-Language", Locale.getDefault().toString());
		        headers.put("User-Agent", "MidaLor SDK Client/3.9.7");
                headers.put("scene-client-version", CLIENT_VERSION);
                return headers;
            }
            
        };
        return req;
    }
    
    /**
     * Returns the raw body bytes without parsing; errors are logged and reported to the handler as
     * null.
     */
    public Request<byte[]> createBinaryGETRequest(String url, final BinaryResponseHandler responseHandler){
    	Request<byte[]> req = new Request<byte[]>(Request.Method.GET, buildFullURL(url), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	RaveLog.e(TAG, "Error", error);
            	responseHandler.onResponse(null);
            }
        }){
			@Override
			protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
	            // TODO - what to do about cacheEntry
	            return Response.success(response.data, null);
	        }

	        @Override
	        protected void deliverResponse(byte[] response) {
	            responseHandler.onResponse(response);
	        }
	        @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
            	Map<String, String> headers = new HashMap<>();
            	headers.put("Content-type", CONTENT_TYPE_JSON);
		        headers.put("Accept-Language", Locale.getDefault().toString());
		        headers.put("User-Agent", "MidaLor SDK Client/3.9.7");
                headers.put("scene-client-version", CLIENT_VERSION);
                return headers;
            }
            
        };
        return req;
    }
}
