/*
 * Hosts the app's bundled HTML pages in a WebView and connects them to native features through a
 * JavaScript bridge named "Android". onCreate picks the start page: the login page, or
 * intellect.html with a query taken from shared text. initializeWeb then sets up the WebView,
 * creates storage folders and installs a chrome client for dialogs, fullscreen video and file
 * picking. Bridge calls arrive off the UI thread, so several of them only set the int fields back,
 * download and sleep, which a 1 ms task started by backEvent applies on the UI thread. Back
 * presses go to the page's backAction(), and pages keep the back_views stack through registerBack.
 */
package com.solralix.intellectual;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class intellect extends AppCompatActivity {
    WebView webView;
    /**
     * Request flags written by the bridge and read by the poller in backEvent: back 1 means one
     * back step is pending and is reset to 0 once handled; download 1 hides the download button
     * and resets, 2 shows it and is not reset; sleep 1 clears and 2 sets keep-screen-on, and stays
     * until changed.
     */
    int back;
    int download;
    int sleep;
    /**
     * Stack of asset page names that pages register, with the current page last; registerBack
     * removes an earlier copy first, so each name appears at most once.
     */
    ArrayList<String> back_views=new ArrayList<>();
    /**
     * Count of entries in the private download folder last reported to the page; the page is told
     * again only when the folder holds more entries than this.
     */
    int d_noti=0;
    /**
     * Set to false by initializeWeb; once a page calls overrideBackAction it is true, and
     * backPress then skips the page stack and falls through to the default back handling.
     */
    Boolean overrideBack;
    /**
     * Created in backEvent and shut down in onDestroy, so the poller lives as long as the
     * activity.
     */
    ScheduledExecutorService ser;

    private String mCM;
    private ValueCallback<Uri> mUM;
    /**
     * Pending callback from onShowFileChooser; onActivityResult hands it one value, null on a
     * failed pick, and then clears it.
     */
    private ValueCallback<Uri[]> mUMA;
    /**
     * Request code for the chooser started by onShowFileChooser; FILECHOOSER_RESULTCODE below is
     * used by the openFileChooser overloads instead.
     */
    private final static int FCR = 1;
    public ValueCallback<Uri> mUploadMessage;
    public final static int FILECHOOSER_RESULTCODE = 5173;

    //Local broadcast services

    public BroadcastReceiver local_brod=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getStringExtra("action");
            String type=intent.getStringExtra("type");

            if(action.contains("finish") && type.contains("video")){
                File f=new File(getFilesDir(),"download/");
                if(f.exists()){
                    // Example: d_noti is 2 and the folder now lists 3 entries, so d_noti becomes 3
                    // and the page's readDownloadNotification() runs; a second broadcast with the
                    // count still at 3 does nothing.
                    if(f.list().length>d_noti){
                        d_noti=f.list().length;
                        webView.loadUrl("javascript:readDownloadNotification()");
                    }
                }



            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intellect);
        setPermission();

        // The poller starts before the WebView exists, but its flags stay 0 until a loaded page
        // calls the bridge, so it does nothing before then.
        backEvent();
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // The else below belongs to this outer if, so a non-send launch opens the login page.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("text/")) {
                String text=intent.getStringExtra(Intent.EXTRA_TEXT);
                if(text==null)
                    text="";
                // Keeps only the query from the last '?'. Example: "watch this?v=42" becomes
                // "?v=42" and loads intellect.html?v=42; text with no '?', such as "abc", becomes
                // "?abc", and empty text becomes "?".
                int mark=text.lastIndexOf("?");
                String cur_pge=mark==-1 ? text : text.substring(mark);
                if(cur_pge.indexOf("?")==-1)
                    cur_pge="?" +cur_pge;
                initializeWeb(getBasePath() + cur_pge);
            }
        }
        else
            initializeWeb("file:///android_asset/login.html");


        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }



    /**
     * Runtime permission requests exist only from API 23; below that the manifest grant applies.
     * Request code 1 is the same value as FCR.
     */
    public void setPermission(){
        if(Build.VERSION.SDK_INT>=23){
            if(ContextCompat.checkSelfPermission(intellect.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(intellect.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);

            }
        }
    }
        /**
         * Configures the WebView and loads path. It resets the bridge flags to 0 so the new page
         * starts with no pending back, download-button or screen request. It also creates every
         * folder the bridge and download code write to.
         */
        public void initializeWeb(String path){
        webView = findViewById(R.id.intellect);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(false);
            overrideBack=false;
        back=0;
        download=0;
        sleep=0;

        // Internal folder handed to setDatabasePath for the pages' web databases.
        File root = new File(getFilesDir(), "database/");
        if (!root.exists()) {
            root.mkdir();
            root.mkdirs();
        }



        webView.getSettings().setDatabasePath(root.getAbsolutePath());
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setAppCachePath(getCacheDir().getPath());

            //Make intellectual directory
        final String bpath=getExternalFilesDir(null).getAbsolutePath();

        // Cuts the app's external files path at "Android" to reach the storage root. Example:
        // /storage/emulated/0/Android/data/com.solralix.intellectual/files gives
        // /storage/emulated/0/intellectual/. The path must contain "Android", otherwise
        // substring(0, -1) throws.
        String external_path=bpath.substring(0,bpath.indexOf("Android"))+"intellectual/";

        root=new File(external_path);
        if (!root.exists()) {
            root.mkdir();
            root.mkdirs();
        }

        // Hidden folder inside the app's external files dir; the bridge's download() creates the
        // same folder.
        root = new File(this.getExternalFilesDir(null), ".intellectual/");
        if (!root.exists()) {
            root.mkdir();
            root.mkdirs();
        }
        // Internal folder whose entry count drives d_noti, getDownload and the download
        // notifications.
        root = new File(this.getFilesDir(), "download/");
        if (!root.exists()) {
            root.mkdir();
            root.mkdirs();
        }



        // setInitialScale takes a percentage, so a density of 2.0 gives 250 percent.
        double density= getResources().getDisplayMetrics().density*125F;

        webView.setInitialScale((int) density);

        // The chrome client handles alert/confirm dialogs, fullscreen video and file choosers, and
        // the bridge object becomes window.Android in page scripts.
        webView.setWebChromeClient(new esther_alert());

        webView.addJavascriptInterface(new esther(this),"Android");

        // onReceivedError only defers to the default handling, so load errors show the WebView's
        // own behaviour.
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);


            }




        });

        webView.loadUrl(path);


    }

    /**
     * Status bar color can only be set from Lollipop on, so older devices ignore the call. color
     * must be a string Color.parseColor accepts, such as "#RRGGBB", or it throws
     * IllegalArgumentException.
     */
    public void StatusColor(String color){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                getWindow().setStatusBarColor(Color.parseColor(color));
        }
    }
    /**
     * Any string containing "landscape" gives landscape; every other value gives portrait.
     */
    public void landTrait(String trait){
        if(trait.contains("landscape"))
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Sends msg as EXTRA_TEXT through a system chooser with no title.
     */
    public void shareToApps(String msg, String type){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT,msg);
        shareIntent.setType(type);
        startActivity(Intent.createChooser(shareIntent, null));
    }
    public void setScreen(String state){
        // The poller passes the literals "on" and "off"; "on" adds FLAG_KEEP_SCREEN_ON and
        // anything else clears it.
        if(state=="on")
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Example: back_views [login.html, home.html, news.html] drops news.html and loads home.html,
     * which stays last as the current page. With one entry or less, or with overrideBack set,
     * super.onBackPressed runs, because this class's own onBackPressed only forwards to the page.
     */
    public void backPress(){
        // The pages change back_views from the bridge thread, so both sides hold its lock.
        synchronized (back_views){
            if(back_views.size()>1 && !overrideBack){
                String past_view=back_views.get(back_views.size()-2);
                back_views.remove(back_views.size()-1);
                webView.loadUrl("file:///android_asset/"+past_view);
            }
            else
                super.onBackPressed();
        }
    }
    //Applies the flags set from the JavaScript bridge on the UI thread
    public void backEvent(){
        // Polls every 1 ms and posts each check to the UI thread, since bridge methods cannot
        // touch views from their own thread.
        ser= Executors.newSingleThreadScheduledExecutor();
        ser.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(back==1){
                            // Cleared before backPress so one goBack call causes exactly one back
                            // step.
                            back=0;
                            backPress();
                        }
                        if(download==1){
                            FloatingActionButton btn=findViewById(R.id.download_button);
                            btn.setVisibility(View.GONE);
                            download=0;
                        }
                        // download 2 is never reset here, so the button is set visible again on
                        // each tick until a page sends hide_download.
                        if(download==2){
                            FloatingActionButton btn=findViewById(R.id.download_button);
                            btn.setVisibility(View.VISIBLE);

                        }

                        // The sleep value persists, so keep-screen-on is reapplied on every tick
                        // until the page sends the other request.
                        if(sleep==1){
                            setScreen("off");
                        }
                        if(sleep==2){
                            setScreen("on");
                        }


                    }
                });
            }
        },1,1, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Opens the Download activity, the same target as the bridge's showDownload.
     */
    public void goDownload(View view){
        Intent i=new Intent(getApplicationContext(),Download.class);
        startActivity(i);
    }
    /**
     * Writes content to fName under the app's external files dir, replacing any earlier contents,
     * using the platform default charset. Any exception is discarded.
     */
    public void writeFile(String fName, String content) {
        File fl = new File(getExternalFilesDir(null), fName);

        FileOutputStream strm = null;
        try {
            strm = new FileOutputStream(fl);
            strm.write(content.getBytes());
            strm.close();
        } catch (Exception e) {

        }
    }

    /**
     * Reads fName from the notification subfolder, creating that folder first. readFile(name)
     * therefore reads a different file than writeFile(name) writes unless the name passed to
     * writeFile starts with "notification/".
     */
    public String readFile(String fName) {
        File fl_R = new File(getExternalFilesDir(null),"notification/");
        if(!fl_R.exists()) {
            fl_R.mkdirs();
            fl_R.mkdir();
        }
        fl_R = new File(getExternalFilesDir(null),"notification/"+fName);

        FileInputStream strm = null;
        String fDat = "";
        try {
            strm = new FileInputStream(fl_R);
            // available() on a file stream gives the remaining byte count, used here as the buffer
            // size for the whole file.
            byte[] fBy = new byte[strm.available()];
            strm.read(fBy);
            strm.close();
            fDat = new String(fBy);
        } catch (Exception e) {

        }
        // Returns "" when the file is missing or cannot be read, because the catch above leaves
        // fDat unchanged.
        return fDat;
    }


    /**
     * Chrome client for the main WebView. The fields hold the fullscreen video view and the UI
     * state to restore when it closes.
     */
    class esther_alert extends WebChromeClient {

        FrameLayout mFullscreen;
        CustomViewCallback mCustomCall;
        View mCustomview;
        int OriginalSystemVisibility;
        int Orientation;

        /**
         * Gives a placeholder drawable as the video poster while no fullscreen view is showing,
         * and null while one is.
         */
        public Bitmap getDefaultVideoPoster() {
            if (mCustomview != null)
                return null;
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.video_placeholder);
        }

        /**
         * Reverses onShowCustomView: removes the fullscreen view, restores the saved system UI
         * flags and tells the WebView the view is gone.
         */
        public  void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomview);
            this.mCustomview = null;
            getWindow().getDecorView().setSystemUiVisibility(this.OriginalSystemVisibility);
            this.mCustomCall.onCustomViewHidden();
            this.mCustomCall = null;

        }
        public  void onShowCustomView(View view, CustomViewCallback callback) {

            // A second show request while a view is already up closes the current one instead of
            // stacking another.
            if (this.mCustomview != null) {
                onHideCustomView();
                return;
            }
            this.mCustomview = view;
            // The current UI flags and orientation are saved before the decor view is covered and
            // switched to immersive fullscreen.
            this.OriginalSystemVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.Orientation = getRequestedOrientation();
            this.mCustomCall = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        /**
         * Replaces the page's alert() with the app's dialog layout and hides its cancel button.
         * OK, dismissal and cancel all call confirm(), so any way of closing lets the script
         * continue. Returning true tells the WebView the dialog is handled here.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            final Dialog dialog = new Dialog(view.getContext());
            dialog.setContentView(R.layout.dialog_alert);
            TextView con=dialog.findViewById(R.id.dialog_message);
            con.setText(message);
            Button bk=dialog.findViewById(R.id.cancel_button);
            bk.setVisibility(View.GONE);
            Button ok=dialog.findViewById(R.id.ok_button);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    result.confirm();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    result.confirm();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    result.confirm();
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }


        /**
         * Same layout as onJsAlert but with the Cancel button shown. OK calls confirm(), the
         * Cancel button and a back or outside-touch cancel call cancel(), and the dismiss listener
         * calls confirm().
         */
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            final Dialog dialog = new Dialog(view.getContext());
            dialog.setContentView(R.layout.dialog_alert);
            TextView con=dialog.findViewById(R.id.dialog_message);
            con.setText(message);
            Button bk=dialog.findViewById(R.id.cancel_button);
            bk.setVisibility(View.VISIBLE);
            bk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    result.cancel();
                }
            });
            Button ok=dialog.findViewById(R.id.ok_button);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    result.confirm();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    result.confirm();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    result.cancel();
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }

        /**
         * Legacy chooser overloads for older WebViews chain into the three-argument form.
         * acceptType and capture are not read, so any file type is offered.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            this.openFileChooser(uploadMsg, acceptType, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            this.openFileChooser(uploadMsg, "*/*");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                    String capture) {
            // The picked file is returned through the FILECHOOSER_RESULTCODE branch of
            // onActivityResult, which runs only below Lollipop.
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                          WebChromeClient.FileChooserParams fileChooserParams) {
            // A chooser still pending is answered with null before it is replaced, so the earlier
            // file input is released.
            if (mUMA != null) {
                mUMA.onReceiveValue(null);
            }
            mUMA = filePathCallback;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            // An empty initial-intents array means the chooser lists only handlers of the
            // GET_CONTENT intent. fileChooserParams is not read, so every file type is offered.
            Intent[] intentArray = new Intent[0];

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooserIntent, FCR);


            return true;
        }

    }



    /**
     * Creates an empty .jpg in the public Pictures folder, named "img_" plus a yyyyMMdd_HHmmss
     * timestamp, with the temp-file suffix added by createTempFile.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_"+timeStamp+"_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,".jpg",storageDir);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // On Lollipop and later results goes to mUMA. A cancelled or failed pick leaves results
        // null, so the page receives null and its input is released.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == FCR) {
                    if (null == mUMA) {
                        return;
                    }
                    // With no returned intent, the fallback is the URI stored in mCM, if one is
                    // set.
                    if (intent == null) {
                        if (mCM != null) {
                            results = new Uri[]{Uri.parse(mCM)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
            }

            mUMA.onReceiveValue(results);
            mUMA = null;
        }

        else {
            // Below Lollipop only the legacy request code is handled, and a non-OK result or
            // missing intent delivers null.
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUploadMessage) return;
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }


    }
    /**
     * Object exposed to page scripts as window.Android. Its methods run on a WebView thread, so
     * those that change views set flags for the poller instead, while those that start activities
     * or services call them directly.
     */
    class esther{
        Context context;
        public esther(Context c){
            context=c;
        }

        @JavascriptInterface
        public String isPhone(){
            // Fixed string pages can read to detect that they run inside this app.
            return "true";
        }

        @JavascriptInterface
        public void share(String title, String msg){

            shareToApps(msg,"text/plain");
        }

        @JavascriptInterface
        public void downloadFile(String link){
            final String bpath=getExternalFilesDir(null).getAbsolutePath();
            String external_path=bpath.substring(0,bpath.indexOf("Android"))+"intellectual/";
            File root = new File(external_path);
            if (!root.exists()) {
                root.mkdir();
                root.mkdirs();
            }
            try {
                // The file name is the text after the last '/': "a/b/c.zip" gives "c.zip", and a
                // link with no '/' is used whole.
                String name=link.substring(link.lastIndexOf("/")+1);
                Intent serv=new Intent(getApplicationContext(),download_service.class);
                serv.putExtra("path",link);
                serv.putExtra("type","other");
                serv.putExtra("name",name);
                startService(serv);
                Toast.makeText(context, "Download added", Toast.LENGTH_LONG).show();
            }
            catch (Exception ex){

            }
        }

        @JavascriptInterface
        public void download(String link, String file_name){
            String folder=getExternalFilesDir(null).getAbsolutePath()+"/.intellectual/";
            File root = new File(folder);
            if (!root.exists()) {
                root.mkdir();
                root.mkdirs();
            }
            try {
                Intent serv=new Intent(getApplicationContext(),download_service.class);
                serv.putExtra("path",link);
                serv.putExtra("name",file_name);
                serv.putExtra("type","video");
                startService(serv);
                Toast.makeText(context, "Download added", Toast.LENGTH_LONG).show();
            }
            catch (Exception ex){

            }

        }
        @JavascriptInterface
        public void goBack(){
            // Only sets the flag; the poller runs backPress on the UI thread about a millisecond
            // later.
            back=1;
        }
        @JavascriptInterface
        public void browse(String l){
            Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(l));
            startActivity(i);
        }

        @JavascriptInterface
        public void hide_download(){
            // Hides the download button via the poller; download is reset to 0 afterwards.
            download=1;
        }
        @JavascriptInterface
        public void showDownload(){
            Intent i=new Intent(getApplicationContext(),Download.class);
            startActivity(i);
        }
        @JavascriptInterface
        public void show_Download(){
            // Shows the download button via the poller; the value stays 2 until hide_download.
            download=2;
        }
        @JavascriptInterface
        public void update(){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.solralix.intellectual"));
            intent.setPackage("com.android.vending");

            startActivity(intent);
        }
        @JavascriptInterface
        public void overrideBackAction(){
            overrideBack=true;
        }
        @JavascriptInterface
        public void registerBack(String page){
            synchronized (back_views){
                if(back_views.contains(page))
                    back_views.remove(back_views.indexOf(page));

                back_views.add(page);
            }

        }
        @JavascriptInterface
        public void killApp(){
            finish();
        }

        @JavascriptInterface
        public String getDownload(){
            String downld=readFile("video.dat");
            File f=new File(getFilesDir(),"download/");
            if(f.exists()){
                if(!downld.isEmpty()){
                    int downs=Integer.parseInt(downld);
                    int news=f.list().length - downs;
                    if(news>0)
                        downld=String.valueOf(news);
                    else
                        downld="";
                }
                else {
                    downld=String.valueOf(f.list().length);
                }
                
            }

            return downld;

        }

        @JavascriptInterface
        public void setStatusColor(String color){
            StatusColor(color);
        }

        @JavascriptInterface
        public void onScreen(){

            landTrait("landscape");
        }
        @JavascriptInterface
        public void offScreen(){
            landTrait("portrait");
        }

        @JavascriptInterface
        public void wake(){
            sleep=2;
        }
        @JavascriptInterface
        public void sleep(){
            sleep=1;
        }
        @JavascriptInterface
        public String getVersion(){
            // Fixed string returned to the page.
            return "2";
        }
    }

    public String getBasePath(){
        return "file:///android_asset/intellect.html";
    }
    @Override
    public void onBackPressed(){
        webView.loadUrl("javascript:backAction()");
    }
    @Override
    protected void onResume() {


        // Repeats the receiver's count check, because broadcasts sent while paused were missed
        // with the receiver unregistered.
        File f=new File(getFilesDir(),"download/");
        if(f.exists()){

            if(f.list().length>d_noti){
                d_noti=f.list().length;
                webView.loadUrl("javascript:readDownloadNotification()");
            }


        }
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(local_brod,new IntentFilter("intellectual_download"));
        super.onResume();
    }
    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(local_brod);
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // Stops the poller so it no longer posts work to a destroyed activity.
        ser.shutdownNow();
        super.onDestroy();
    }
}
