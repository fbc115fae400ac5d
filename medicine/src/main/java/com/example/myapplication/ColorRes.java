package com.example.myapplication;

/** Colour resources under the names the code uses. */
public class ColorRes {
    public static final int purple_200 = R.color.purple_200;
}
