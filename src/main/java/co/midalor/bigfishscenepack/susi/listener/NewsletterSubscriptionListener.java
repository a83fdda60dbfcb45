package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.NewsletterSubscriptionResponse;

public interface NewsletterSubscriptionListener extends ResponseListener<NewsletterSubscriptionResponse> {
}
