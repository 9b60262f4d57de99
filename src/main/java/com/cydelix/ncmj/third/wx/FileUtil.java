/*
 * Deletes the screenshot kept at a fixed path under external storage; returns false when the file
 * was absent or couldn't be removed.
 */
package com.cydelix.ncmj.third.wx;

import android.os.Environment;

import java.io.File;

/**
 * Files that Unity writes for the WeChat shares.
 */
public class FileUtil
{
    /**
     * Deletes the screenshot that WechatUtil.shareImage reads, so each share needs a fresh one.
     */
    public static boolean deleteSharePNGFile()
    {
        File file = new File(Environment.getExternalStorageDirectory(), "Android/data/com.cydelix.ncmj/files/ShareView.png");
        return file.delete();
    }
}
