/*
 * Empty settings type; factories hand an instance to the monitors they create.
 */
package com.pelvatix.sdk.android;

final class MonitorSettings {
}
