package com;

import android.content.Context;

import java.io.InputStream;

import np.dcc.protect.EntryPoint;

/**
 * Native methods cannot be called until this class has loaded and run its static initializer.
 */
public class save {
    private static String path = "";
    private static String r0 = "data0";
    private static String r1 = "data1";
    private static String r2 = "data2";

    static {
        // Runs once, when the class loads, before any native method below can be called.
        EntryPoint.stub(11);
    }

    public native static void a(Context c);

    private native static boolean ch(Context c);

    private native static String d(int id, Context c);

    private native static InputStream is(int id, Context c);

    private native static String o(String name);

    private native static boolean obb(Context c);

    private native static boolean r(int id, Context c);

    private native static void unZip(int id, Context c);
}
