package co.midalor.sdk.internal.net.action.v2;

import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.util.logger.RaveLog;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Abstraction class for network requests.
 */
public abstract class AbsNetworkAction<E extends Object> implements IAction<E> {

    /** Application logger tag. */
    private static final String TAG = "AbsNetworkAction";

    /** Empty string used as the default path and empty query string. */
    private static final String EMPTY_STR = "";

    /** Default content type. */
    private static final ContentType DEF_CONTENT_TYPE = ContentType.JSON;

    /** Default HTTP method. */
    private static final ActionMethod DEF_METHOD = ActionMethod.GET;

    /** Default type of success result. */
    private static final Class<?> DEF_RETURN_CLASS = BaseResponseEntity.class;

    /** Default type of error result. */
    private static final Class<?> DEF_ERROR_CLASS = ErrorEntity.class;

    /**
     * Relative path appended to the server address; defaults to the empty string.
     */
    private String mPath;

    private ActionMethod mMethod;

    private Class<?> mReturnClass;

    private Class<?> mErrorClass;

    private ContentType mContentType;

    protected Map<String, String> pQueryMap;

    protected RequestEntityBuilder<E> pRequestEntityBuilder;

    /**
     * Not part of hashCode but is part of equals and of the serialized form.
     */
    private int mCallbackHash;

    /**
     * Empty constructor.
     */
    public AbsNetworkAction() {
        this(EMPTY_STR);
    }

    /**
     * Constructor with path parameter.
     * @param path - relative server path.
     */
    public AbsNetworkAction(final String path) {
        this(path, DEF_METHOD);
    }

    /**
     * Constructor with server path and HTTP protocol method parameters.
     * @param path - relative to server path.
     * @param method - HTTP protocol method.
     * @see ActionMethod enumeration.
     */
    public AbsNetworkAction(final String path, final ActionMethod method) {
        this(path, method, DEF_RETURN_CLASS);
    }

    /**
     * Constructor with path, HTTP method and return type classes parameters.
     * @param path - relative to server path. 
     * @param method - HTTP protocol method.
     * @param returnClass - type of success result.
     * @see ActionMethod enumeration.
     */
    public AbsNetworkAction(final String path, final ActionMethod method, final Class<?> returnClass) {
        this(path, method, returnClass, DEF_ERROR_CLASS);
    }

    /**
     * Constructor with path, HTTP method, return type classes and error type class parameters.
     * @param path - relative to server path.
     * @param method - HTTP protocol method.
     * @param returnClass - type of success result.
     * @param errorClass - type of error result.
     * @see ActionMethod enumeration.
     */
    public AbsNetworkAction(final String path, final ActionMethod method, final Class<?> returnClass,
            final Class<?> errorClass) {
        this(path, method, returnClass, errorClass, DEF_CONTENT_TYPE);
    }

    /**
     * Constructor with path, HTTP method, return type classes, error type 
     * class and content type parameters.
     * @param path - relative to server path.
     * @param method - HTTP protocol method.
     * @param returnClass - type of success result.
     * @param errorClass - type of error result.
     * @param contentType - content type of request. 
     * @see ActionMethod enumeration.
     */
    public AbsNetworkAction(final String path, final ActionMethod method, final Class<?> returnClass,
            final Class<?> errorClass, final ContentType contentType) {
        // Every shorter constructor chains here, filling GET, BaseResponseEntity, ErrorEntity and
        // JSON as defaults for the omitted arguments.
        super();
        mPath = path;
        mReturnClass = returnClass;
        // Always starts with an empty mutable map so prepareAction and getQueryParams work before
        // any parameters are added.
        pQueryMap = new HashMap<String, String>();
        mContentType = contentType;
        mMethod = method;
        mErrorClass = errorClass;
    }

    @Override
    public void prepareAction(final Map<String, String> queryMap) {
        // Merges into the existing parameters; a key already present is overwritten, and a null
        // map throws NullPointerException.
        pQueryMap.putAll(queryMap);
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public ActionMethod getMethod() {
        return mMethod;
    }

    @Override
    public ContentType getContentType() {
        return mContentType;
    }

    @Override
    public Class<?> getReturnClass() {
        return mReturnClass;
    }

    /**
     * Prepare URL params for request.
     * @return - string with params. 
     */
    @Override
    public String getQueryParams() {
        String result = EMPTY_STR;
        // Returns the empty string rather than null when there are no parameters, so callers can
        // append it without a check.
        if (pQueryMap == null || pQueryMap.size() == 0) {
            return result;
        }
        // HashMap iteration order is unspecified, so parameter order in the result can differ
        // between runs with the same map.
        List<NameValuePair> params = new ArrayList<NameValuePair>(pQueryMap.size());

        Iterator<String> iterator = pQueryMap.keySet().iterator();
        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            params.add(new BasicNameValuePair(key, pQueryMap.get(key)));
        }

        // Values are encoded as UTF-8; pairs join as key=value
        // with '&', e.g. {a=1, b=x y} gives "a=1&b=x+y" in map iteration order.
        result = URLEncodedUtils.format(params, "UTF-8");
        return result;
    }

