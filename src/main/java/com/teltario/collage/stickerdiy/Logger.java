/*
 * Writes debug messages tagged "StickMaker:" plus the short class name, only when
 * StickerDIYUtils.LOG is set.
 */
package com.teltario.collage.stickerdiy;

import android.util.Log;

public class Logger {
    public static void d(Class<?> cls, String msg) {
        String tag = parserClassName(cls);
        if(StickerDIYUtils.LOG)Log.d("StickMaker:"+tag,msg);
    }
    /**
     * Keeps the text between the last '.' and the last '$', so com.example.Outer$Inner gives Outer
     * and Outer$Mid$Inner gives Outer$Mid.
     */
    private static String parserClassName(Class<?> cls) {
        int frontIndex = cls.getName().lastIndexOf('.') + 1;
        int lastIndex = cls.getName().lastIndexOf('$');
        String className;
        if(lastIndex != -1){
            className = cls.getName().substring(frontIndex ,lastIndex);
        }else {
            className = cls.getName().substring(frontIndex);
        }
        return className;
    }
}
