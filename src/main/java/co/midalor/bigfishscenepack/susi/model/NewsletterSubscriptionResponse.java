package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer of /api/rave/newsletter/status.
 */
public class NewsletterSubscriptionResponse {

    public boolean success;
}