    @Override
    public void initEntity(final RequestEntityBuilder<E> entityBuilder) {
        RaveLog.d(TAG, "initEntity:" + entityBuilder);
        pRequestEntityBuilder = entityBuilder;
    }

    @Override
    public E getRequestEntity() {
        // Returns null when no builder was set through initEntity.
        return (pRequestEntityBuilder != null ? pRequestEntityBuilder.getEntity() : null);
    }

    @Override
    public Class<?> getErrorClass() {
        return mErrorClass;
    }

    @Override
    public void setCallbackHash(final int hash) {
        mCallbackHash = hash;
    }

    @Override
    public int getCallbackHash() {
        return mCallbackHash;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Logs before the fields are read, so the builder shown is whatever this instance held
        // before deserialization, usually null.
        RaveLog.d(TAG, "AbsNetworkAction readExternal:" + getRequestEntity());
        pQueryMap = (Map<String, String>) input.readObject();
        pRequestEntityBuilder = (RequestEntityBuilder<E>) input.readObject();
        mPath = (String) input.readObject();
        mMethod = (ActionMethod) input.readObject();
        mContentType = (ContentType) input.readObject();
        mReturnClass = (Class<?>) input.readObject();
        mErrorClass = (Class<?>) input.readObject();
        mCallbackHash = input.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        RaveLog.d(TAG, "AbsNetworkAction writeExternal:" + getRequestEntity());
        output.writeObject(pQueryMap);
        output.writeObject(pRequestEntityBuilder);
        output.writeObject(mPath);
        output.writeObject(mMethod);
        output.writeObject(mContentType);
        output.writeObject(mReturnClass);
        output.writeObject(mErrorClass);
        output.writeInt(mCallbackHash);

    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mContentType == null) ? 0 : mContentType.hashCode());
        result = prime * result + ((mErrorClass == null) ? 0 : mErrorClass.hashCode());
        result = prime * result + ((mMethod == null) ? 0 : mMethod.hashCode());
        result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
        result = prime * result + ((mReturnClass == null) ? 0 : mReturnClass.hashCode());
        result = prime * result + ((pQueryMap == null) ? 0 : pQueryMap.hashCode());
        result = prime * result + ((pRequestEntityBuilder == null) ? 0 : pRequestEntityBuilder.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Accepts any subclass, so two different action subclasses with the same fields compare
        // equal.
        if (!(obj instanceof AbsNetworkAction)) {
            return false;
        }
        AbsNetworkAction other = (AbsNetworkAction) obj;
        // Enum constants are singletons, so reference comparison is enough for content type and
        // method.
        if (mContentType != other.mContentType) {
            return false;
        }
        if (mErrorClass == null) {
            if (other.mErrorClass != null) {
                return false;
            }
        } else if (!mErrorClass.equals(other.mErrorClass)) {
            return false;
        }
        if (mMethod != other.mMethod) {
            return false;
        }
        if (mPath == null) {
            if (other.mPath != null) {
                return false;
            }
        } else if (!mPath.equals(other.mPath)) {
            return false;
        }
        if (mReturnClass == null) {
            if (other.mReturnClass != null) {
                return false;
            }
        } else if (!mReturnClass.equals(other.mReturnClass)) {
            return false;
        }
        if (pQueryMap == null) {
            if (other.pQueryMap != null) {
                return false;
            }
        } else if (!pQueryMap.equals(other.pQueryMap)) {
            return false;
        }
        if (pRequestEntityBuilder == null) {
            if (other.pRequestEntityBuilder != null) {
                return false;
            }
        } else if (!pRequestEntityBuilder.equals(other.pRequestEntityBuilder)) {
            return false;
        }
        // Two actions with identical request data but different callback hashes are not equal.
        if (other.mCallbackHash != mCallbackHash) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "AbsNetworkAction [mPath=" + mPath + ", mMethod=" + mMethod + ", mReturnClass=" + mReturnClass
                + ", mContentType=" + mContentType + ", mErrorClass=" + mErrorClass + ", pQueryMap=" + pQueryMap
                + ", pRequestEntityBuilder=" + pRequestEntityBuilder + "]";
    }

    /**
     * Returns the live map, so caller changes affect later query strings, equality and hash codes.
     */
    public Map<String, String> getQueryMap() {
        return pQueryMap;
    }

    /**
     * Content type of action.
     */
    public enum ContentType {
        /** Json content type. */
        JSON("application/json"),
        /** Image content type. */
        IMAGE("image/jpeg");

        /** Content type string. */
        String contentType;

        /**
         * Internal constructor.
         * @param type - content type string.
         */
        ContentType(final String type) {
            contentType = type;
        }

        /**
         * Return content type string.
         * @return - content type.
         */
        public String getContentType() {
            return contentType;
        }
    }

    /**
     * HTTP method enumeration.
     */
    public enum ActionMethod {
        /**
         * HTTP protocol methods.
         */
        GET, POST, DELETE, PUT;
    }
}
