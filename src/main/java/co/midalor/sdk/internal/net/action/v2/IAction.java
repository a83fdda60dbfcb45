package co.midalor.sdk.internal.net.action.v2;

import android.text.TextUtils;

import co.midalor.sdk.internal.net.action.IsRequired;
import co.midalor.util.logger.RaveLog;

import java.io.Externalizable;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Interface that defines action contract. Interface consists of callback param names and operations with return data class and
 * recognize content type, path and method for execute request to server.
 * Extends {@link Externalizable} so that actions can be serialized.
 */
public interface IAction<Entity> extends Externalizable {

    /** Key of name for the Operation callback object. */
    public static final String OPERATION_PARAM = "NETWORK_OPERATION_PARAM";

    public static final String TIMEOUT = "TIMEOUT";
    public static final String RESULT_PARAM = "RESULT_PARAM";
    /**
     * Has the same key value as RESULT_STATUS_PARAM, so both names address one entry in any map
     * keyed by these strings.
     */
    public static final String HTTP_STATUS_PARAM = "RESULT_STATUS_PARAM";
    public static final String RESULT_STATUS_PARAM = "RESULT_STATUS_PARAM";
    public static final String API_PATH_PARAM = "API_PATH_PARAM";
    public static final String SERVER_TYPE = "SERVER_TYPE";

    public static final String ERROR_PARAM = "ERROR_PARAM";

    public static final String REQUEST_CONTROLLER_PARAM = "REQUEST_CONTROLLER_PARAM";

    public static final String SID_PARAM = "SID_PARAM";

    public static final String SECRET_KEY_PARAM = "SECRET_KEY_PARAM";

    public static final String RECEIVER_PARAM = "RECEIVER_PARAM";

    public static final String ACTION_PARAM = "ACTION_PARAM";

    /**
     * Result codes are 1 and -1, so 0 is neither success nor failure.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAIL = -1;

    /**
     * Prepare Server Action interface.
     * @param queryMap - query parameters to add.
     */
    void prepareAction(final Map<String, String> queryMap);

    /**
     * Return server path.
     * @return server URL.
     */
    String getPath();

    /**
     * Return HTTP type method.
     * @return typed HTTP method .
     */
    AbsNetworkAction.ActionMethod getMethod();

    /**
     * Return content type of action.
     * @return typed content type.
     */
    AbsNetworkAction.ContentType getContentType();

    /**
     * Return class of the success result data.
     * @return typed {@link Class} instance.
     */
    Class<?> getReturnClass();

    /**
     * This method generates the URL-encoded query parameters string.
     * @return {@link String} instance with generate query data.
     */
    String getQueryParams();

    /**
     * This method initializes the request entity builder.
     * @param entityBuilder builder for create request entity.
     */
    void initEntity(final RequestEntityBuilder<Entity> entityBuilder);

    /**
     * Return request entity.
     * @return typed request entity instance, or null if no builder is set.
     */
    public Entity getRequestEntity();

    /**
     * Return class of the error result data.
     * @return typed {@link Class} instance.
     */
    Class<?> getErrorClass();

    /**
     * Set callback hashcode. using for future processing result in operation callback.
     * @param hash
     */
    void setCallbackHash(final int hash);

    /**
     * Get callback hash cod. using for future processing result in operation callback.
     * @return callback hash cod.
     */
    int getCallbackHash();

    /**
     * Status of an action result.
     */
    public enum ActionStatus {
        SUCCESS, FAIL;
    }

    public static abstract class RequestEntityBuilder<T extends Object> implements Serializable {

        /** For correct serialize */
        private static final long serialVersionUID = 2646846424851490317L;

        /** Application logger TAG. */
        private static final String TAG = "RequestEntityBuilder";

        /** Request entity. */
        protected T pEntity;

        /**
         * Calls the abstract initRequestEntityBuilder from the constructor, before subclass field
         * initializers have run; implementations must not rely on their own instance fields.
         */
        public RequestEntityBuilder() {
            pEntity = initRequestEntityBuilder();
        }

        public T getEntity() {
            return pEntity;
        }

        public void setEntity(T entity) {
            pEntity = entity;
        }

        @Override
        public String toString() {
            // Throws NullPointerException when the entity is null, which also affects the debug
            // log in initEntity.
            return pEntity.toString();
        }

        public abstract T initRequestEntityBuilder();

        /**
         * Checks the entity's public fields marked with {@link IsRequired}.
         * @return false if any required field holds an invalid value.
         */
        public boolean isHasAllRequiredData() {
            boolean result = true;
            try {
                Field[] fields = pEntity.getClass().getFields();
                for (int index = 0; index < fields.length; index++) {
                    Field field = fields[index];
                    IsRequired requiredAnnotation = field.getAnnotation(IsRequired.class);
                    // A present annotation with value false skips the field entirely.
                    if (requiredAnnotation != null && requiredAnnotation.value()) {
                        IsRequired.Type field_type = requiredAnnotation.type();
                        boolean is_value_valid = true;
                        switch (field_type) {
                        case STRING:
                            String value = (String) field.get(pEntity);
                            // Null and zero-length strings both count as missing.
                            if (TextUtils.isEmpty(value)) {
                                is_value_valid = false;
                            }
                            break;
                        case DATE_MONTH:
                            int value_month = field.getInt(pEntity);
                            // Months are valid only in the range 1 to 12 inclusive, e.g. 0 or 13
                            // fail.
                            if (!(1 <= value_month && value_month <= 12)) {
                                is_value_valid = false;
                            }
                            break;

                        case DATE_YEAR:
                            int value_year = field.getInt(pEntity);
                            // Any positive year passes; zero and negatives fail.
                            if (value_year <= 0) {
                                is_value_valid = false;
                            }
                            break;
                        }
                        // Keeps checking after a failure instead of returning early, so the result
                        // is false if any single required field fails.
                        result = result && is_value_valid;
                    }
                }
            } catch (Exception e) {
                RaveLog.e(TAG, null, e);
                result = false;
            }
            return result;
        }
    }
}
