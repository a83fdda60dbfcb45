/*
 * Resolves named scene assets (images, XML scenes, CSS, fonts and strings) for the device's
 * current locale, screen class and orientation, and looks in a downloaded skin folder before the
 * app's bundled assets. Each public getter first calls updateConfig, which clears every cache when
 * the locale or orientation changes. Lookups then expand a name into an ordered list of candidate
 * paths: six folder prefixes, from language_country down to default, each with and without the
 * Phone or Pad folder, crossed with orientation-qualified and plain suffixes and, for PNGs, scale
 * markers. The first candidate that opens wins, except for strings, where every matching
 * strings.json is merged so that more specific files override less specific ones. One shared
 * instance is obtained through getInstance, and the image, scene and CSS providers receive it so
 * they can resolve files through the same rules.
 */
package co.midalor.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.internal.util.Files;
import co.midalor.sdk.ui.assets.RaveCssProvider;
import co.midalor.sdk.ui.assets.RaveImageProvider;
import co.midalor.sdk.ui.assets.RaveXmlSceneProvider;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import com.valrabex.cssengine.CSSAssetsContext;
import com.valrabex.cssengine.CSSEngine;
import com.valrabex.cssengine.style.Qualifier;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the scene and CSS asset interfaces so one object answers both engines. The
 * per-instance caches declared below are all emptied together in resetCachedResources.
 */
public class RaveAssetsContext implements IAssetsContext, CSSAssetsContext {

    private static final String TAG = RaveAssetsContext.class.getSimpleName();

    private static final String landscape = "landscape";

    private static final String portrait = "portrait";

    private static final String orientationIndentificatorDelimiter = "_";

    private static final String pngExtension = ".png";

    private static final String ninePngExtension = ".9.png";

    private static final String xmlExtension = ".xml";

    private static final String ttfExtension = ".ttf";

    private static final String cssExtension = ".css";

    private static final String jsonExtension = ".json";

    private static final String stringsFileName = "strings.json";

    private static final String IMAGE_SCALE_PATTERN = "@%dx";

    /**
     * Highest scale marker searched. createScale gives an empty marker for densities below it, so
     * density 1 files carry no marker.
     */
    private static final int IMAGE_SCALE_MAX_VALUE = 2;

    private static final String FONTS_DIR = "Fonts/";

    /**
     * The min size in inches of the smaller screen side for the tablet user interface. If the device screen is lower
     * than this, the phone user interface will be used.
     */
    private static final float MIN_DISPLAY_HEIGHT_INCHES_FOR_TABLET_UI = 3f;

    /**
     * Device folder chosen by getDevicePath when the smaller screen side is under three inches;
     * tabletPath is used otherwise.
     */
    private static final String phonePath = "Phone" + File.separator;

    private static final String tabletPath = "Pad" + File.separator;

    private static final String fontsPath = "Fonts" + File.separator;

    private static final String LOCALE_COUNTRY_CODE_SEPARATOR = "_";

    private static final String ASSETS_ROOT_FOLDER = "resources" + File.separator;

    private static final String ASSETS_DEFAULT_FOLDER = ASSETS_ROOT_FOLDER + "default" + File.separator;

    private static final List<String> supportedExtensions = Arrays.asList(ninePngExtension, pngExtension, xmlExtension,
            cssExtension, jsonExtension, ttfExtension);

    /**
     * Suffix candidates cached per extension, for example ".png" or ".xml". Because they include
     * the orientation marker, updateConfig clears them on every orientation change.
     */
    private final HashMap<String, ArrayList<SuffixInfo>> possibleFileSuffixListByExtensionHash = new HashMap<String, ArrayList<SuffixInfo>>(
            supportedExtensions.size());

    /**
     * Static and built once from the density seen on the first image lookup. resetCachedResources
     * does not clear it.
     */
    private static ArrayList<ScaleInfo> possibleScaleList;

    /**
     * Starts at -1, which matches no Configuration orientation value, so the first updateConfig
     * always treats the configuration as changed.
     */
    private int orientation = -1;

    private Locale locale;

    private static final Object syncObject = new Object();

    private static RaveAssetsContext instance;

