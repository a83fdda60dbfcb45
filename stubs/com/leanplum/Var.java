/*
 * Stand-in for a Leanplum variable (com.leanplum.Var), not project code: a named value with its
 * default; the stand-in service never changes it.
 */
package com.leanplum;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Var<T> {
    private static final Map<String, Var<?>> sVars = new ConcurrentHashMap<>();

    private final String name;
    private final String kind;
    private volatile T value;

    private Var(String name, T defaultValue, String kind) {
        this.name = name;
        this.value = defaultValue;
        this.kind = kind;
    }

    public static <T> Var<T> define(String name, T defaultValue, String kind) {
        Var<T> var = new Var<>(name, defaultValue, kind);
        sVars.put(name, var);
        return var;
    }

    public String name() {
        return name;
    }

    public String kind() {
        return kind;
    }

    public T value() {
        return value;
    }
}
