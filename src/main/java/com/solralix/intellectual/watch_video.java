/*
 * Plays the video named by the "path" extra in a fullscreen WebView page. initializeVideo loads
 * the asset video.html and, once the page finishes loading, calls its loadVideo() with the path
 * escaped by jsStringContent. The page can switch orientation through the switchScreen bridge
 * method.
 */
package com.solralix.intellectual;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class watch_video extends AppCompatActivity {
WebView webView;
int cPos=0;
Bundle bundle;
/**
 * Taken from the "path" extra; when absent, jsStringContent turns it into the text "null".
 */
String video_pth;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        Intent intent = getIntent();
        video_pth=intent.getStringExtra("path");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
        initializeVideo();
    }


    public void initializeVideo(){
        webView = findViewById(R.id.video);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.setKeepScreenOn(true);

        double density= getResources().getDisplayMetrics().density*125F;

        webView.setInitialScale((int) density);

        webView.addJavascriptInterface(new esther(this),"Android");
        webView.loadUrl("file:///android_asset/download/video.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // The path is placed inside a single-quoted JavaScript string, so it is escaped
                // first to stop quotes or backslashes from ending the literal.
                webView.loadUrl("Javascript:loadVideo('" + jsStringContent(video_pth) + "')");

                super.onPageFinished(view, url);
            }
        });


    }
    private static String jsStringContent(String value){
        String s=String.valueOf(value);
        StringBuilder sb=new StringBuilder(s.length());
        for(int i=0;i<s.length();i++){
            char c=s.charAt(i);
            // The c<128 test stops non-ASCII letters from passing unescaped, since isLetterOrDigit
            // accepts them.
            if((c<128 && Character.isLetterOrDigit(c)) || "/._-:".indexOf(c)>=0)
                sb.append(c);
            else
                sb.append(String.format("\\u%04x",(int)c));
        }
        return sb.toString();
    }

    /**
     * Toggles orientation from the current configuration: portrait goes to landscape, anything
     * else to portrait.
     */
    public void landTrait(){
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }
        else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * View form of endActivity; both run the default back handling.
     */
    public void endActivi(View v){
       endActivity();
    }
   public void endActivity(){
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Bridge object for the video page; it exposes only switchScreen.
     */
    class esther{
        Context context;
        public esther(Context c){
            context=c;

        }
        @JavascriptInterface
        public void switchScreen(){
            landTrait();
        }
    }

}
