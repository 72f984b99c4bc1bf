/*
 * Holds a server reply and converts it to and from a JSON string, using a new Gson each time;
 * fromParcelableString returns null for null input.
 */
package com.prireren.android_camera_module.api.response;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Data representation of server's response
 * latex - LaTeX markup
 * error - in case of error
 */
public class DetectionResult {

    public ArrayList<String> latex_list;
    public String latex;
    public String wolfram;
    public String error;

    public String toParcelableString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static DetectionResult fromParcelableString(String input) {
        if (input == null)
            return null;
        Gson gson = new Gson();
        return gson.fromJson(input, DetectionResult.class);
    }
    /**
     * True when any latex_list entry contains \int, \lim, \array or \sum, e.g. "\sum_{i} i"; a
     * null list gives false.
     */
    public boolean containsIntegral() {
        if (latex_list != null) {
            for (String expression : latex_list) {
                if (expression.contains("\\int") || expression.contains("\\lim") ||
                        expression.contains("\\array") || expression.contains("\\sum")) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Both an empty string and null count as no Wolfram result.
     */
    public boolean containsWolfram() {
        return wolfram != null && !wolfram.isEmpty();
    }
}
