package com.telvator.bfglib.zendesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.config.ConfigFileLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import zendesk.support.Request;
import zendesk.support.Support;
import zendesk.support.requestlist.RequestListActivity;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class ZendeskContactUsActivityTest
{
    private static void type(Activity activity, int field, String text)
    {
        ((EditText) activity.findViewById(field).findViewById(R.id.field_entry)).setText(text);
    }

    private static String send(Activity activity)
    {
        activity.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
        if (alert != null)
        {
            alert.dismiss();
        }
        return message;
    }

    private static NumberPicker findPicker(View view)
    {
        if (view instanceof NumberPicker)
        {
            return (NumberPicker) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                NumberPicker found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theHelpCenterContactFormChecksItsFieldsAndCreatesTheRequest() throws Exception
    {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        bfgManager.initializeWithActivity(game, null);
        bfgManager.resume(game);
        new Config().initialize(new ConfigFileLoader());
        ZendeskManager.initialize(game.getApplicationContext());
        // The game's BigFishSDK.setZendeskData: its own ticket fields
        bfgGameReporting.sharedInstance().setCustomData(java.util.Collections.singletonMap(360004711L, "table 7, vip"));

        // The game's BigFishSDK.showHelpCenter
        bfgManager.sharedInstance().showSupport();
        Intent landingIntent = shadowOf(game).getNextStartedActivity();
        ZendeskLandingActivity landing = Robolectric.buildActivity(ZendeskLandingActivity.class, landingIntent).setup().get();
        landing.findViewById(R.id.contactButton).performClick();
        Intent contactIntent = shadowOf(landing).getNextStartedActivity();
        ZendeskContactUsActivity form = Robolectric.buildActivity(ZendeskContactUsActivity.class, contactIntent).setup().get();

        assertEquals(form.getString(R.string.empty_field_error_dialogue), send(form));
        type(form, R.id.name_field, "Ann Player");
        type(form, R.id.email_field, "ann@");
        type(form, R.id.subject_field, "Coins missing");
        type(form, R.id.description_field, "My coins did not arrive.");
        assertEquals(form.getString(R.string.invalid_email_warning), send(form));
        type(form, R.id.email_field, "Ann@Example.com");
        assertEquals(form.getString(R.string.coppa_failure_dialogue), send(form));

        form.findViewById(R.id.birth_year_field).findViewById(R.id.field_entry).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        findPicker(picker.getWindow().getDecorView()).setValue(1990);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A screenshot of the order to attach.
        File screenshot = new File(form.getCacheDir(), "order.png");
        Files.write(screenshot.toPath(), new byte[]{1, 2, 3});
        form.findViewById(R.id.attachments_button).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(screenshot)));
        ShadowLooper.idleMainLooper();
        ViewGroup attachments = form.findViewById(R.id.attachments_container);
        assertEquals("order.png", ((TextView) attachments.getChildAt(0).findViewById(R.id.filename)).getText().toString());

        // A guest's ticket (no sign-in plugin: that field empty) carries the game's fields and the diagnostics.
        assertEquals(null, send(form));
        Request request = Support.INSTANCE.provider().requestProvider().getRequests().get(0);
        java.util.Map<Long, Object> fields = new java.util.HashMap<>();
        for (zendesk.support.CustomField field : request.getCreateRequest().getCustomFields())
        {
            fields.put(field.getId(), field.getValue());
        }
        assertEquals("table 7, vip", fields.get(360004711L));
        assertEquals("android " + android.os.Build.VERSION.RELEASE, fields.get(114094160994L));
        assertEquals("Coins missing", request.getSubject());
        assertEquals(1, request.getCreateRequest().getAttachments().size());
        assertEquals("ann@example.com", ((zendesk.core.AnonymousIdentity) request.getRequester()).getEmail());
        assertTrue(form.isFinishing());
        assertEquals(RequestListActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }
}