    private final RaveImageProvider mImageProvider = new RaveImageProvider(this);
    private final RaveXmlSceneProvider mXmlSceneProvider = new RaveXmlSceneProvider(this);
    private final RaveCssProvider mCssProvider = new RaveCssProvider(this);    
    
    /**
     * Candidate folder lists keyed by sub-folder, with an empty string for none and "Fonts/" for
     * font lookups.
     */
    private HashMap<String, ArrayList<String>> possiblePathLists = new HashMap<String, ArrayList<String>>();

    private HashMap<CharSequence, String> stringsMap;

    /**
     * Stays null until a skin directory is found. While null, only bundled assets are searched.
     */
    private String unzippedSkinFolderPath;

    private RaveAssetsContext() {
        super();
    }

    /**
     * Memoizes createNewPossiblePathList for each sub-folder, using the locale last stored by
     * updateConfig.
     */
    private ArrayList<String> getPossiblePathList(Context context, String fileName) {
        if (fileName == null) {
            fileName = "";
        }

        ArrayList<String> possiblePathList = possiblePathLists.get(fileName);
        if (possiblePathList == null) {
            possiblePathList = createNewPossiblePathList(context, locale, fileName);
            possiblePathLists.put(fileName, possiblePathList);
        }

        return possiblePathList;
    }

    /**
     * Ordered from most to least specific. For locale fr_CA on a phone with "Fonts/" the list is
     * resources/fr_ca/Phone/Fonts/, resources/fr_ca/Fonts/, resources/fr/Phone/Fonts/,
     * resources/fr/Fonts/, resources/default/Phone/Fonts/ and resources/default/Fonts/.
     */
    private static ArrayList<String> createNewPossiblePathList(Context context, Locale locale, String fileName) {
        if (fileName == null) {
            fileName = "";
        }

        String devicePath = getDevicePath(context);

        String lan = ASSETS_ROOT_FOLDER + locale.getLanguage().toLowerCase() + File.separator;
        String lanCountry = ASSETS_ROOT_FOLDER + locale.getLanguage().toLowerCase() + LOCALE_COUNTRY_CODE_SEPARATOR
                + locale.getCountry().toLowerCase() + File.separator;
        ArrayList<String> list = new ArrayList<String>();
        list.add(lanCountry + devicePath + fileName);
        list.add(lanCountry + fileName);
        list.add(lan + devicePath + fileName);
        list.add(lan + fileName);
        list.add(ASSETS_DEFAULT_FOLDER + devicePath + fileName);
        list.add(ASSETS_DEFAULT_FOLDER + fileName);
        return list;
    }

    /**
     * Takes the shorter screen side in inches. For example, 1080x1920 pixels at 420 dpi gives
     * about 2.57 and 4.57 inches; the minimum, 2.57, is under 3, so the phone path is chosen. As a
     * side effect it sets the static scale heights used by the scene and CSS engines.
     */
    private static String getDevicePath(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float smallestScreenSizeInches = Math.min(displayMetrics.widthPixels / displayMetrics.xdpi, displayMetrics.heightPixels
                / displayMetrics.ydpi);

        if (smallestScreenSizeInches < MIN_DISPLAY_HEIGHT_INCHES_FOR_TABLET_UI) {
            XMLSceneUtils.fixedScaleHeight = 320;
            XMLSceneUtils.textScaleHeight = 1.0f;
            CSSEngine.fixedScaleHeight = 320;
            CSSEngine.textScaleHeight = 1.0f;
            return phonePath;
        } else {
            XMLSceneUtils.fixedScaleHeight = 768;
            XMLSceneUtils.textScaleHeight = 0.98f;
            CSSEngine.fixedScaleHeight = 768;
            CSSEngine.textScaleHeight = 0.98f;
            return tabletPath;
        }
    }

   

    /**
     * Creates the single instance lazily, checking again inside the lock so concurrent first calls
     * construct only one.
     */
    public static RaveAssetsContext getInstance() {
        if (instance == null) {
            synchronized (syncObject) {
                if (instance == null) {
                    instance = new RaveAssetsContext();
                }
            }
        }
        return instance;
    }

