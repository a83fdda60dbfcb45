/*
 * Stand-in for Bugsnag's breadcrumb types, not project code.
 */
package com.bugsnag.android;

public enum BreadcrumbType {
    ERROR, LOG, MANUAL, NAVIGATION, PROCESS, REQUEST, STATE, USER
}
