/*
 * Declares a public class with no members and no behavior.
 */
package com.talrivex.lybus.config;

public class AppApi {
}
