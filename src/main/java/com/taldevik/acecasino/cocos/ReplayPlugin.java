/*
 * Records the screen and microphone into MP4 files in a cache folder and offers a finished clip
 * through a share chooser. startRecording first asks for the audio permission when needed, then
 * prepares a MediaRecorder and requests screen-capture consent. When consent arrives,
 * onActivityResult creates a MediaProjection virtual display that feeds the recorder's surface,
 * and starts recording. The stopRecording command stops and resets the recorder, releases the
 * display and shares the file written last. The start callback is held in mStartRecordingContext
 * until permission or consent resolves, and the pause and destroy hooks stop any running capture.
 */
package com.taldevik.acecasino.cocos;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import android.util.DisplayMetrics;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ReplayPlugin extends NativePlugin {

    public static final String TAG = "Replay";
    /**
     * Request codes that tell the permission, consent and share results apart in the callbacks.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private static final int SHARE_VIDEO_REQUEST_CODE = 1002;
    private static final int START_CAPTURE_REQUEST_CODE = 1001;
    private static final int VIDEO_FRAME_RATE = 30;
    /**
     * 3145728 bits per second is 3 × 1024 × 1024, about 3 Mbit/s.
     */
    private static final int VIDEO_ENCODING_BIT_RATE = 3145728;

    private int mScreenDensity;

    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaRecorder mMediaRecorder;
    /**
     * Callback of the pending start request; it is answered once and then set to null.
     */
    private CallbackContext mStartRecordingContext;
    private boolean permissionToRecordAccepted = false;
    private String[] mPermissions = {Manifest.permission.RECORD_AUDIO};

    private Activity mActivity;

    private String mVideoFilePath = null;
    private String mVideoDir = null;
    private boolean mIsRecording = false;
    /**
     * Defaults used only until setup reads the real screen size.
     */
    private int mDisplayWidth = 480;
    private int mDisplayHeight = 640;

    public ReplayPlugin(Activity activity) {
        super(activity);
    }

    public void onCreate(){
        mActivity = activity;
        // Files from an earlier run are deleted here, so old clips don't pile up in the folder.
        mVideoDir = activity.getExternalCacheDir().getAbsolutePath() + "/replayVideos/";
        File file = new File(mVideoDir);
        if(!file.exists()){
            file.mkdirs();
        } else{
            DeleteCapturedVideoFiles();
        }
        // Below API 21 screen capture is unavailable, so the permission is treated as refused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            permissionToRecordAccepted = false;
        } else {
            permissionToRecordAccepted = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public String executeFunction(String functionName, Object args) throws JSONException {

        if (functionName.equals("canRecord")) {
            // On Android 6.0 and above, we will ask when the recording is attempted
            return String.valueOf((Build.VERSION.SDK_INT >= 23) || permissionToRecordAccepted);
        }

        return null;
    }

    public void execute(String functionName, Object args, CallbackContext callbackCtx) throws JSONException {
        if (functionName.equals("startRecording")) {
            // Stored before asking, so the permission or consent callback can answer it later.
            mStartRecordingContext = callbackCtx;
            requestPermissionAndStartRecording();
        } else if (functionName.equals("stopRecording")) {
            // Shares only when a recording was running, but replies with stopped true either way.
            if (mIsRecording) {
                stopRecording();
                shareVideo(args);
            }
            JSONObject result = new JSONObject();
            result.put("stopped", true);
            callbackCtx.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        }
    }

    /**
     * Only the consent result is handled here; the share chooser's result is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == START_CAPTURE_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                handleStartRecordingContext(false);
            } else {
                // An existing projection is reused across recordings.
                if (mMediaProjection == null) {
                    mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                }
                // The display must feed the prepared recorder's surface before start is called.
                mVirtualDisplay = createVirtualDisplay();
                mIsRecording = true;
                mMediaRecorder.start();
                handleStartRecordingContext(true);
            }
        }
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RECORD_AUDIO_PERMISSION:
                // An interrupted request delivers no results
                permissionToRecordAccepted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // If granted, start continues; if refused, the start call is answered with false.
                if (permissionToRecordAccepted) {
                    startRecording();
                } else {
                    handleStartRecordingContext(false);
                }
                break;
        }

    }

    /**
     * Stops capture and drops the projection, so a later start runs setup again.
     */
    public void onDestroy() {
        stopRecording();
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    /**
     * Pausing ends any recording and leaves the file as written, but the projection is kept.
     */
    public void onPause() {
        stopRecording();
    }



    private void shareVideo(Object args) throws JSONException {
        File newfile;
        // Uses the path set by the last initRecorder.
        newfile = new File(mVideoFilePath);
        if (newfile != null) {
            // args must be a JSON object with "title" and "extraText".
            JSONObject data = new JSONObject(args.toString());
            String title = data.getString("title");
            String extraText = data.getString("extraText");
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // Another app may read the video only through the FileProvider (a file URI throws).
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this.activity,
                    "com.taldevik.acecasino.provider", newfile));
            sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
            sendIntent.setType("video/mp4");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent shareIntent = Intent.createChooser(sendIntent, title);
            this.activity.startActivityForResult(shareIntent, SHARE_VIDEO_REQUEST_CODE);
        }
    }

    /**
     * Answers the start call once; on failure it also resets the recorder so a later start begins
     * from its initial state.
     */
    private void handleStartRecordingContext(boolean didSucceed){
        if(mStartRecordingContext != null) {
            try {
                JSONObject result = new JSONObject();
                result.put("started", didSucceed);
                mStartRecordingContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mStartRecordingContext = null;
        }
        if (!didSucceed) { // Some kind of error happened
            mIsRecording = false;
            if (mMediaRecorder != null) {
                mMediaRecorder.reset();
            }
        }
    }

    private void requestPermissionAndStartRecording(){
        // With permission already granted, this goes straight to startRecording; otherwise the
        // answer arrives in onRequestPermissionsResult.
        if (!permissionToRecordAccepted) {
            if (Build.VERSION.SDK_INT >= 23) {
                this.activity.requestPermissions(mPermissions, REQUEST_RECORD_AUDIO_PERMISSION);
            } else { // This should never be reached since we guard upon them first checking
                handleStartRecordingContext(false);
            }
        } else {
            startRecording();
        }
    }

    /**
     * Ignored while recording; setup, which creates the recorder and projection manager, runs only
     * while no projection exists.
     */
    private void startRecording() {
        if (!mIsRecording) {
            if (mMediaProjection == null) {
                setup();
            }
            initRecorder();
            // Success here only asks for consent, and recording itself begins in onActivityResult.
            prepareRecorder();
        }
    }

    private void stopRecording() {
        if (mIsRecording) {
            mIsRecording = false;
            // The flag is cleared first, so it is already false even if stop throws.
            mMediaRecorder.stop();
            mMediaRecorder.reset();
        }
        // Runs even when not recording, for example from onPause.
        releaseVirtualDisplay();
    }

    private void setup() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        mScreenDensity = metrics.densityDpi;
        mDisplayWidth = screenWidth;
        mDisplayHeight = screenHeight;
        mMediaRecorder = new MediaRecorder();
        mProjectionManager = (MediaProjectionManager) mActivity.getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);
    }
    private void initRecorder() {
        // reset returns the recorder to its initial state, and MediaRecorder requires sources
        // before the output format and the format before encoders and size, so this order must
        // stay.
        mMediaRecorder.reset();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mMediaRecorder.setVideoEncodingBitRate(VIDEO_ENCODING_BIT_RATE);

        mMediaRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
        // This size matches the virtual display created later.
        mMediaRecorder.setVideoSize(mDisplayWidth, mDisplayHeight);

        mVideoFilePath = createNewVideoFilePath();

        mMediaRecorder.setOutputFile(mVideoFilePath);
    }
    private void prepareRecorder(){
        try{
            mMediaRecorder.prepare();
            // Opens the consent dialog, whose result comes back through onActivityResult.
            this.activity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), START_CAPTURE_REQUEST_CODE);
        }catch (IllegalStateException e) {
            e.printStackTrace();
            handleStartRecordingContext(false);
        }catch(IOException ioe) {
            ioe.printStackTrace();
            handleStartRecordingContext(false);
        }
    }
    private void releaseVirtualDisplay() {
        // Nothing to release before the first capture.
        if(mVirtualDisplay == null){
            return;
        }
        mVirtualDisplay.release();
    }

    private VirtualDisplay createVirtualDisplay() {
        // AUTO_MIRROR copies the default display's content into the recorder's surface at the size
        // and density read in setup.
        return mMediaProjection.createVirtualDisplay("MainActivity",
                mDisplayWidth, mDisplayHeight, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), null /*Callbacks*/, null
                /*Handler*/);
    }

    /**
     * Deletes each file directly inside the video folder, and is only called when that folder
     * exists.
     */
    private void DeleteCapturedVideoFiles(){
        File dir = new File(mVideoDir);
        String[] children = dir.list();
        for(int i = 0; i < children.length; ++i){
            new File(dir, children[i]).delete();
        }
    }

    /**
     * Names each clip from the current local time to the second, in the form
     * yyyy-MM-dd_hh:mm:ss.mp4 inside the video folder.
     */
    private String createNewVideoFilePath(){
        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_hh:mm:ss");
        String dateText = simpleDateFormat.format(now);
        return mVideoDir + dateText + ".mp4";
    }
};