    /**
     * Resets the caches before storing the new locale and orientation, so the next lookups rebuild
     * their paths from the new values. The skin folder path is resolved only once.
     */
    private void updateConfig(Context context) {
        if (context == null) {
            return;
        }

        Configuration config = context.getResources().getConfiguration();
        int newOrientation = config.orientation;
        Locale newLocale = config.locale;
        if (locale == null || !locale.equals(newLocale) || orientation != newOrientation) {
            resetCachedResources();
            this.locale = newLocale;
            this.orientation = newOrientation;
            initUnzippedSkinFolderPath(context);
        }
    }

    /**
     * Empties the strings map, the path and suffix caches and the three providers, so the next
     * lookup recomputes everything except the static scale list.
     */
    public void resetCachedResources() {
        if (stringsMap != null) {
            stringsMap.clear();
            stringsMap = null;
        }
        possiblePathLists.clear();
        mImageProvider.reset();
        mXmlSceneProvider.reset();
        mCssProvider.reset();
        possibleFileSuffixListByExtensionHash.clear();
    }

    @Override
    public Collection<Qualifier> getCss(Context context, String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            return null;
        }

        updateConfig(context);
        return mCssProvider.getCss(context, name);
    }

    @Override
    public InputStream getFile(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }

        updateConfig(context);
        // The returned stream is opened here and handed to the caller, who must close it.
        FileLoadingResult res = getFileInputStream(context, fileName);
        if (res == null) {
            return null;
        }
        return res.inputStream;
    }

    /**
     * Known multi-part extensions are matched before the generic one, so "a.9.png" yields ".9.png"
     * rather than ".png"; supportedExtensions must keep ".9.png" ahead of ".png" while the check
     * remains endsWith-first-match.
     */
    private static String getFileExtension(String fileName) {
        for (String extension : supportedExtensions) {
            if (fileName.endsWith(extension)) {
                return extension;
            }
        }

        String extension = Files.getFileExtension(fileName);
        if (TextUtils.isEmpty(extension)) {
            return "";
        }

        return "." + extension;
    }

    /**
     * Passing null as the folder makes the path list use the resource roots directly, with no
     * sub-folder.
     */
    private FileLoadingResult getFileInputStream(Context context, String fileName) {
        ArrayList<FileInfo> possibleFileList = getPossibleFiles(context, fileName, null);
        return loadFile(context, possibleFileList);
    }

    /**
     * A hit in the skin folder shadows a bundled asset with the same relative path. Bundled assets
     * are searched only when the skin has none or no skin exists.
     */
    private FileLoadingResult loadFile(Context context, ArrayList<FileInfo> possibleFileList) {
        if (hasSkinFolderPath()) {
            FileLoadingResult result = loadFile(context, possibleFileList, false);
            if (result != null) {
                return result;
            }
        }
        return loadFile(context, possibleFileList, true);
    }

    /**
     * Candidates are tried in list order, folder first and then suffix, and the first stream that
     * opens is returned together with its path and scale density.
     */
    private FileLoadingResult loadFile(Context context, ArrayList<FileInfo> possibleFileList, boolean fromAssets) {
        if (possibleFileList == null) {
            return null;
        }

        InputStream is;
        for (FileInfo fi : possibleFileList) {
            if (fromAssets) {
                is = getFileFromAssets(context, fi.value);
            } else {
                is = getFileFromUnzippedFolder(context, fi.value);
            }
            if (is != null) {
                return new FileLoadingResult(is, fi.value, fi.density, fromAssets);
            }
        }
        return null;
    }

    private ArrayList<FileInfo> getPossibleFiles(Context context, String fileName, String fontsDir) {
        String fileSuffix;

        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        fileSuffix = getFileExtension(fileName);

        if (!TextUtils.isEmpty(fileName)) {
            fileName = fileName.substring(0, fileName.length() - fileSuffix.length());
        }

        ArrayList<String> possiblePathList = getPossiblePathList(context, fontsDir);
        ArrayList<SuffixInfo> possibleFileSuffixList = getPossibleFileSuffixList(context, fileSuffix);

        // Capacity is exactly the product, six folders times the number of suffixes.
        ArrayList<FileInfo> possibleFileList = new ArrayList<FileInfo>(possiblePathList.size() * possibleFileSuffixList.size());
        for (String fp : possiblePathList) {
            StringBuilder name = new StringBuilder(fp.length() + fileName.length());
            name.append(fp).append(fileName);
            String fullName = name.toString();
            for (SuffixInfo si : possibleFileSuffixList) {
                name = new StringBuilder(fullName);
                name.append(si.value).append(fileSuffix);

                possibleFileList.add(new FileInfo(si.density, name.toString()));
            }
        }

        return possibleFileList;
    }

    /**
     * For a non-image such as "main.xml" in portrait, the only scale is 1, which has an empty
     * marker, so the suffixes are just "_portrait" and "". That yields "main_portrait.xml" before
     * "main.xml" in each folder.
     */
    private ArrayList<SuffixInfo> getPossibleFileSuffixList(Context context, String fileSuffix) {

        ArrayList<SuffixInfo> result = possibleFileSuffixListByExtensionHash.get(fileSuffix);
        if (result != null) {
            return result;
        }

        result = new ArrayList<SuffixInfo>();

        String osStr = getOrientationStr(orientation);

        List<ScaleInfo> possibleScaleList = getPossibleScaleList(context, fileSuffix);
        // Only non-images arrive here with an empty list, and theirs is a new list, so the add
        // never touches the shared static image scale list, which always holds at least one entry.
        if (possibleScaleList.size() == 0) {
            possibleScaleList.add(createScale(1));
        }

        // Orientation-qualified suffixes are added before the plain ones so they win when both
        // files exist.
        addSuffix(result, possibleScaleList, osStr);
        addSuffix(result, possibleScaleList, "");

        possibleFileSuffixListByExtensionHash.put(fileSuffix, result);
        return result;
    }

    private static void addSuffix(List<SuffixInfo> result, List<ScaleInfo> possibleScaleList, String suffix) {
        for (ScaleInfo si : possibleScaleList) {
            result.add(new SuffixInfo(si.density, suffix + si.value));
        }

    }

    private static List<ScaleInfo> getPossibleScaleList(Context context, String fileSuffix) {
        if (isImage(fileSuffix)) {
            return getPossibleScaleList(context);
        }

        return new ArrayList<ScaleInfo>();
    }

    private static boolean isImage(String fileSuffix) {
        return pngExtension.equals(fileSuffix) || ninePngExtension.equals(fileSuffix);
    }

    /**
     * Searches from the device scale up to the maximum, then downward. Density 1.5 truncates to 1
     * and gives [1, 2]; density 3.0 is capped to 2 and gives [2, 1]; density 0.75 is raised to 1.
     */
    private static ArrayList<ScaleInfo> getPossibleScaleList(Context context) {
        if (possibleScaleList != null) {
            return possibleScaleList;
        }

        float deviceScale = getDeviceDensity(context);

        int deviceScaleInt = Float.valueOf(deviceScale).intValue();
        if (deviceScaleInt < 1) {
            deviceScaleInt = 1;
        }

        if (deviceScaleInt > IMAGE_SCALE_MAX_VALUE) {
            deviceScaleInt = IMAGE_SCALE_MAX_VALUE;
        }
        possibleScaleList = new ArrayList<ScaleInfo>();
        for (int i = deviceScaleInt; i <= IMAGE_SCALE_MAX_VALUE; i++) {
            possibleScaleList.add(createScale(i));
        }
        for (int i = deviceScaleInt - 1; i > 0; i--) {
            possibleScaleList.add(createScale(i));
        }
        return possibleScaleList;
    }

    private static float getDeviceDensity(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.density;
    }

    private static ScaleInfo createScale(int density) {
        // Density 1 gives an empty marker and density 2 gives "@2x".
        String valueStr = density < IMAGE_SCALE_MAX_VALUE ? "" : String.format(IMAGE_SCALE_PATTERN, density);
        return new ScaleInfo(density, valueStr);
    }

    /**
     * An IOException means the asset is absent. Returning null lets the search loop move on to the
     * next candidate.
     */
    private static InputStream getFileFromAssets(Context context, String fileName) {
        try {
            return context.getAssets().open(fileName);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Callers check hasSkinFolderPath first, since a null folder path would be concatenated as
     * text. The exists check skips missing candidates without throwing.
     */
    private InputStream getFileFromUnzippedFolder(Context context, String fileName) {
        String filePath = unzippedSkinFolderPath + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            try {
                InputStream inputStream = new FileInputStream(file);
                return inputStream;
            } catch (FileNotFoundException e) {
                RaveLog.e(TAG, "File Not Found in downloaded bundle" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Set at most once. Later configuration changes keep the first path that was found.
     */
    private void initUnzippedSkinFolderPath(Context context) {
        if (unzippedSkinFolderPath == null) {
            String skinPath = Constants.getSkinDefaultDirectoryPath(context);
            if (skinPath != null) {
                unzippedSkinFolderPath = skinPath + File.separator;
            }
        }
    }

    private boolean hasSkinFolderPath() {
        return unzippedSkinFolderPath != null;
    }

    @Override
    public Bitmap getImage(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        updateConfig(context);
        // Delegates to the image provider, which can reuse its cached results until
        // resetCachedResources clears them.
        return mImageProvider.getImage(context, fileName);
    }

    /**
     * Unlike getImage, this skips the provider cache, decoding a new bitmap each
     * call. The stream is not closed here.
     */
    public Bitmap loadImage(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        updateConfig(context);
        FileLoadingResult res = getFileInputStream(context, fileName);
        if (res == null || res.inputStream == null) {
            return null;
        }
        return BitmapFactoryInstrumentation.decodeStream(res.inputStream);
    }

    @Override
    public CharSequence getString(Context context, CharSequence key) {
        // Returns the key itself for empty keys or missing entries, so an untranslated key shows
        // as its own text.
        if (context == null || TextUtils.isEmpty(key)) {
            return key;
        }
        updateConfig(context);
        if (stringsMap == null) {
            loadStringsMap(context);
        }
        // Map keys are Strings, so only a String key matches by equals; another CharSequence type
        // with the same characters misses and falls back to the key.
        String result = stringsMap.get(key);
        if (result == null) {
            return key;
        }
        return result;
    }

    @Override
    public Typeface getFont(Context context, String val, int style) {
        if (context == null || TextUtils.isEmpty(val)) {
            return null;
        }
        updateConfig(context);

        // Capitalizes the first letter and each letter after a space or hyphen, so "open
        // sans-bold" becomes "Open Sans-Bold" before the file lookup.
        char[] symbols = val.toCharArray();
        for (int i = 0; i < symbols.length; i++) {
            if (i == 0 || symbols[i - 1] == ' ' || symbols[i - 1] == '-') {
                symbols[i] = Character.toUpperCase(symbols[i]);
            }
        }

        val = new String(symbols);

        Typeface tempTF = null;
        Typeface typeFace = null;
        try {
            // Font files in the skin take precedence; bundled assets are tried only when the skin
            // has none.
            String path = findResourceInSkin(context, val, ttfExtension, FONTS_DIR);
            if (path != null) {
                tempTF = Typeface.createFromFile(path);

            }

            if (tempTF == null) {
                path = findResourceInAssets(context, val, ttfExtension, FONTS_DIR);
                if (path != null) {
                    tempTF = Typeface.createFromAsset(context.getAssets(), path);

                }
            }

            if (tempTF != null) {
                typeFace = tempTF;
            }
        } catch (RuntimeException ex) {
            // If the font cannot be loaded, fall back to the default system font.
        }

        // A null family makes Typeface.create return the default font in the requested style,
        // which is the fallback when no font file was found or loading threw.
        if (typeFace == null) {
            typeFace = Typeface.create((Typeface) null, style);
        } else {
            typeFace = Typeface.create(typeFace, style);
        }

        return typeFace;
    }

    /**
     * The extension is appended to each candidate here, since the font name passed in has none.
     * The first existing file's absolute path is returned.
     */
    private String findResourceInSkin(Context context, String val, String ext, String folder) {
        ArrayList<FileInfo> possibleFileList = getPossibleFiles(context, val, folder);

        if (hasSkinFolderPath()) {
            for (FileInfo fi : possibleFileList) {
                File f = new File(unzippedSkinFolderPath + fi.value + ext);
                if (f.exists()) {
                    return f.getAbsolutePath();
                }
            }
        }

        return null;
    }

    /**
     * Opens and immediately closes each candidate only to test that it exists, then returns the
     * relative asset path that createFromAsset expects.
     */
    private String findResourceInAssets(Context context, String val, String ext, String folder) {
        ArrayList<FileInfo> possibleFileList = getPossibleFiles(context, val, folder);
        for (FileInfo fi : possibleFileList) {
            InputStream inStr = null;
            try {
                inStr = context.getAssets().open(fi.value + ext);
                inStr.close();
                return fi.value + ext;
            } catch (IOException e) {
            }
        }

        return null;
    }

    @Override
    public XMLSceneViewBuilder getXmlScene(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return null;
        }
        updateConfig(context);
        return mXmlSceneProvider.getXmlScene(context, key);
    }

    /**
     * Walks candidates from least to most specific, and later puts replace earlier ones, so with
     * default "ok":"OK" and fr "ok":"D'accord" the French value wins. Skin files are parsed after
     * all bundled ones, so they override them.
     */
    private void loadStringsMap(Context context) {
        stringsMap = new HashMap<CharSequence, String>();
        InputStream is = null;
        ArrayList<FileInfo> fileList = getPossibleFiles(context, stringsFileName, null);
        for (int i = fileList.size() - 1; i >= 0; i--) {
            is = getFileFromAssets(context, fileList.get(i).value);
            if (is != null) {
                String stringsJSON = readStreamToString(is);
                parseStringsJSON(stringsJSON);
            }
        }

        for (int i = fileList.size() - 1; i >= 0; i--) {
            if (hasSkinFolderPath()) {
                is = getFileFromUnzippedFolder(context, fileList.get(i).value);
            }

            if (is != null) {
                String stringsJSON = readStreamToString(is);
                parseStringsJSON(stringsJSON);
            }

        }

    }

    /**
     * Keeps only string values; numbers, objects and arrays are skipped. Malformed JSON is logged,
     * and entries from files already parsed remain.
     */
    private void parseStringsJSON(String stringsJSON) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(stringsJSON);
            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                Object key = iter.next();
                if (key instanceof String) {
                    Object val = jsonObj.get((String) key);
                    if (val instanceof String) {
                        stringsMap.put((String) key, (String) val);
                    }
                }
            }
        } catch (JSONException e) {
            RaveLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Lines are joined without newline characters. JSON tolerates this because line breaks are
     * only whitespace between its tokens. A read error is logged and whatever text was read so far
     * is returned.
     */
    private static String readStreamToString(InputStream is) {
        InputStreamReader inputStreamReader = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            RaveLog.e(TAG, e.getMessage(), e);
        }
        return sb.toString();
    }

    /**
     * Landscape gives "_landscape"; any other value, including the initial -1, gives "_portrait".
     */
    private static String getOrientationStr(int orientation) {
        StringBuilder result = new StringBuilder();
        result.append(orientationIndentificatorDelimiter);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            result.append(landscape);
        } else {
            result.append(portrait);
        }

        return result.toString();
    }

    /**
     * A filename suffix (orientation plus scale marker) paired with the scale density it
     * represents.
     */
    private static final class SuffixInfo {

        private final int density;

        private final String value;

        private SuffixInfo(int density, String value) {
            super();
            this.density = density;
            this.value = value;
        }
    }

    private static final class ScaleInfo {

        private final int density;

        private final String value;

        private ScaleInfo(int density, String value) {
            super();
            this.density = density;
            this.value = value;
        }
    }

    /**
     * One full candidate path without its extension, paired with the scale density of its marker.
     */
    private static final class FileInfo {
        private final int density;

        private final String value;

        private FileInfo(int density, String value) {
            super();
            this.density = density;
            this.value = value;
        }

        @Override
        public String toString() {
            return "FileInfo{" +
                    "value='" + value + '\'' +
                    '}';
        }
    }

    /**
     * Records the opened stream and where it came from: the path, the scale density and whether it
     * was a bundled asset or a skin file.
     */
    private static final class FileLoadingResult {

        private final InputStream inputStream;

        private final String fileName;

        private final int density;

        private final boolean isFromAssets;

        private FileLoadingResult(InputStream inputStream, String fileName, int density, boolean isFromAssets) {
            super();
            this.inputStream = inputStream;
            this.density = density;
            this.fileName = fileName;
            this.isFromAssets = isFromAssets;
        }
    }

}
