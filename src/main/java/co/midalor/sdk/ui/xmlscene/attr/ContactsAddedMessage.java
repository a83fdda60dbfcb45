package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.xmlscene.attr.impl.AbsPAttribute;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;

/**
 * contactsAddedMessage="key": the message a find-friends widget has once the friends are added.
 */
public class ContactsAddedMessage extends AbsPAttribute {

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder parentBuilder) {
		if (builder instanceof RaveConnectFriendsWidget) {
			((RaveConnectFriendsWidget) builder).setContactsAddedMessage(getValue());
		}
	}
}
