/*
 * Handles callbacks from the WeChat open SDK. onCreate hands the launching intent to the
 * application-wide IWXAPI held by GlobalSetting, and that API then calls onReq or onResp on this
 * activity. When an authorization response carries a code, onResp starts a background thread that
 * posts the code to the OAuth access-token endpoint through HttpUtil. A switch on errCode then
 * closes the activity for success, cancel or denial and shows a toast. MyTrustManager passes each
 * certificate check to the platform's default X509 trust manager.
 */
package com.selroto.handosce.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyLog;
import com.selroto.webview.GlobalSetting;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * onResp starts the token exchange only while this is true and the response also carries a
     * non-null code.
     */
    Boolean first = true;
    /**
     * Authorization code from the latest SendAuth response. getWXInfo's thread reads it when it
     * builds the URL, so it must be set before that thread starts.
     */
    String code;
    String refresh;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast only works when the running application object is a GlobalSetting. Its api
        // field supplies the registered IWXAPI.
        GlobalSetting myApp = (GlobalSetting) getApplication();
        IWXAPI api = myApp.api;
        // Dispatches the intent's payload back to onReq or onResp on this handler.
        api.handleIntent(getIntent(), this);
    }



    @Override
    public void onReq(BaseReq baseReq) {
        Log.i(VolleyLog.TAG, "onReq: ");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        int result = 0;

        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            code = resp.code;
            // Without a code there is nothing to exchange, so the activity closes at once.
            if(first && code != null){
                getWXInfo();
            }else {
                finish();
            }
        }
        if (baseResp instanceof SendMessageToWX.Resp){

        }
        // Runs for every response type, authorization included. A successful authorization
        // therefore also reaches finish() here while the token request keeps running on its own
        // thread.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.i(VolleyLog.TAG, "分享成功");
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                finish();
                Log.i(VolleyLog.TAG, "取消分享");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                finish();
                Log.i(VolleyLog.TAG, "分享失败");
                break;
            default:
                Log.i(VolleyLog.TAG, "none");
                break;
        }
        Toast.makeText(getApplicationContext(), String.valueOf(result), Toast.LENGTH_LONG).show();
    }


    // 用授权码换取access_token
    private void getWXInfo() {
        // The request runs off the main thread, and nothing from it is handed back to this
        // activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtil.HttpsPost("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code="+code+"&grant_type=authorization_code",getApplicationContext());
            }
        }).start();
    }



    private void weixin() {
    }



    /**
     * Looks up the default trust manager again on every call. A failed lookup surfaces as
     * CertificateException, which getAcceptedIssuers turns into an empty array.
     */
    private class MyTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return defaultTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }

        private X509TrustManager defaultTrustManager() throws CertificateException {
            try {
                // A null KeyStore makes the factory use the system's default trust store. The
                // first X509TrustManager it offers is returned, and if there is none an exception
                // is thrown.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No default X509TrustManager");
        }
    }


}
