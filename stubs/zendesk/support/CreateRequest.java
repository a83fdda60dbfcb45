/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  a help request to create.
 */
package zendesk.support;

import java.util.ArrayList;
import java.util.List;

public class CreateRequest {
    private String subject;
    private String description;
    private Long ticketFormId;
    private List<CustomField> customFields = new ArrayList<>();
    private List<String> attachments = new ArrayList<>();

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setTicketFormId(Long ticketFormId) {
        this.ticketFormId = ticketFormId;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    public List<String> getAttachments() {
        return attachments;
    }
}
