package com.valrabex.cssengine.style;

import com.valrabex.cssengine.ICSSAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * One rule of a style sheet for one selector ("#id", ".class" or a tag name) and one state, with
 * its attributes in the order written.
 */
public class Qualifier {
    private final String name;
    private final String state;
    private final List<ICSSAttribute> attributes = new ArrayList<>();

    public Qualifier(String name, String state) {
        this.name = name;
        this.state = state == null ? States.Default.stateName : state;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public List<ICSSAttribute> getAttributes() {
        return attributes;
    }

    public void addAttribute(ICSSAttribute attribute) {
        attributes.add(attribute);
    }

    @Override
    public String toString() {
        return name + ":" + state + attributes;
    }
}
