/*
 * Public integer fields for a box's height, width and top-left x and y.
 */
package com.prireren.android_camera_module.api.response;

public class Position {
    public static String FIELD_NAME = "position";

    public int height;
    public int width;
    public int top_left_x;
    public int top_left_y;
}
