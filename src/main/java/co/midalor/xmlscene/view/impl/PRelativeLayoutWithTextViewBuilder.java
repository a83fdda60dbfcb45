/*
 * Creates a custom layout that already holds one TextView child, tagged with a scene id that a
 * subclass supplies, and exposes it through ITextViewContainer. The layout finds that child lazily
 * by searching its own subtree for the id, caches it, and makes it visible when found. Subclasses
 * choose the id and the text view's starting settings.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.ITextViewContainer;

public abstract class PRelativeLayoutWithTextViewBuilder extends PRelativeLayoutBuilder {
	
	private static class OnGetTextStrategy {
		private final String textViewTag;
		public OnGetTextStrategy(String textViewTag) {
			super();
			this.textViewTag = textViewTag;
		}
		
		/**
		 * Returns the first view in depth-first order tagged with textViewTag if it is a TextView;
		 * if that view is some other type, or no view has the tag, it returns null.
		 */
		TextView getTextView(View view) {
			
			TextView textView = null;
			
			View tvView = XMLSceneUtils.findXMLViewById(view, textViewTag);
			if(tvView instanceof TextView) {
				textView = (TextView) tvView;
				tvView.setVisibility(View.VISIBLE);
			}
			return textView;
		}
	}
	
	private static class MyRelativeLayout extends PCustomLayout implements ITextViewContainer {

		private final OnGetTextStrategy onGetTextStrategy;
		private TextView textView;
		
		public MyRelativeLayout(Context context, OnGetTextStrategy onGetTextStrategy) {
			super(context);
			this.onGetTextStrategy = onGetTextStrategy;
		}

		@Override
		public TextView getTextView() {
			// A null lookup result is not cached, so later calls search again.
			if (null != textView) { 
				return textView;
			} else {
				textView = onGetTextStrategy.getTextView(this);
				return textView;
			}
		}
		
	}
	
	@Override
	protected PCustomLayout createNewView(Context context) {
		
		OnGetTextStrategy onGetTextStrategy = new OnGetTextStrategy(getTextViewId());
		
		PCustomLayout result = new MyRelativeLayout(context, onGetTextStrategy);
		
		// create the text view child
		TextView textView = new TextView(context);
		XMLSceneUtils.setIdToView(textView, getTextViewId());
		
		PCustomLayout.LayoutParams params = new PCustomLayout.LayoutParams(PCustomLayout.LayoutParams.WRAP_CONTENT, PCustomLayout.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(params);
		setupDefaultTextViewSettings(textView);
		
		// The global text view mode is read once for each created view, so changing it later does
		// not affect views already built.
		if (XMLSceneUtils.textViewMode == XMLSceneUtils.TextViewMode.NOPADDING) {
			textView.setIncludeFontPadding(false);
		}
		
		result.addView(textView);
		
		return result;
	}
	
	protected abstract String getTextViewId();
	
	protected abstract void setupDefaultTextViewSettings(TextView textView);
}
