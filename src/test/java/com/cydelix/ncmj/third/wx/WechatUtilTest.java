package com.cydelix.ncmj.third.wx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import wechatapp.WechatApp;

/**
 * Each job goes from WechatUtil through the WeChat stand-in and the entry activity back to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatUtilTest
{
    /**
     * Pay's arguments in call order: appId, partnerId, prepayId, packageValue, nonceStr,
     * timeStamp, sign. payOrder passes them, and the pay test reads the request fields back in the
     * same order.
     */
    private static final String[] ORDER = {"wxapp", "1900000109", "wx2014102720093955", "Sign=WXPay", "nonce", "1412000000", "C380BEC2"};

    /**
     * The path that FileUtil.deleteSharePNGFile removes and the screenshot shares read.
     */
    private final File sharePNG = new File(Environment.getExternalStorageDirectory(), "Android/data/com.cydelix.ncmj/files/ShareView.png");

    @Before
    public void startUnity() throws Exception
    {
        WechatApp.install();
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void resetWechat()
    {
        WechatApp.paid = false;
        WechatApp.errCode = BaseResp.ErrCode.ERR_OK;
    }

    @Test
    public void loginSendsWechatsCodeToUnity() throws Exception
    {
        WechatUtil.login();

        SendAuth.Req request = (SendAuth.Req) WechatApp.answer();
        assertEquals("snsapi_userinfo", request.scope);
        String code = ((SendAuth.Resp) WechatApp.response).code;
        assertUnity("GlobalMono.HandleWechatLoginSuccess(" + code + ")");
    }

    @Test
    public void webPageShareReachesWechat() throws Exception
    {
        WechatUtil.ShareWechatTimeLine("Title", "Desc", "https://example.com/ncmj");

        SendMessageToWX.Req request = (SendMessageToWX.Req) WechatApp.answer();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, request.scene);
        assertEquals("Title", request.message.title);
        assertEquals("Desc", request.message.description);
        assertEquals("https://example.com/ncmj", ((WXWebpageObject) request.message.mediaObject).webpageUrl);
        // assertSize decodes the bytes, so this also proves that thumbData is a readable image.
        assertSize(110, 110, request.message.thumbData);
        assertUnity("GlobalMono.HandleWechatShareSuccess()");
    }

    @Test
    public void screenshotShareSendsImageAndDeletesIt() throws Exception
    {
        writeSharePNG();
        WechatUtil.ShareScreenshotToWechatSession();

        SendMessageToWX.Req request = (SendMessageToWX.Req) WechatApp.answer();
        assertEquals(SendMessageToWX.Req.WXSceneSession, request.scene);
        assertSize(1280, 720, ((WXImageObject) request.message.mediaObject).imageData);
        assertSize(138, 75, request.message.thumbData);
        // The share removes the PNG it read.
        assertFalse(sharePNG.exists());
        assertUnity("GlobalMono.HandleWechatShareSuccess()");
    }

    @Test
    public void payIsAnsweredUnpaidWithWechatsErrStr() throws Exception
    {
        payOrder();

        PayReq request = (PayReq) WechatApp.answer();
        assertArrayEquals(ORDER, new String[] {request.appId, request.partnerId, request.prepayId, request.packageValue,
                request.nonceStr, request.timeStamp, request.sign});
        assertUnity("GlobalMono.HandleWechatPayFailed(unpaid)");
    }

    @Test
    public void paidAnswerIsAPaySuccess() throws Exception
    {
        WechatApp.paid = true;
        payOrder();
        WechatApp.answer();

        assertUnity("GlobalMono.HandleWechatPaySuccess()");
    }

    @Test
    public void bitmapSizeIsItsByteCount()
    {
        // ARGB_8888 uses 4 bytes a pixel: 110 x 110 x 4 = 48400.
        assertEquals(48400, WechatUtil.getBitmapSize(Bitmap.createBitmap(110, 110, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void withoutWechatEveryJobFails() throws Exception
    {
        // With the package gone the SDK sees no WeChat, so all four jobs fail before starting it
        // and answer() finds nothing. The screenshot is still written so that its share fails for
        // the missing app, not the missing file.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(WechatApp.PACKAGE);
        writeSharePNG();

        WechatUtil.login();
        WechatUtil.ShareWechatSession("Title", "Desc", "https://example.com/ncmj");
        WechatUtil.ShareScreenshotToWechatTimeLine();
        payOrder();

        assertNull(WechatApp.answer());
        assertUnity("GlobalMono.HandleWechatLoginFailed(请先安装微信)", "GlobalMono.HandleWechatShareFailed(请先安装微信)",
                "GlobalMono.HandleWechatShareFailed(请先安装微信)", "GlobalMono.HandleWechatPayFailed(请先安装微信)");
    }

    @Test
    public void shareWithoutItsContentFails() throws Exception
    {
        // An empty description is rejected before WeChat is started. The screenshot share that
        // follows has no PNG written, so it fails with its own message.
        WechatUtil.ShareWechatSession("Title", "", "https://example.com/ncmj");
        WechatUtil.ShareScreenshotToWechatTimeLine();

        assertNull(WechatApp.answer());
        assertUnity("GlobalMono.HandleWechatShareFailed(title desc urlStr不能为空)", "GlobalMono.HandleWechatShareFailed(分享的图片不存在)");
    }

    @Test
    public void cancelInWechatReachesUnity() throws Exception
    {
        // The same error code is applied to all three answers, and each job turns it into its own
        // cancel message.
        WechatApp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;

        WechatUtil.login();
        WechatApp.answer();
        WechatUtil.ShareWechatSession("Title", "Desc", "https://example.com/ncmj");
        WechatApp.answer();
        payOrder();
        WechatApp.answer();

        assertUnity("GlobalMono.HandleWechatLoginFailed(登录取消)", "GlobalMono.HandleWechatShareFailed(分享取消)",
                "GlobalMono.HandleWechatPayFailed(支付取消)");
    }

    @Test
    public void refusalInWechatIsALoginFailure() throws Exception
    {
        // A denial gets no message of its own: the login failure carries the raw error code, -4.
        WechatApp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        WechatUtil.login();
        WechatApp.answer();

        assertUnity("GlobalMono.HandleWechatLoginFailed(-4)");
    }

    @Test
    public void answerWithNoListenerLeftClosesQuietly() throws Exception
    {
        WechatUtil.ShareWechatSession("Title", "Desc", "https://example.com/ncmj");
        // A process that was restarted while WeChat was open holds no listener.
        WechatUtil.mWechatShareListener = null;
        // With no listener the answer must be dropped: Unity hears nothing, and the SDK logs no
        // failed handleIntent under its tag.
        WechatApp.answer();

        assertUnity();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10"))
        {
            assertFalse(item.msg, item.msg.startsWith("handleIntent fail"));
        }
    }

    private static void payOrder()
    {
        WechatUtil.pay(ORDER[0], ORDER[1], ORDER[2], ORDER[3], ORDER[4], ORDER[5], ORDER[6]);
    }

    private void writeSharePNG() throws Exception
    {
        // Files.write doesn't create folders, so the external files path is made first.
        sharePNG.getParentFile().mkdirs();
        Files.write(sharePNG.toPath(), ImageUtil.bmpToByteArray(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), true));
    }

    private static void assertSize(int width, int height, byte[] image)
    {
        // decodeByteArray returns null for bytes that aren't an image, so bad data fails here with
        // a NullPointerException rather than an assertion.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(width + " x " + height, bitmap.getWidth() + " x " + bitmap.getHeight());
    }

    private static void assertUnity(String... messages)
    {
        // Compares the whole ordered list, so calling with no messages asserts that Unity received
        // nothing.
        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            received.add(item.msg);
        }
        assertEquals(List.of(messages), received);
    }
}
