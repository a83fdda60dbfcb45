/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  the help center screen (articles). The articles live on the help desk,
 * which this machine does not have: the screen says so.
 */
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class HelpCenterActivity extends Activity {
    public static final String EXTRA_CATEGORIES_COLLAPSED = "categories_collapsed";
    public static final String EXTRA_CONTACT_US_VISIBLE = "contact_us_visible";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean categoriesCollapsed;
        private boolean contactUsButtonVisible = true;

        public Builder withCategoriesCollapsed(boolean collapsed) {
            categoriesCollapsed = collapsed;
            return this;
        }

        public Builder withContactUsButtonVisible(boolean visible) {
            contactUsButtonVisible = visible;
            return this;
        }

        public void show(Context context) {
            context.startActivity(new Intent(context, HelpCenterActivity.class)
                    .putExtra(EXTRA_CATEGORIES_COLLAPSED, categoriesCollapsed)
                    .putExtra(EXTRA_CONTACT_US_VISIBLE, contactUsButtonVisible));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Help Center: no articles available offline.");
        setContentView(text);
    }
}
