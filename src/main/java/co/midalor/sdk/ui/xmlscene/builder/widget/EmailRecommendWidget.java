package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * &lt;email-recommend-widget&gt;: the tap "recommend" inside it writes an email with the widget's
 * subject and HTML body (both localized) in the user's mail app.
 */
public class EmailRecommendWidget extends AbsPWidgetBuilder {

	private String subject;
	private String htmlBody;

	public EmailRecommendWidget() {
		addOnTapListener("recommend", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = view.getContext();
				RaveAssetsContext assets = RaveAssetsContext.getInstance();
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				if (subject != null) {
					intent.putExtra(Intent.EXTRA_SUBJECT, assets.getString(context, subject).toString());
				}
				if (htmlBody != null) {
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(assets.getString(context, htmlBody).toString()));
				}
				context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}
}
