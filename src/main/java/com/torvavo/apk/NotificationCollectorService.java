/*
 * Declares an empty class with no members or behavior.
 */
package com.torvavo.apk;

public class NotificationCollectorService {}
