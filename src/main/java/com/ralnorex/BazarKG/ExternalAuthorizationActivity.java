/*
 * Runs an external sign-in and returns its outcome to the calling activity through setResult. With
 * an "authorization_url" extra, it loads that page in a WebView and scrapes a code from the HTML.
 * Otherwise the "authorizationMode" extra picks one of four worker classes, which reports back
 * through externalAuthorizationResult. Activity results are forwarded to the worker, and going
 * back sets a cancelled result.
 */
package com.ralnorex.BazarKG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnorex.BazarKG.socialnetworkhelpers.ExternalAuthorization;
import com.ralnorex.BazarKG.socialnetworkhelpers.FbWorker;
import com.ralnorex.BazarKG.socialnetworkhelpers.OkWorker;
import com.ralnorex.BazarKG.socialnetworkhelpers.TwitterWorker;
import com.ralnorex.BazarKG.socialnetworkhelpers.VkWorker;
import com.ralnorex.bazar.client.utils.AppSessionHolder;

public class ExternalAuthorizationActivity extends Activity
{
    public static final int RESULT_INVALID_PARAMETERS = 1001;
    public static final int RESULT_AUTHORIZATION_ERROR = 1002;
    WebView webView;

    ExternalAuthorization externalAuthorizationService = null;
    /**
     * Both callbacks set the result first and then leave through returnBack.
     */
    ExternalAuthorization.IOnAuthorizationResult externalAuthorizationResult = new ExternalAuthorization.IOnAuthorizationResult()
    {
        @Override
        public void onError(String message)
        {
            Intent intent = new Intent();
            intent.putExtra("message", message);
            setResult(RESULT_AUTHORIZATION_ERROR, intent);
            returnBack();
        }

        @Override
        public void onUserDataRetrieve(long uid, String firstName, String lastName, String avatarUrl)
        {
            // Registers this activity in the session holder before returning success.
            AppSessionHolder.getInstance(ExternalAuthorizationActivity.this).setExternalAuthorizationActivity(ExternalAuthorizationActivity.this);
            Intent intent = new Intent();
            intent.putExtra("authorizationMode", externalAuthorizationService.getTag());
            intent.putExtra("uid", uid);
            intent.putExtra("firstName", firstName);
            intent.putExtra("lastName", lastName);
            intent.putExtra("avatarUrl", avatarUrl);
            setResult(RESULT_OK, intent);
            returnBack();
        }
    };

    /**
     * Calls the parent back handling directly and skips this class's onBackPressed, which would
     * overwrite the result just set with RESULT_CANCELED. Exceptions are only logged.
     */
    void returnBack()
    {
        try
        {
            super.onBackPressed();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * JavaScript is enabled so that after each page loads, the injected script passes the whole
     * document HTML to showHTML. The interface name HtmlViewer must match the name used in the
     * script string.
     */
    void startInnerWebViewAuthorization(String url)
    {
        setContentView(R.layout.webview);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        //Для получения кода необходимо параллельно получить ответ от сервера
        webView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");
        webView.setWebViewClient(new WebViewClient()
        {
            public void onPageFinished(WebView view, String url)
            {
                //Запрос кода получаем из ответа сервера
                super.onPageFinished(view, url);
                view.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("authorization_url");
        if ((url == null) || url.equals(""))
        {
            // Mode numbers map as 2 to FbWorker, 4 to VkWorker, 3 to TwitterWorker and 1 to
            // OkWorker; any other value leaves no worker, and nothing starts. Mode 2 gets its own
            // login-button layout, and the other modes show a loading view while the worker runs.
            int authorizationMode = getIntent().getIntExtra("authorizationMode", -1);

            if (authorizationMode == -1)
            {
                setResult(RESULT_INVALID_PARAMETERS);
                finish();
            }

            if (authorizationMode != 2)
            {
                setContentView(R.layout.default_loading_view);
            }

            switch (authorizationMode)
            {
                case 2:
                    setContentView(R.layout.fb_loginbutton_view);
                    externalAuthorizationService = new FbWorker();
                    break;
                case 4:
                    externalAuthorizationService = new VkWorker();
                    break;
                case 3:
                    externalAuthorizationService = new TwitterWorker();
                    break;
                case 1:
                    externalAuthorizationService = new OkWorker();
                    break;
                default:
                    break;
            }

            if (externalAuthorizationService != null)
            {
                // The tag is set before starting, so getTag in onUserDataRetrieve returns the mode
                // number to the caller as "authorizationMode".
                externalAuthorizationService.setTag(authorizationMode);
                externalAuthorizationService.startAuthorization(this, externalAuthorizationResult);
            }
        }
        else
        {
            startInnerWebViewAuthorization(url);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Backing out is reported as RESULT_CANCELED with a "result" message, the same extra that
        // showHTML sends when the page says the user is not signed in.
        Intent intent = new Intent();
        intent.putExtra("result", "Вы не вошли");
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            if (externalAuthorizationService != null)
            {
                // Workers that start other activities get their results here. Exceptions are
                // logged so they do not end the screen.
                externalAuthorizationService.onActivityResult(requestCode, resultCode, data);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null until onCreate picks a worker, and stays null for the URL mode.
     */
    public final ExternalAuthorization getExternalAuthorizationService()
    {
        return externalAuthorizationService;
    }

    class MyJavaScriptInterface
    {
        private Context ctx;

        MyJavaScriptInterface(Context ctx)
        {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String html)
        {
            String identifier = "<kbd aria-labelledby=\"code-desc\">";
            if (html.contains(identifier))
            {
                int idx = html.indexOf(identifier);
                String tempRes = html.substring(idx);
                int idxStart = tempRes.indexOf("<code>") + 6;
                int idxEnd = tempRes.indexOf("</code>");
                tempRes = tempRes.substring(idxStart, idxEnd);
                tempRes = tempRes.trim();
                Intent intent = new Intent();
                intent.putExtra("result", tempRes);
                setResult(RESULT_OK, intent);
                finish();
            }
            else
            {
                if (html.contains("Вы не вошли в"))
                {
                    Intent intent = new Intent();
                    intent.putExtra("result", "Вы не вошли");
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }
        }
    }
}
