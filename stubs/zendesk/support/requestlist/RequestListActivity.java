/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  the player's help requests, as the desk keeps them.
 */
package zendesk.support.requestlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import zendesk.support.ProviderStore;
import zendesk.support.Request;
import zendesk.support.Support;

public class RequestListActivity extends Activity {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public void show(Context context) {
            context.startActivity(new Intent(context, RequestListActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder list = new StringBuilder("My requests\n");
        ProviderStore provider = Support.INSTANCE.provider();
        if (provider != null) {
            for (Request request : provider.requestProvider().getRequests()) {
                list.append('#').append(request.getId()).append(' ').append(request.getSubject()).append('\n');
            }
        }
        TextView text = new TextView(this);
        text.setText(list);
        setContentView(text);
    }
}
