package com.cydelix.ncmj.example;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.cydelix.ncmj.third.wx.WechatUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import wechatapp.WechatApp;

/**
 * The start: does Unity's part and no more. It makes an activity the current one, calls the
 * WechatUtil entry named by the first argument with the others (a screenshot share takes the PNG
 * that Unity would have written instead), lets the WeChat stand-in answer, and prints what WeChat
 * received and each UnitySendMessage call. Robolectric runs it, as a JUnit class, from main.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    public static void main(String[] args)
    {
        System.setProperty("unity.example.args", String.join("\u0000", args));
        Result result = JUnitCore.runClasses(UnityExample.class);
        for (Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void callWechatUtil() throws Exception
    {
        String[] args = System.getProperty("unity.example.args").split("\u0000", -1);
        String entry = args[0];
        String[] strings = Arrays.copyOfRange(args, 1, args.length);
        File sharePNG = new File(Environment.getExternalStorageDirectory(), "Android/data/com.cydelix.ncmj/files/ShareView.png");
        boolean screenshot = entry.startsWith("ShareScreenshot") && strings.length > 0;
        if (screenshot)
        {
            sharePNG.getParentFile().mkdirs();
            Files.copy(new File(strings[0]).toPath(), sharePNG.toPath(), StandardCopyOption.REPLACE_EXISTING);
            strings = new String[0];
        }

        WechatApp.install();
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        Class<?>[] types = new Class<?>[strings.length];
        Arrays.fill(types, String.class);
        WechatUtil.class.getMethod(entry, types).invoke(null, (Object[]) strings);

        BaseReq request = WechatApp.answer();
        System.out.println("WeChat received: " + describe(request));
        if (screenshot)
        {
            System.out.println("ShareView.png deleted: " + !sharePNG.exists());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            System.out.println("Unity received: " + item.msg);
        }
    }

    private static String describe(BaseReq request)
    {
        if (request instanceof SendAuth.Req)
        {
            SendAuth.Req auth = (SendAuth.Req) request;
            return "login, scope " + auth.scope + ", state " + auth.state + "; answered with code " + ((SendAuth.Resp) WechatApp.response).code;
        }
        if (request instanceof SendMessageToWX.Req)
        {
            SendMessageToWX.Req share = (SendMessageToWX.Req) request;
            String shared;
            if (share.message.mediaObject instanceof WXWebpageObject)
            {
                shared = "title " + share.message.title + ", description " + share.message.description
                        + ", url " + ((WXWebpageObject) share.message.mediaObject).webpageUrl;
            }
            else
            {
                byte[] image = ((WXImageObject) share.message.mediaObject).imageData;
                shared = "image " + size(image);
            }
            return "share to scene " + share.scene + ", " + shared + ", thumbnail " + size(share.message.thumbData);
        }
        if (request instanceof PayReq)
        {
            PayReq pay = (PayReq) request;
            return "pay, appId " + pay.appId + ", partnerId " + pay.partnerId + ", prepayId " + pay.prepayId
                    + ", packageValue " + pay.packageValue + ", nonceStr " + pay.nonceStr + ", timeStamp "
                    + pay.timeStamp + ", sign " + pay.sign;
        }
        return "nothing";
    }

    private static String size(byte[] image)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        return options.outWidth + " x " + options.outHeight + " px, " + image.length + " bytes";
    }
}
