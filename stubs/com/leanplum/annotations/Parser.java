/*
 * Stand-in for the Leanplum SDK's annotation parser (com.leanplum.annotations.Parser), not project
 * code: the stand-in defines variables only through Var.define, so objects bring none.
 */
package com.leanplum.annotations;

public class Parser {
    public static void parseVariables(Object... instances) {
    }
}
