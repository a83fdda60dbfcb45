/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  one ticket field (id, value) of a help request.
 */
package zendesk.support;

public class CustomField {
    private final Long id;
    private final Object value;

    public CustomField(Long id, Object value) {
        this.id = id;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }
}
