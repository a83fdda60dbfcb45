package com.taldevik.acecasino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminScreenActivity extends Activity
{
    public static final String TAG = "AdminScreenActivity";

    public static final String MAIN_INTENT = "SA_MAIN_INTENT";
    public static final String BOOLEAN_OPTIONS = "SA_BOOLEAN_OPTIONS_ARRAY";
    public static final String SERVER_NAME = "SA_SERVER_NAME";
    public static final String SERVER_ADDR = "SA_SERVER_ADDR";
    public static final String DEV_SITE = "SA_DEV_SITE";
    public static final String SCRATCH_PAD_NAME = "SA_SCRATCH_PAD";
    public static final String JSON_OPTIONS = "SA_JSON_OPTIONS";

    private static final String ADMIN_PREFS_FILE = TAG + ".prefs";

    private static final int BASE_ID = 10000;

    /**
     * These are indexes into each server entry array: [name, url, isDevSite, showText].
     */
    private static final int ENV_NAME = 0;
    private static final int ENV_URL = 1;
    private static final int IS_DEVSITE = 2;
    private static final int SHOW_TEXT = 3;

    // Switches predefined for the current activity
    // Each ordinal gives the view ID of its switch (BASE_ID + ordinal)
    public enum AdminScreenData
    {
        CACHE_SWITCH,
        SCRATCH_PAD_SWITCH,
        DEBUG_SWITCH,
        LOCK_BUNDLE_SWITCH,
        AUTOMATED_TESTING_SWITCH,
        USE_1X_ASSETS_SWITCH
    };

    private String[] switchNames;

    // default set of options
    // IMPORTANT: add new switch options here, then add them to the AdminScreenData enum above
    // Server options are selected via a spinner and have their own data defined below
    // name = String used to reference the switch and passed back to Main
    // title = String being displayed in activity next to switch
    // on = boolean set when new switch is created
    // storeInDefaults = boolean indicate whether the state of the switch should be stored for next launch
    private final String defaultLaunchOptions =
            "[\n" +
                    "{\"name\":\"CACHE_SWITCH\",             \"title\":\"Clear cached data\",        \"on\":false,  \"storeInDefaults\":false},\n" +
                    "{\"name\":\"SCRATCH_PAD_SWITCH\",       \"title\":\"Launch scratchPad\",        \"on\":false,  \"storeInDefaults\":true},\n" +
                    "{\"name\":\"DEBUG_SWITCH\",             \"title\":\"Show SAKit Debug info\",    \"on\":false,  \"storeInDefaults\":true},\n" +
                    "{\"name\":\"LOCK_BUNDLE_SWITCH\",       \"title\":\"Lock SAKit Core Bundle\",   \"on\":false,  \"storeInDefaults\":true},\n" +
                    "{\"name\":\"AUTOMATED_TESTING_SWITCH\", \"title\":\"Launch Automated Testing\", \"on\":false,  \"storeInDefaults\":true},\n" +
                    "{\"name\":\"USE_1X_ASSETS_SWITCH\",     \"title\":\"Force 1x Assets\",          \"on\":false,  \"storeInDefaults\":true}\n" +
            "];\n";

    private JSONArray launchOptions;

    // default set of dev servers
    //  name = String displayed in the server spinner
    //  URL % character is expanded to developer name
    //  isDevSite = boolean passed to Main as DEV_SITE
    //  showText = boolean, when true the % in the URL is replaced by the developer name
    private final String defaultServerOptions =
            "[\n" +
                    "[\"corporate\",  \"%.holdingco.example\",                     true, true],\n" +
                    "[\"devLocalVM\", \"%vmpoc.qa.casinostudio.example\",           true, true],\n" +
                    "[\"default\",    \"casino.qa.casinostudio.example\",            true, false],\n" +
                    "[\"staging\",    \"casino-stage.casinostudio.example\",         true, false],\n" +
                    "[\"hotfix\",     \"casino-hotfix.st.casinostudio.example\",     true, false],\n" +
                    "[\"live\",       \"casino.casinostudio.example\",               false,  false],\n" +
                    "[\"features01\", \"casino-features01-st.casinostudio.example\", true, false],\n" +
                    "[\"features02\", \"casino-features02-st.casinostudio.example\", true, false],\n" +
                    "[\"features03\", \"casino-features03-st.casinostudio.example\", true, false],\n" +
                    "[\"features04\", \"casino-features04-st.casinostudio.example\", true, false],\n" +
                    "[\"features05\", \"casino-features05-st.casinostudio.example\", true, false],\n" +
                    "[\"features06\", \"casino-features06-st.casinostudio.example\", true, false],\n" +
                    "[\"features07\", \"casino-features07-st.casinostudio.example\", true, false],\n" +
                    "[\"features08\", \"casino-features08-st.casinostudio.example\", true, false],\n" +
                    "[\"features09\", \"casino-features09-st.casinostudio.example\", true, false],\n" +
                    "[\"features10\", \"casino-features10-st.casinostudio.example\", true, false],\n" +
                    "[\"features11\", \"casino-features11-st.casinostudio.example\", true, false],\n" +
                    "[\"features12\", \"casino-features12-st.casinostudio.example\", true, false],\n" +
                    "[\"features13\", \"casino-features13-st.casinostudio.example\", true, false],\n" +
                    "[\"features14\", \"casino-features14-st.casinostudio.example\", true, false],\n" +
                    "[\"features15\", \"casino-features15-st.casinostudio.example\", true, false],\n" +
                    "[\"features16\", \"casino-features16-st.casinostudio.example\", true, false],\n" +
                    "[\"features17\", \"casino-features17-st.casinostudio.example\", true, false],\n" +
                    "[\"features18\", \"casino-features18-st.casinostudio.example\", true, false],\n" +
                    "[\"features19\", \"casino-features19-st.casinostudio.example\", true, false],\n" +
                    "[\"features20\", \"casino-features20-st.casinostudio.example\", true, false],\n" +
                    "[\"features21\", \"casino-features21-st.casinostudio.example\", true, false],\n" +
                    "[\"liveTest\",   \"casino-test.sea.casinostudio.example\",      false,  false],\n" +
                    "[\"tools\",      \"casino-tools.qa.casinostudio.example\",      true, false],\n" +
                    "[\"ash\",        \"origin-casino-ash.casinostudio.example\",    true, false],\n" +
                    "[\"custom\",     \"%\",                                    false,  true]\n" +
            "];\n";

    private JSONArray spinnerItemsArray;
    /**
     * Index into spinnerItemsArray of the selected server. The listener compares against it to
     * detect a change of server.
     */
    private int mCurrentServerIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Fetch the server options in the background, then build the screen
        super.onCreate(savedInstanceState);

        final Context context = this;

        new AsyncTask<Void, Void, JSONObject>()
        {
            @Override
            protected JSONObject doInBackground(Void... arg0)
            {
                HttpsURLConnection httpsURLConnection = null;
                JSONObject json = null;

                try
                {
                    // The current time in milliseconds makes each request URL different, so no
                    // cached copy of the environments file is returned.
                    String urlString = "https://storage.googleapis.com/example-casino-features/features_environments.json?cachebust=" + String.valueOf(System.currentTimeMillis());
                    URL url = new URL(urlString);

                    httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    // Both timeouts are 5000 ms, so a stalled connect or read fails within about
                    // five seconds per request and falls back to the built-in defaults.
                    httpsURLConnection.setConnectTimeout(5000);
                    httpsURLConnection.setReadTimeout(5000);

                    InputStream stream = httpsURLConnection.getInputStream();

                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                    String inputString;
                    // readLine drops line breaks; the JSON still parses because line breaks
                    // between tokens carry no meaning.
                    while ((inputString = streamReader.readLine()) != null)
                    {
                        stringBuilder.append(inputString);
                    }
                    streamReader.close();

                    JSONObject environmentsJson = new JSONObject(stringBuilder.toString()); // convert stringbuilder object to json data object
                    JSONArray environmentsArray = environmentsJson.getJSONArray("environments");

                    urlString = "https://casino.casinostudio.example/slots/device/android/YOUR_DEVICE_KEY";
                    url = new URL(urlString);

                    httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    httpsURLConnection.setConnectTimeout(5000);
                    httpsURLConnection.setReadTimeout(5000);

                    stream = httpsURLConnection.getInputStream();

                    stringBuilder = new StringBuilder();
                    streamReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                    while ((inputString = streamReader.readLine()) != null)
                    {
                        stringBuilder.append(inputString);
                    }
                    streamReader.close();

                    json = new JSONObject(stringBuilder.toString()); // convert stringbuilder object to json data object
                    // This list from the second response is the base, and every entry of the
                    // environments file is appended after it in file order.
                    JSONArray serverListArray = json.getJSONArray("AndroidServerOptions");

                    for (int i = 0; i < environmentsArray.length(); i++)
                    {
                        JSONObject environment = environmentsArray.getJSONObject(i);
                        JSONArray entryArray = new JSONArray();
                        entryArray.put(environment.getString("name"));
                        entryArray.put(environment.getString("host_game"));
                        // Environments from the file are always marked as dev sites and never have
                        // the developer name substituted into their URL.
                        entryArray.put(true);
                        entryArray.put(false);
                        serverListArray.put(entryArray);
                    }

                    json.put("AndroidServerOptions", serverListArray);
                } catch (Exception e) {
                    Log.e(TAG, "onCreate() read remote admin json exception", e);
                    // On any failure, including a missing "environments" or "AndroidServerOptions"
                    // key, null goes to onPostExecute. There json.get then throws, and both the
                    // options and the server list fall back to the built-in defaults.
                    return null;
                } finally {
                    if (httpsURLConnection != null)
                    {
                        httpsURLConnection.disconnect();
                    }
                }

                return json;
            }

            @Override
            protected void onPostExecute(JSONObject json)
            {
                // Load the admin screen layout; switch views get IDs from BASE_ID up
                setContentView(R.layout.admin_screen);

                // Show the build name and version
                TextView hgInfo = (TextView)findViewById(R.id.hgInfoView);
                hgInfo.setText("casinoGoogleArm64v8a" + "\n" + "13.4.0");

                // populateOptions must run before populateSpinner, because populateSpinner looks
                // up the cache switch by its view ID and that switch exists only once
                // populateOptions has added it.
                populateOptions(json, context);
                populateSpinner(json);

                // Set all switches to values from last launch saved in shared prefs
                deserialize();
            }
        }.execute();
    }

    @Override
    public void onPause()
    {
        // Save server selection and switch state to shared prefs so they can be used on restart of admin screen
        serialize();
        // State is saved before super.onPause, while the views are still available.
        super.onPause();
    }

    // Returns requested boolean option for requested switch
    private boolean menuOptionBoolean(String findName, String optionName)
    {
        // Returns false when the name is not found, when the key is missing, or when an entry
        // fails to parse. A malformed entry is logged and the search moves on to the next one.
        for (int i = 0; i < launchOptions.length(); ++i)
        {
            try
            {
                JSONObject option = (JSONObject)launchOptions.get(i);
                if (findName.equals(option.getString("name")))
                {
                    return option.getBoolean(optionName);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "menuOptionBoolean() failed to parse launchOption", e);
            }
        }

        return false;
    }

    // Returns requested string option for requested switch
    private String menuOption(String findName, String optionName)
    {
        // Returns null when no entry has this name. populateOptions uses that null to decide
        // whether a switch should exist.
        for (int i = 0; i < launchOptions.length(); ++i)
        {
            try
            {
                JSONObject option = (JSONObject)launchOptions.get(i);
                if (findName.equals(option.getString("name")))
                {
                    return option.getString(optionName);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "menuOption() failed to parse launchOption", e);
            }
        }

        return null;
    }

    private void populateOptions(JSONObject json, Context context)
    {
        // populate launchOptions array
        launchOptions = null;
        try
        {
            launchOptions = (JSONArray)json.get("AndroidLaunchOptions");
        } catch (Exception e) {
            try
            {
                launchOptions = new JSONArray(defaultLaunchOptions);
            } catch (Exception a) {
                Log.e(TAG, "onPostExecute() read launchOptions json exception", a);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.adminLinearLayout);

        // Populate switches
        // First add the switches predefined in the AdminScreenData enum by adding them to list of names
        List<String> nameList = new ArrayList<String>();
        // Enum names go first in enum order, so each enum ordinal equals its index in switchNames.
        // That is what lets BASE_ID + ordinal find the matching switch.
        for (int i = 0; i < AdminScreenData.values().length; i++)
        {
            nameList.add(AdminScreenData.values()[i].name());
        }
        // process names from launch options data to verify them and add them to the list if not found in enum
        for (int i = 0; i < launchOptions.length(); ++i)
        {
            try
            {
                JSONObject option = (JSONObject) launchOptions.get(i);
                String name = option.getString("name");
                // A name already in the list is not added again, so a remote option that repeats
                // an enum name keeps the enum's position.
                if (!nameList.contains(name))
                    nameList.add(name);
            } catch (Exception e) {
                Log.e(TAG, "onPostExecute() failed to parse launchOption", e);
            }
        }
        // create the array for all of the switches from list
        switchNames = new String[nameList.size()];
        for (int i = 0; i < nameList.size(); i++)
        {
            switchNames[i] = nameList.get(i);
        }
        // Now add each switch that has launch option data to the layout
        int viewIndex = 1;
        for (int i = 0; i < switchNames.length; ++i)
        {
            // A name with no launch option data, such as an enum name absent from the remote
            // options, gets no switch. Its index in switchNames is skipped.
            if (menuOption(switchNames[i], "name") != null)
            {
                Switch checkBox = new Switch(context);
                checkBox.setText(menuOption(switchNames[i], "title"));
                checkBox.setChecked(menuOptionBoolean(switchNames[i], "on"));
                // The view ID is BASE_ID plus the index in switchNames, not a running count of
                // added views. For example, index 2 gives ID 10002 even if an earlier name was
                // skipped.
                checkBox.setId(BASE_ID + i);
                layout.addView(checkBox, viewIndex);
                ++viewIndex;
            }
        }
    }

    private void populateSpinner(JSONObject json)
    {
        // populate spinnerItemsArray array
        spinnerItemsArray = null;
        try
        {
            // When json is null or lacks this key, the exception is caught and the built-in list
            // is used instead.
            spinnerItemsArray = (JSONArray)json.get("AndroidServerOptions");
        } catch (Exception e) {
            try
            {
                spinnerItemsArray = new JSONArray(defaultServerOptions);
            } catch (Exception a) {
                Log.e(TAG, "onPostExecute() read serverOptions json exception", a);
            }
        }

        final Spinner spinner = (Spinner) findViewById(R.id.serverSpinner);
        final Switch cacheSwitch = (Switch) findViewById(AdminScreenData.CACHE_SWITCH.ordinal() + BASE_ID);

        // Populate spinner
        String[] spinnerItems = new String[spinnerItemsArray.length()];
        for(int i = 0; i < spinnerItemsArray.length(); i++)
        {
            try
            {
                // An entry that fails to parse leaves a null name in the spinner array rather than
                // shifting the positions of later entries.
                spinnerItems[i] = (String)((JSONArray)spinnerItemsArray.get(i)).get(ENV_NAME);
            } catch (Exception e) {
                Log.e(TAG, "populateSpinner() failed to parse spinner items", e);
            }
        }

        // Create an ArrayAdapter using the switch items array and a default spinner layout
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                try
                {
                    // Show the URL this pick will connect to
                    TextView showText = (TextView)findViewById(R.id.currentServerText);

                    JSONArray info = (JSONArray)spinnerItemsArray.get(position);
                    String text = (String)info.get(ENV_URL);
                    showText.setText(text);

                    boolean showUrlAndName = (Boolean)info.get(SHOW_TEXT);

                    // A newly picked server requires clearing the cached data
                    if (mCurrentServerIndex != position)
                    {
                        mCurrentServerIndex = position;
                        cacheSwitch.setChecked(true);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "populateSpinner() failed to parse spinner item2", e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    // Save server selection and switch state to shared preferences so they can be used on restart of admin screen
    private void serialize()
    {
        // Nothing to save before the screen has been built
        if (switchNames == null)
        {
            return;
        }

        SharedPreferences settings = getSharedPreferences(ADMIN_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Put the developer name into the editor user setting
        EditText editText = (EditText)findViewById(R.id.serverEditText);
        // The name is trimmed before saving, the same way onConnectButtonPressed trims it.
        String devName = editText.getText().toString().trim();
        editor.putString("devName", devName);

        // Put the selected server index into the editor user setting
        editor.putInt("currentServerIndex", mCurrentServerIndex);

        // Save the switch state
        for (int i = 0; i < switchNames.length; ++i)
        {
            // Only options marked storeInDefaults are persisted under their own name. For example,
            // CACHE_SWITCH is never saved, so it always starts from its "on" value.
            if (menuOptionBoolean(switchNames[i], "storeInDefaults"))
            {
                Switch box = (Switch) findViewById(BASE_ID + i);
                editor.putBoolean(switchNames[i], box.isChecked());
            }
        }

        // apply writes to disk asynchronously, so onPause does not block on file I/O.
        editor.apply();
    }

    // Get server selection and state of switches from shared prefs
    private void deserialize()
    {
        SharedPreferences settings = getSharedPreferences(ADMIN_PREFS_FILE, Context.MODE_PRIVATE);

        // Set the developer name from the last launch
        EditText editText = (EditText)findViewById(R.id.serverEditText);
        editText.setText(settings.getString("devName", ""));

        // Restore the server selected on the last launch
        mCurrentServerIndex = settings.getInt("currentServerIndex", 0);
        Spinner spinner = (Spinner) findViewById(R.id.serverSpinner);
        spinner.setSelection(mCurrentServerIndex);

        // Load the switch state
        for (int i = 0; i < switchNames.length; ++i)
        {
            if (menuOptionBoolean(switchNames[i], "storeInDefaults"))
            {
                Switch box = (Switch) findViewById(BASE_ID + i);
                box.setChecked(settings.getBoolean(switchNames[i], false));
            }
        }
    }

    // onClick for the button connect in the activity
    public void onConnectButtonPressed(View view)
    {
        // The array follows switchNames order, so Main can index it by AdminScreenData ordinal.
        boolean[] optionValues = new boolean[switchNames.length];
        JSONObject json = new JSONObject();

        // get the boolean values of each of the switches from the activity
        for (int i = 0; i < switchNames.length; ++i)
        {
            Switch box = (Switch) findViewById(BASE_ID + i);
            optionValues[i] = box != null && box.isChecked();

            // The cache switch is turned off after its value has been read, so returning to this
            // screen does not clear the cache again unless the user asks for it.
            if (box != null && i == AdminScreenData.CACHE_SWITCH.ordinal())
            {
                box.setChecked(false);
            }

            // Collect the options that are stored in defaults to pass on to Main
            if (menuOptionBoolean(switchNames[i], "storeInDefaults"))
            {
                try
                {
                    json.put(switchNames[i], optionValues[i]);
                } catch(Exception e)
                {
                    Log.d(TAG, "onConnectButtonPressed(): " + e);
                }
            }
        }

        // Pick the scratchpad or test to launch into, if any
        String serverScratchpadName = "";
        // Automated testing takes precedence: when both switches are on, only the test harness
        // name is passed.
        if (optionValues[AdminScreenData.AUTOMATED_TESTING_SWITCH.ordinal()])
        {
            serverScratchpadName = "server:test___lib___clientTestHarness";
        }
        else if (optionValues[AdminScreenData.SCRATCH_PAD_SWITCH.ordinal()])
        {
            serverScratchpadName = "server:scratchPad";
        }

        EditText editText = (EditText)findViewById(R.id.serverEditText);
        String devName = editText.getText().toString().trim();

        try
        {
            // Assemble return information
            JSONArray info = (JSONArray)spinnerItemsArray.get(mCurrentServerIndex);
            String serverName = (String)info.get(ENV_NAME);
            String serverAddr = (String)info.get(ENV_URL);
            boolean isDevSite = (Boolean)info.get(IS_DEVSITE);
            boolean hasDevname = (Boolean)info.get(SHOW_TEXT);

            // Only the first % is replaced. For example, "%.host" with the name "dev1" becomes
            // "dev1.host". An empty name simply removes the %.
            if (hasDevname)
            {
                serverAddr = serverAddr.replaceFirst("%", devName);
            }

            Intent cIntent = new Intent(this, Main.class);                                        // set up new intent to launch next activity
            // The parcelable this activity was started with is forwarded unchanged to Main.
            cIntent.putExtra(MAIN_INTENT, getIntent().<Parcelable> getParcelableExtra(MAIN_INTENT));         // pass the original set of parameters

            // add parameters from this activity to the new intent
            cIntent.putExtra(BOOLEAN_OPTIONS, optionValues);                      // the array of boolean options for the program
            cIntent.putExtra(SERVER_NAME, serverName);                            // server selected by the user
            cIntent.putExtra(SERVER_ADDR, serverAddr);
            cIntent.putExtra(DEV_SITE, isDevSite);                                // whether the selected server is a dev site
            cIntent.putExtra(SCRATCH_PAD_NAME, serverScratchpadName);             // name of scratchpad or test to progress to when game loads
            cIntent.putExtra(JSON_OPTIONS, json.toString());                      // object of defaulted options

            startActivity(cIntent);                                               // Start the main activity with all the required data
            // finish removes this screen from the back stack once Main is launched. If the launch
            // data cannot be assembled, the exception is logged and the screen stays open.
            finish();
        } catch (Exception e) {
            Log.e(TAG, "onConnectButtonPressed(): " + e);
        }
    }
}
