package com.telvator.bfglib.bfgGdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.SdkStartTest;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgnetworking.MockVolley;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.LaunchStateTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bfgservices.ConsentService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class bfgGdprManagerTest
{
    private final List<String> listenerCalls = new ArrayList<>();
    private final bfgPolicyListener listener = new bfgPolicyListener()
    {
        @Override
        public void willShowPolicies()
        {
            listenerCalls.add("willShow");
        }

        @Override
        public void onPoliciesCompleted()
        {
            listenerCalls.add("completed");
        }
    };
    private Activity game;

    private static void setStatic(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A first launch of a fresh install: the consent singletons start again. */
    @Before
    public void freshInstall() throws Exception
    {
        Field instance = bfgGdprManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        NSNotificationCenter.RemoveObserver(instance.get(null));
        instance.set(null, null);
        setStatic(bfgGdprManager.class, "sGateway", new Gateway("bfgGdprManager"));
        setStatic(bfgGdprPolicyHelper.class, "sHasGivenFirstLaunchConsent", false);
        setStatic(bfgGdprPolicyDialog.class, "sLastConsentedPolicyControl", null);
        Field state = LaunchStateTracker.class.getDeclaredField("currentLaunchState");
        state.setAccessible(true);
        state.set(LaunchStateTracker.INSTANCE, LaunchStateTracker.LaunchState.UNDETERMINED);
        ConsentService.start().reset();
        MockVolley.initialize();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        bfgManager.activityCreated(game);
        bfgManager.resume(game);
        bfgGdprManager.addPolicyListener(listener);
    }

    private List<String> gdprEvents()
    {
        List<String> events = new ArrayList<>();
        for (String e : SdkStartTest.reported("gdprPolicy"))
        {
            events.add(field(e, "policy_id").substring(34) + " " + field(e, "event"));
        }
        return events;
    }

    private static String field(String event, String key)
    {
        Matcher m = Pattern.compile("[{ ]" + key + "=([^,}]*)").matcher(event);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void policiesAreFetchedShownAndTheChoicesRecorded() throws Exception
    {
        int reported = gdprEvents().size();
        // A cold start as Main makes it: bfgManager starts its parts on its init thread, and the
        // game's activity resumes before that thread has registered the consent manager (held
        // here at its first observer registration).
        setStatic(bfgManager.class, "sInstance", null);
        bfgManager.pauseApp();
        Field observers = NSNotificationCenter.class.getDeclaredField("mObservers");
        observers.setAccessible(true);
        synchronized (observers.get(NSNotificationCenter.defaultCenter()))
        {
            bfgManager.initializeWithActivity(game, null);
            bfgManager.resume(game);
        }
        SdkStartTest.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent hostIntent = shadowOf(game).getNextStartedActivity();
        assertEquals(bfgGdprDialogHost.class.getName(), hostIntent.getComponent().getClassName());
        SdkStartTest.waitFor(() -> bfgSettingsHolds("gdpr_show_policies"));

        ActivityController<bfgGdprDialogHost> host = Robolectric.buildActivity(bfgGdprDialogHost.class, hostIntent).setup();
        View root = host.get().getWindow().getDecorView();
        assertEquals("Terms of Service", ((TextView) root.findViewById(R.id.gdpr_title)).getText().toString());

        root.findViewById(R.id.gdpr_accept_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Personalised Ads", ((TextView) root.findViewById(R.id.gdpr_title)).getText().toString());
        root.findViewById(R.id.gdpr_decline_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(host.get().isFinishing());
        assertFalse(bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));
        assertTrue(bfgGdprPolicyHelper.didDeclinePolicyControl("THIRDPARTYTARGETEDADVERTISING"));
        assertEquals(List.of("willShow", "completed"), listenerCalls);
        List<String> events = gdprEvents().subList(reported, gdprEvents().size());
        assertEquals(List.of("01 shown", "01 accepted", "02 shown", "02 declined"), events);

        // The game's own consent answer overrides the dialog's.
        bfgGameManagedPolicy.enableTargetedAdvertising(true);
        assertTrue(bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));
        bfgGdprManager.removePolicyListener(listener);

        // A policy published later is fetched at the next warm start and shown at the one after.
        int fetches = ConsentService.start().requests();
        ConsentService.start().putPolicies("en", new JSONArray().put(new JSONObject()
                .put("id", "1f6f0a52-6a0e-4c55-9d3f-5c1b1f0a0003").put("title", "Privacy Policy").put("languageCode", "en")
                .put("policyText", "<p>How we use your data.</p>").put("instructionText", "Tap Accept to continue.")
                .put("optInText", new JSONArray()).put("acceptButtonText", "Accept").put("declineButtonText", "")
                .put("config", new JSONObject().put("optional", false).put("ageVerification", false).put("minimalAge", 0))
                .put("controls", new JSONArray())));
        bfgManager.pauseApp();
        bfgManager.resumeApp();
        SdkStartTest.waitFor(() -> ConsentService.start().requests() > fetches && bfgGdprPolicyHelper.isConsentRequired());
        bfgManager.pauseApp();
        bfgManager.resumeApp();
        SdkStartTest.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(bfgGdprDialogHost.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkTheFirstLaunchCompletesWithTheDefaultConsent() throws Exception
    {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int fetches = ConsentService.start().requests();

        bfgGdprManager.initialize(game);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(fetches, ConsentService.start().requests());
        assertEquals(null, shadowOf(game).getNextStartedActivity());
        assertEquals(List.of("completed"), listenerCalls);
        assertTrue(bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));
        bfgGdprManager.removePolicyListener(listener);
    }

    @Test
    public void aPolicyListBreakingThePolicyRulesIsReportedUnconforming() throws Exception
    {
        JSONObject mandatory = new JSONObject().put("optional", false).put("ageVerification", false).put("minimalAge", 0);
        JSONObject optional = new JSONObject().put("optional", true).put("ageVerification", false).put("minimalAge", 0);
        assertEquals(bfgGdprConfig.OK, new bfgGdprConfig().setValuesFromJson(new JSONArray()
                .put(policy("a", mandatory, "", new JSONArray())).put(policy("b", optional, "Decline", new JSONArray().put("ADS")))));
        // an optional policy whose controls are all empty
        assertEquals(bfgGdprConfig.UNCONFORMING, new bfgGdprConfig().setValuesFromJson(new JSONArray()
                .put(policy("a", mandatory, "", new JSONArray())).put(policy("b", optional, "Decline", new JSONArray().put("")))));
        // a config without its "optional" key
        mandatory.remove("optional");
        assertEquals(bfgGdprConfig.UNCONFORMING, new bfgGdprConfig().setValuesFromJson(new JSONArray()
                .put(policy("a", mandatory, "", new JSONArray()))));
    }

    private static JSONObject policy(String id, JSONObject config, String declineText, JSONArray controls) throws Exception
    {
        return new JSONObject().put("id", id).put("title", "Policy " + id).put("languageCode", "en")
                .put("policyText", "<p>Text</p>").put("instructionText", "Choose.").put("optInText", new JSONArray())
                .put("acceptButtonText", "Accept").put("declineButtonText", declineText)
                .put("config", config).put("controls", controls);
    }

    private static boolean bfgSettingsHolds(String key)
    {
        return com.telvator.bfglib.bfgSettings.get(key) != null;
    }
}
