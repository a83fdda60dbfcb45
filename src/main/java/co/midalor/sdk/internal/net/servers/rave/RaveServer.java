/*
 * Builds Apache HttpClient requests for the server whose scheme, host and port come from the
 * RaveServerURL setting. The constructor works out a device User-Agent, the default locale and the
 * app ID once, and every request reuses them. getRequestMethod calls setupInitData, builds the URL
 * through getUrl and getPath, and for IMAGE actions reads the image file into memory. It then
 * passes everything to initHttpMethod, which picks the HTTP verb, has initEntity serialize the
 * body as JSON or multipart, and adds the session, timestamp and app headers.
 */
package co.midalor.sdk.internal.net.servers.rave;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.net.action.v2.AbsActionWithImage;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.servers.AbsServer;
import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class RaveServer extends AbsServer {
	
	private static final String TAG = "RaveServer";
	 
    /**
     * Has seven placeholders, with ints for the two screen sizes; a density of 2.0 and a 1080x1920
     * screen give "Density/2.0;...;ScreenWidth/1080;ScreenHeight/1920".
     */
    private static final String USER_AGENT_PATTERN = "MidaLor/%s;Android/%s;Density/%s;Device/%s;Manufacturer/%s;ScreenWidth/%d;ScreenHeight/%d";
	
    private static final int DEF_KEY_LEN = 128;
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    private static final int DEF_TIMEOUT = 30000;
    private static final String SIG_PATTERN = "%s\n%d\n%s\n%s";
    public static final String TAG_SIG = "SIG";
    
    private String mUserAgent;
    
    private Locale mLocale;
    
	private final String mHost;
    private final String mVersion;
    private final String mScheme;
    private final int mPort;
    
    private String raveAppId;
    
    public RaveServer(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        
        int rotation = display.getRotation();
        
        // we have to swap sizes in case it's rotates 90 or 270 degrees
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            // For example, a display reporting 1920x1080 at ROTATION_90 is recorded as width 1080
            // and height 1920, so the agent string does not depend on the current orientation.
            width = metrics.heightPixels;
            height = metrics.widthPixels;
        }
        
        // The space replacement runs over the whole formatted string, so a model such as "Pixel 5"
        // is sent as "Pixel_5" and the header value holds no spaces.
        mUserAgent = String.format(USER_AGENT_PATTERN, "3.9.7", Build.VERSION.RELEASE, metrics.density, Build.MODEL, Build.MANUFACTURER, width, height).replace(' ', '_');
        RaveLog.d(TAG, "User Agent:" + mUserAgent);
        
        String raveServerUrl = RaveSettings.get("RaveServerURL");
        URL url;
		try {
			url = new URL(raveServerUrl);	
		} catch (MalformedURLException e) {
			throw new RuntimeException("RaveServerURL [" + raveServerUrl + "] malformed");
		}
		mHost = url.getHost();
		// Always becomes the first path segment of every request URL.
		mVersion = "v5";
		mScheme = url.getProtocol();
		// URL.getPort returns -1 when the setting names no explicit port, and URIUtils.createURI
		// then leaves the port out of the built URI.
		mPort = url.getPort();
        
        mLocale = Locale.getDefault();
        
        raveAppId = RaveSettings.get("RaveApplicationID");
    }

	/**
	 * Method is responsible of initialization of MixIn classes.
	 * 
	 */
	@Override
	protected void initJsonMixInRegistry() {
		RaveJsonMixInRegistry.instance().configure(pObjMapper);
	}
	
	/**
	 * Joins the segments with '/' and skips null or empty ones, so ("v5", "users", "me") gives
	 * "v5/users/me" and ("v5", null, "me") gives "v5/me"; createURI adds the leading slash.
	 */
	private String getPath(String version, String path, String extendedPath) {
		StringBuilder result = new StringBuilder();
        result.append(version);
        if (!TextUtils.isEmpty(path)) {
        	result.append('/');
            result.append(path);
        }
        if (!TextUtils.isEmpty(extendedPath)) {
        	result.append('/');
            result.append(extendedPath);
        }     
        return result.toString();
	}
	
	protected String getUrl(String path, IAction<?> action) throws URISyntaxException {
		// The action's query string is passed as is and no fragment is set.
		return URIUtils.createURI(mScheme, mHost, mPort, 
				getPath(mVersion, path, action.getPath()), action.getQueryParams(), null).toString();
	}
	
	/**
	 * The entity array for IMAGE is [request object or null, image path, image bytes]; the other
	 * content types read only index 0. Returns the JSON text it serialized, which stays empty for
	 * an IMAGE request whose object is null.
	 */
	private String initEntity(HttpEntityEnclosingRequestBase hBase, AbsNetworkAction.ContentType contentType, Object ... entity) throws Exception {
		String data = new String();
		String picaddr;
		switch (contentType) {
		case IMAGE:
			RaveLog.d(TAG, "initEntity entity:" + Arrays.toString(entity));
		
			String imgFile = (String) entity[1];
			String fileType = null;
			int i = imgFile.lastIndexOf('.');
			
			// An extension is used only when exactly three characters follow the last dot:
			// "dir/photo.jpg" gives "jpg", while "photo.jpeg" or a name with no dot falls back to
			// "png".
			if (i != -1 && 
					(i + 4) == imgFile.length()) {
				fileType = imgFile.substring(i + 1);
			} else {
				fileType = "png";
			}
			RaveLog.d(TAG, "imageUrl:" + imgFile + " fileType:" + fileType);
			MultipartEntity multipartEntity = new MultipartEntity();
			
			multipartEntity.addPart("picture", new ByteArrayBody((byte[])entity[2], "image/" + fileType, imgFile));
			
			if (entity[0] != null) {
		
				// The object is serialized and reparsed so that each top-level JSON field becomes
				// its own form part, and fields whose string value is empty are left out.
				data = pObjMapper.writeValueAsString(entity[0]);
				JSONObject jsonObj = new JSONObject(data);
				Iterator<String> jsonKeys = jsonObj.keys();
	
				while (jsonKeys.hasNext()) {
					String key = jsonKeys.next();
					String value = jsonObj.getString(key);
	
					RaveLog.d(TAG, "string entity key:" + key + " value:" + value);
					if(!TextUtils.isEmpty(value)) {
						multipartEntity.addPart(key, new StringBody(value));
					}
				}
				
				URI uri = new URI(imgFile);
				picaddr = uri.getRawAuthority();
				
				RaveLog.d(TAG, "string picture value:" + picaddr);
				if (!TextUtils.isEmpty(picaddr)) {
					multipartEntity.addPart("picture", new StringBody(picaddr));
				}							
			}
			hBase.setEntity(multipartEntity);
			// The multipart content type carries the boundary, which is why initHttpMethod does
			// not overwrite Content-type for IMAGE.
			hBase.setHeader(multipartEntity.getContentType());
			break;
		case JSON:
			data = pObjMapper.writeValueAsString(entity[0]);
			hBase.setEntity(new StringEntity(data, "UTF-8"));
			break;
		default:
			data = pObjMapper.writeValueAsString(entity[0]);
			hBase.setEntity(new StringEntity(data, "UTF-8"));
		}
		GGTextUtils.print(TAG, "REQUEST BODY:", data);
		return data;
	}
    
    /**
     * Create http method with specified data
     * @param url request url
     * @param method action method
     * @param contentType action content type
     * @param sid session id
     * @param entity http entity
     * @return {@link HttpRequestBase}
     */
    @SuppressWarnings("deprecation")
	private HttpRequestBase initHttpMethod(String url, AbsNetworkAction.ActionMethod method, AbsNetworkAction.ContentType contentType, String sid, Object ... entity) throws Exception {
    	// GET requests get no body even when an entity is passed; DELETE uses the body-carrying
    	// subclass below so that initEntity can attach one.
    	HttpRequestBase hBase;    	
    	switch (method) {
			case GET:
				hBase = new HttpGet(url);
				break;
			case POST:
				hBase = new HttpPost(url);
				initEntity((HttpPost) hBase, contentType, entity);
				break;
			case PUT:
				hBase = new HttpPut(url);
				initEntity((HttpPut) hBase, contentType, entity);
				break;
			case DELETE:
				hBase = new HttpDeleteWithBody(url);
				initEntity((HttpDeleteWithBody) hBase, contentType, entity);
				break;
			default:
				hBase = new HttpGet(url);
		}
		if (contentType != AbsNetworkAction.ContentType.IMAGE) {
			hBase.setHeader("Content-type", contentType.getContentType());
		}
		if (!TextUtils.isEmpty(sid)) {
			RaveLog.d(TAG, "SID=" + sid);
			// Session headers are sent only when a non-empty sid is given.
			hBase.setHeader("Sid", sid);
			hBase.setHeader("Use-Token", "True");
		}
		// Seconds since the epoch, computed through an integer divide and then cast to int.
		hBase.setHeader("Timestamp", Integer.toString((int) (Calendar.getInstance().getTimeInMillis() / 1000L)));
		hBase.setHeader("Rave-App-UUID", raveAppId);
		// addHeader appends rather than replaces, unlike the setHeader calls above.
		hBase.addHeader("Rave-FB-GA", "2.0");
    	return hBase;
    }

	@Override
	public HttpRequestBase getRequestMethod(Bundle data) {	
		// Must run before the code below, which reads pAction and pRequestEntity.
		setupInitData(data);
        HttpRequestBase hBase = null;
        try {
            String path = data.getString("API_PATH_PARAM");

            String apiUrl = getUrl(path, pAction);
            RaveLog.d(TAG, "Request url:" + apiUrl);

            if (pAction.getContentType() == AbsNetworkAction.ContentType.IMAGE) {
            	String imageUrl = ((AbsActionWithImage) pAction).getImageUrl();
            	RaveLog.d(TAG, "imageUrl:" + imageUrl);
            	File fimg = new File(imageUrl);
            	
            	if (fimg.exists()) {
            		RaveLog.d(TAG, "imageUrl:" + imageUrl + " exists");
            		// The long file size is cast to int, and the whole file is read into one
            		// buffer of that size.
            		int fsize = (int) fimg.length();
            		
            		byte[] fileByteArray = new byte[fsize];
            		
            		RaveLog.d(TAG, "fileByteArray:" + fsize);
            		FileInputStream in = null;
            		try {
            			in = new FileInputStream(fimg);
						in.read(fileByteArray);
					} catch (IOException e) {
						// A read failure is only logged, and the request is still built from
						// whatever the buffer holds.
						RaveLog.e(TAG, null, e);
					} finally {
						if (in != null) {
							// An IOException thrown by close reaches the outer catch, so the
							// method then returns null.
							in.close();
						}
					}   
            		RaveLog.d(TAG, "imageUrl:" + imageUrl + " bytes:" + fsize);
            		hBase = initHttpMethod(apiUrl, pAction.getMethod(), pAction.getContentType(), data.getString("SID_PARAM"), pRequestEntity, imageUrl, fileByteArray); 
            	} else {
            		RaveLog.e(TAG, "No image file found at " + imageUrl);
            		hBase = initHttpMethod(apiUrl, pAction.getMethod(), pAction.getContentType(), data.getString("SID_PARAM"), pRequestEntity);
            	}
            } else {
            	hBase = initHttpMethod(apiUrl, pAction.getMethod(), pAction.getContentType(), data.getString("SID_PARAM"), pRequestEntity);
            }
            
            // Locale.toString gives a form such as "en_US", taken from the default locale at
            // construction time.
            hBase.addHeader("Accept-Language", mLocale.toString());
            hBase.addHeader("User-Agent", mUserAgent);
                        
        } catch (Exception e) {
        	RaveLog.e(TAG, "Error performing HTTP request", e);
        }
        // Null when building the URL, reading the file or serializing the body threw, so callers
        // must check for it.
        return hBase;
    }
    
    // DELETE request that can carry a body
    private class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

        /**
         * Returning "DELETE" from getMethod sets the request verb, while the entity support comes
         * from HttpEntityEnclosingRequestBase.
         */
        public static final String METHOD_NAME = "DELETE";

        @Override
        public String getMethod() {
            return METHOD_NAME;
        }

        public HttpDeleteWithBody(final String uri) {
            super();
            // URI.create throws IllegalArgumentException for a string that is not a valid URI,
            // which the catch in getRequestMethod then handles.
            setURI(URI.create(uri));
        }

        public HttpDeleteWithBody(final URI uri) {
            super();
            setURI(uri);
        }

        public HttpDeleteWithBody() {
            super();
        }
    }
    
}
