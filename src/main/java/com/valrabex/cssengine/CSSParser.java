package com.valrabex.cssengine;

import android.util.Log;

import com.valrabex.cssengine.attribute.CSSBackground;
import com.valrabex.cssengine.attribute.CSSBackgroundRepeat;
import com.valrabex.cssengine.attribute.CSSColor;
import com.valrabex.cssengine.attribute.CSSDimension;
import com.valrabex.cssengine.attribute.CSSDisplay;
import com.valrabex.cssengine.attribute.CSSFontFamily;
import com.valrabex.cssengine.attribute.CSSFontSize;
import com.valrabex.cssengine.attribute.CSSHeight;
import com.valrabex.cssengine.attribute.CSSLeft;
import com.valrabex.cssengine.attribute.CSSPadding;
import com.valrabex.cssengine.attribute.CSSTextAlign;
import com.valrabex.cssengine.attribute.CSSTop;
import com.valrabex.cssengine.attribute.CSSWidth;
import com.valrabex.cssengine.style.Qualifier;
import com.valrabex.cssengine.style.States;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a style sheet: rules "selector[, selector] { property: value; ... }" with comments. A
 * selector is one "#id", ".class" or tag name, optionally with a state (":pressed"); in a compound
 * selector the last part counts. Unknown properties are skipped.
 */
public final class CSSParser {
    private static final String TAG = "CSSParser";

    private static final Map<String, Class<? extends ICSSAttribute>> ATTRIBUTES = new HashMap<>();

    static {
        ATTRIBUTES.put("width", CSSWidth.class);
        ATTRIBUTES.put("height", CSSHeight.class);
        ATTRIBUTES.put("left", CSSLeft.class);
        ATTRIBUTES.put("top", CSSTop.class);
        ATTRIBUTES.put("background", CSSBackground.class);
        ATTRIBUTES.put("background-color", CSSBackground.class);
        ATTRIBUTES.put("background-image", CSSBackground.class);
        ATTRIBUTES.put("color", CSSColor.class);
        ATTRIBUTES.put("font-family", CSSFontFamily.class);
        ATTRIBUTES.put("font-size", CSSFontSize.class);
        ATTRIBUTES.put("text-align", CSSTextAlign.class);
        ATTRIBUTES.put("display", CSSDisplay.class);
        ATTRIBUTES.put("padding", CSSPadding.class);
        ATTRIBUTES.put("visibility", CSSDisplay.class);
    }

    private CSSParser() {
    }

    public static Collection<Qualifier> parseStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return parse(out.toString("UTF-8"));
    }

    public static Collection<Qualifier> parse(String css) {
        List<Qualifier> result = new ArrayList<>();
        String text = css.replaceAll("(?s)/\\*.*?\\*/", "");
        int position = 0;
        while (true) {
            int open = text.indexOf('{', position);
            if (open < 0) {
                break;
            }
            int close = text.indexOf('}', open);
            if (close < 0) {
                break;
            }
            String selectors = text.substring(position, open).trim();
            String body = text.substring(open + 1, close);
            position = close + 1;
            for (String selector : selectors.split(",")) {
                Qualifier qualifier = createQualifier(selector.trim());
                if (qualifier == null) {
                    continue;
                }
                for (String declaration : body.split(";")) {
                    int colon = declaration.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    ICSSAttribute attribute = createAttribute(declaration.substring(0, colon).trim().toLowerCase(),
                            declaration.substring(colon + 1).trim());
                    if (attribute != null) {
                        qualifier.addAttribute(attribute);
                    }
                }
                result.add(qualifier);
            }
        }
        return result;
    }

    private static Qualifier createQualifier(String selector) {
        if (selector.length() == 0) {
            return null;
        }
        String[] parts = selector.split("\\s+");
        String last = parts[parts.length - 1];
        String state = null;
        int colon = last.indexOf(':');
        if (colon > 0) {
            States parsed = States.fromName(last.substring(colon + 1));
            if (parsed == null) {
                Log.w(TAG, "Unknown state in selector " + selector);
                return null;
            }
            state = parsed.stateName;
            last = last.substring(0, colon);
        }
        return new Qualifier(last, state);
    }

    public static ICSSAttribute createAttribute(String name, String value) {
        if ("background-repeat".equals(name)) {
            CSSBackground background = new CSSBackground();
            background.setTileMode(CSSBackgroundRepeat.parse(value));
            return background;
        }
        if ("background-size".equals(name) || "background-position".equals(name)) {
            String[] values = value.split("\\s+");
            CSSDimension first = CSSDimension.parse(values[0]);
            CSSDimension second = CSSDimension.parse(values.length > 1 ? values[1] : values[0]);
            CSSBackground background = new CSSBackground();
            if ("background-size".equals(name)) {
                background.setSize(first, second);
            } else {
                background.position(first, second);
            }
            return background;
        }
        Class<? extends ICSSAttribute> clazz = ATTRIBUTES.get(name);
        if (clazz == null) {
            Log.w(TAG, "Unknown CSS property " + name);
            return null;
        }
        try {
            ICSSAttribute attribute = clazz.newInstance();
            attribute.setupValue(value);
            return attribute;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
