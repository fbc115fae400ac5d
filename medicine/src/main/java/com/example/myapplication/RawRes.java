package com.example.myapplication;

/** Raw resources under the names the code uses. */
public class RawRes {
    public static final int alarm = R.raw.alarm;
}
