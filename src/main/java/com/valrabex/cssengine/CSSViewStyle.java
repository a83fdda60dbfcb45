package com.valrabex.cssengine;

import com.valrabex.cssengine.style.CSSStyle;
import com.valrabex.cssengine.style.Qualifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The selectors a view answers to ("#id", ".class", a tag name) and the engine's rules for them.
 * Rules apply in the order: tag and class rules, then id rules, each in the order loaded, so an id
 * rule wins over a class rule and a later file wins over an earlier one.
 */
public class CSSViewStyle {
    private final CSSEngine engine;
    private final List<String> qualifierNames = new ArrayList<>();
    private final List<Qualifier> qualifiers = new ArrayList<>();

    public CSSViewStyle(CSSEngine engine) {
        this.engine = engine;
    }

    public void addQualifier(String name) {
        if (name == null) {
            return;
        }
        name = name.trim();
        if (name.length() > 0 && !qualifierNames.contains(name)) {
            qualifierNames.add(name);
        }
    }

    /** Collects the engine's current rules for this view's selectors. */
    public void update() {
        qualifiers.clear();
        for (int pass = 0; pass < 2; pass++) {
            for (String name : qualifierNames) {
                if ((name.charAt(0) == '#') == (pass == 1)) {
                    qualifiers.addAll(engine.getQualifiers(name));
                }
            }
        }
    }

    public void fillStyle(CSSStyle style) {
        for (Qualifier qualifier : qualifiers) {
            Set<ICSSAttribute> attributes = style.stateAttributes.get(qualifier.getState());
            if (attributes == null) {
                attributes = new HashSet<>();
                style.stateAttributes.put(qualifier.getState(), attributes);
            }
            for (ICSSAttribute attribute : qualifier.getAttributes()) {
                ICSSAttribute existing = null;
                for (ICSSAttribute a : attributes) {
                    if (a.getClass() == attribute.getClass()) {
                        existing = a;
                        break;
                    }
                }
                if (existing != null) {
                    attribute.override(existing);
                } else {
                    attributes.add(attribute.clone());
                }
            }
        }
    }
}
