/*
 * Holds one mutable static string, null until some code assigns it, shared across the process.
 */
package com.lorlemex.activity;

public class MintGlobalVariables {
    public static String CURRENT_ACTIVITY = null;
}
