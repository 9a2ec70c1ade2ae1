/*
 * Holds a compile-time debug switch that the application reads to set logging mode.
 */
package com.mellatec.dafan;

public final class AppConfig {

    public static final boolean DEBUG = false;

}
