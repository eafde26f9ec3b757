/*
 * Hosts a WebView that shows a local HTML page and gives it a JavaScript bridge for listing
 * finished and queued downloads. Finished downloads are read from the "download/" folder in
 * internal storage. Queued ones are read from ".gad" text files in the external "queue/" folder
 * and parsed with Gad. Both lists are sent back as bracketed tag strings. The download field holds
 * the last queue size seen: the bridge sets it, and the once-a-second monitor compares against it
 * to decide when to reload the page lists and rewrite "notification/video.dat" with the
 * finished-file count. Video thumbnails are cached in "thumb/" under the cache folder, which is
 * emptied each time the screen is created.
 */
package com.solralix.intellectual;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("ALL")
public class Download extends AppCompatActivity {
    WebView webView;
    /**
     * Last queue size seen. getDownloading sets it to the current count, monitor_download compares
     * against it each tick, and tryAgain resets it to 0 to force a reload.
     */
    public int download = 0;


    /**
     * Created only by monitor_download and stopped in onDestroy.
     */
    ScheduledExecutorService scheduler;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // Clears thumbnails from earlier visits before the page asks getImage for new ones.
        deleteAllImage();
        webView = findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        // setInitialScale takes a percentage. With a display density of 2.0 this is 125 × 2.0 =
        // 250, so the page opens at 250%.
        int zoom_out = (int) (125 * getResources().getDisplayMetrics().density);
        webView.setInitialScale(zoom_out);
        // Exposes every @JavascriptInterface method of the bridge to the page's scripts under the
        // global name "Android".
        webView.addJavascriptInterface(new esther(this), "Android");
        webView.loadUrl("file:///android_asset/download/download.html");

        File notification = new File(getExternalFilesDir(null),"notification/");

        if (!notification.exists()) {

            notification.mkdirs();

            notification.mkdir();

        }

        // Record the number of finished downloads for the notification
        try {

            // FileOutputStream truncates the file, so it only ever holds the latest count as
            // decimal text. For example, three files in "download/" give "3".
            File video = new File(getExternalFilesDir(null), "notification/video.dat");

            FileOutputStream fs = new FileOutputStream(video);

            File download = new File(getFilesDir(), "download/");

            int count = 0;

            if (download.exists()) {

                // list() counts every entry in the folder, subfolders included. When "download/"
                // does not exist, the count stays at 0.
                count = download.list().length;

            }

            fs.write(String.valueOf(count).getBytes());

            fs.close();

        } catch (Exception e) {

        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }



    // Every second, reloads both lists in the page when the queue size changes
    public void monitor_download(){
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {
                        // WebView methods must be called on the UI thread, so each tick posts its
                        // work there instead of running it on the executor thread.
                        runOnUiThread(new Runnable() {
                            public void run() {

                                File queue = new File(getExternalFilesDir(null), "queue/");
                                if (queue.exists()) {
                                    // If the size was 2 and is now 1, both page lists reload and 1
                                    // is stored, so later ticks stay quiet until the size changes
                                    // again.
                                    if (queue.list().length != download) {
                                        // javascript: URLs run the page's own loadDownloading and
                                        // loadDownload functions.
                                        webView.loadUrl("javascript:loadDownloading()");
                                        webView.loadUrl("javascript:loadDownload()");
                                        download = queue.list().length;



                                        File notification = new File(getExternalFilesDir(null),"notification/");

                                        if (!notification.exists()) {

                                            notification.mkdirs();

                                            notification.mkdir();

                                        }

                                        try {

                                            // Repeats the count write from onCreate so the file
                                            // also follows downloads that finish while this screen
                                            // is open.
                                            File video = new File(getExternalFilesDir(null), "notification/video.dat");

                                            FileOutputStream fs = new FileOutputStream(video);

                                            File download = new File(getFilesDir(), "download/");

                                            int count = 0;

                                            if (download.exists()) {

                                                count = download.list().length;

                                            }

                                            fs.write(String.valueOf(count).getBytes());

                                            fs.close();

                                        } catch (Exception e) {

                                        }





                                    }
                                }
                            }
                        });
                    }
                }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Writes the text into the app's external files folder, replacing any earlier contents. Errors
     * are ignored.
     */
    public void writeFile(String filename, String gad) {

        File file = new File(getExternalFilesDir(null), filename);

        try {
            FileOutputStream fs = new FileOutputStream(file);
            fs.write(gad.getBytes());
            fs.close();
        } catch (Exception e) {
        }

    }
    /**
     * Reads a file from the external files folder as one string, sizing the buffer with
     * available(). Returns "" when the file cannot be opened or read.
     */
    public String readFile(String filename) {


        File file = new File(getExternalFilesDir(null), filename);
        String gad = "";
        try {
            FileInputStream inputStream = new FileInputStream(file);
            byte[] input = new byte[inputStream.available()];
            inputStream.read(input);
            inputStream.close();
            gad = new String(input);

        } catch (Exception e) {
        }
        return gad;

    }
    /**
     * Same read as readFile, but takes a File; the bridge uses it to load queue ".gad" entries.
     */
    public String readfromFile(File file) {
        String gad = "";
        try {
            FileInputStream inputStream = new FileInputStream(file);
            byte[] input = new byte[inputStream.available()];
            inputStream.read(input);
            inputStream.close();
            gad = new String(input);

        } catch (Exception e) {
        }
        return gad;
    }

    /**
     * Deletes each cached thumbnail file.
     */
    public void deleteAllImage(){

        try{

            File thumbfolder = new File(getCacheDir(),"thumb/");

            // listFiles returns null when the folder is missing. The loop then throws, and the
            // catch ends the method quietly.
            File[] list = thumbfolder.listFiles();

            for (int i=0;i<list.length;i++){

                list[i].delete();

            }

        }catch (Exception e){

        }



    }

    /**
     * Bridge object registered as "Android". Its methods are called by page scripts on the
     * WebView's own background thread, not the UI thread.
     */
    class esther {

        Context mContext;
        public esther(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void playVideo(String path) {
            // Opens watch_video with the path from the page as the "path" extra.
            Intent intent = new Intent(getApplicationContext(), watch_video.class);
            intent.putExtra("path", path);
            startActivity(intent);
        }

        @JavascriptInterface
        public String getDownloads()
        {

            // Builds one "[tagN]...{tagN}" section per finished file, followed by
            // "[end][num=N]{end}". For one file "a.mp4" of 2048 bytes this gives
            // "[tag0][name=a.mp4][size=2048][path=...][type=mp4][date=...]{tag0}[end][num=1]{end}",
            // which Gad can read with getDataAt("name","tag0"). Returns "" when the folder is
            // missing or empty, or on any error.
            File download = new File(getFilesDir(), "download/");
            String dow = "";
            try {

                if(download.exists())
                {

                    String[] downloads = download.list();
                    if(downloads.length>0)
                    {
                        String esthers = "";
                        for(int i=0;i<downloads.length;i++)
                        {

                            File down = new File(getFilesDir(), "download/" + downloads[i]);

                            esthers += "[tag"+String.valueOf(i)+"]";

                            esthers += "[name="+down.getName()+"]";

                            esthers += "[size="+String.valueOf(down.length())+"]";

                            esthers += "[path="+down.getAbsolutePath()+"]";

                            // The type is the text after the last dot. A name with no dot gives
                            // lastIndexOf -1, +1 = 0, so the whole name becomes the type.
                            esthers += "[type="+down.getName().substring(down.getName().lastIndexOf(".")+1)+"]";

                            String date = "";
                            // The date is left empty below SDK 26, which lacks these file APIs.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

                                BasicFileAttributes attr = Files.readAttributes(down.toPath(), BasicFileAttributes.class);


                                SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd-MM-yyyy  HH:mm");

                                // creationTime comes from the file system, and the date pattern
                                // puts two spaces between date and time.
                                date = dateTimeFormatter.format(new Date(attr.creationTime().toMillis()));

                            }





                            esthers += "[date="+date+"]";

                            esthers += "{tag"+String.valueOf(i)+"}";



                        }

                        // The count is placed after all file sections so the page can loop from
                        // tag0 to tag(num-1).
                        esthers += "[end][num="+String.valueOf(downloads.length)+"]{end}";



                        dow = esthers;

                    }

                }

            }catch (Exception e){

            }

            return dow;
        }

        @JavascriptInterface
        public String getDownloading()
        {

            // Returns the queue header "[end][num=N]{end}" first, then one tag section per ".gad"
            // file. Returns "" when the queue folder is missing, is empty, or any entry fails.
            File queue = new File(getExternalFilesDir(null),"queue/");

            try{

                if(queue.exists())
                {

                    File[] list = queue.listFiles();

                    // Storing the size here means the monitor sees no change right after the page
                    // has loaded this list.
                    download = list.length;

                    if(list.length>0)
                    {



                        String esthers = "";

                        esthers += "[end][num="+list.length+"]{end}";


                        for(int i=0;i<list.length;i++)
                        {

                            String filename = list[i].getName();

                            // The queue file name minus ".gad" becomes f_name, the key that
                            // getProgress, getStatus, stopDownload, tryAgain and remove use to
                            // rebuild "queue/<f_name>.gad". A file without ".gad" makes substring
                            // throw, and the catch returns "" for the whole list.
                            filename = filename.substring(0,filename.indexOf(".gad"));

                            String data = readfromFile(list[i]);

                            Gad gad = new Gad(data);

                            esthers += "[tag"+String.valueOf(i)+"]";

                            esthers += "[f_name="+filename+"]";

                            String full = gad.getDataAt("path","file");

                            // Keeps only the last path segment: "/x/y/clip.mp4" gives name
                            // "clip.mp4" and type "mp4".
                            full = full.substring(full.lastIndexOf("/")+1);

                            esthers += "[name="+full+"]";

                            esthers += "[size="+gad.getDataAt("size","file")+"]";

                            esthers += "[type="+full.substring(full.lastIndexOf(".")+1)+"]";

                            // The status is the raw value of the entry's "stop" field in its
                            // "file" section.
                            esthers += "[status="+gad.getDataAt("stop","file")+"]";

                            esthers += "{tag"+String.valueOf(i)+"}";



                        }

                        return esthers;

                    }else{

                        return "";

                    }

                }else{

                    return "";

                }

            }catch (Exception e){

                return "";

            }



        }

        @JavascriptInterface
        public String getProgress(String filename)
        {

            // Returns the current byte length of the file being written, "0" if it does not exist
            // yet, or "" if the queue entry is gone.
            File queuefile = new File(getExternalFilesDir(null),"queue/"+filename+".gad");

            if(queuefile.exists()){

                String result = readfromFile(queuefile);

                String path = new Gad(result).getDataAt("path","file");

                File file = new File(path);

                if(file.exists()){

                    return String.valueOf(file.length());

                }else{

                    return "0";

                }

            }else{

                return "";

            }
        }

        @JavascriptInterface
        public String getStatus(String filename)
        {

            File queuefile = new File(getExternalFilesDir(null),"queue/"+filename+".gad");

            if(queuefile.exists()){

                String result = readfromFile(queuefile);

                // Returns the "stop" value from the entry's "file" section, or "" if the queue
                // file no longer exists.
                return new Gad(result).getDataAt("stop","file");

            }else{

                return "";

            }

        }

        @JavascriptInterface
        public void stopDownload(String filename)
        {

            // Deletes the queue entry, so the monitor sees a smaller queue on its next tick and
            // reloads the lists.
            File queuefile = new File(getExternalFilesDir(null),"queue/"+filename+".gad");

            if(queuefile.exists()){

                queuefile.delete();

            }

        }

        @JavascriptInterface
        public void tryAgain(String filename)
        {

            // Reads the source URL from "network", the file name from the last segment of "path",
            // and "type". It then deletes the old queue entry before starting download_service
            // with those values as the "path", "name" and "type" extras.
            File queuefile = new File(getExternalFilesDir(null),"queue/"+filename+".gad");

            if(queuefile.exists()){

                String result = readfromFile(queuefile);
                
                Gad gad = new Gad(result);
                
                String path = gad.getDataAt("network","file");
                
                String f_name = gad.getDataAt("path","file");
                f_name = f_name.substring(f_name.lastIndexOf("/")+1);
                
                String type = gad.getDataAt("type","file");

                queuefile.delete();

                Intent download = new Intent(getApplicationContext(),download_service.class);
                download.putExtra("path",path);
                download.putExtra("name",f_name);
                download.putExtra("type",type);
                startService(download);
                // With the stored size at 0, the next tick reloads both lists as soon as the queue
                // holds any entry.
                Download.this.download=0;

            }

        }

        @JavascriptInterface
        public void realtimeDownload()
        {

            // Each call sets up a new once-a-second monitor in the scheduler field.
            monitor_download();

        }

        @JavascriptInterface
        public void remove(String filename)
        {

            // Same deletion of the queue entry as stopDownload.
            File queuefile = new File(getExternalFilesDir(null),"queue/"+filename+".gad");

            if(queuefile.exists()){

                queuefile.delete();

            }

        }

        @JavascriptInterface
        public String getImage(String data){



            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            // Only the last segment of the given path is used, so the video is always looked up in
            // internal "download/" and its thumbnail gets the same name in "thumb/".
            File video = new File(getFilesDir(),"download/"+data.substring(data.lastIndexOf("/")+1));

            File thumb = new File(getCacheDir(),"thumb/");

            if(!thumb.exists()){

                thumb.mkdir();
                thumb.mkdirs();

            }

            File imaging = new File(getCacheDir(),"thumb/"+data.substring(data.lastIndexOf("/")+1));

            String imgpath = "";


            try {
                retriever.setDataSource(video.getAbsolutePath());
                // 6000000 microseconds is the 6-second mark. OPTION_CLOSEST_SYNC takes the nearest
                // key frame to that time.
                Bitmap bitmap = retriever.getFrameAtTime(6000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                FileOutputStream fop=new FileOutputStream(imaging);
                // Saves the frame as JPEG at quality 30. If no frame was found, bitmap is null,
                // compress throws, and the method returns "".
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fop);
                fop.close();
                imgpath = Uri.parse(imaging.getAbsolutePath()).toString();


            } catch (Exception ex) {

                imgpath = "";

            }
            try {
                // Release runs in its own try so that a failure there does not hide the path
                // already built.
                retriever.release();
            } catch (Exception ex) {
            }
            return imgpath;
        }

        @JavascriptInterface
        public void deleteImage(String path){

            File file = new File(path);
            try{
                // Only files whose canonical path lies inside the thumbnail cache are deleted.
                if(isWithin(new File(getCacheDir(),"thumb/"), file)){
                    file.delete();
                }
            }catch (Exception e){

            }

        }

        @JavascriptInterface
        public void deleteAll(String data)
        {

            // Expects a section "end" holding an entry "end" with the count, and a section "path"
            // holding path0, path1 and so on. For example,
            // "[end][end=2]{end}[path][path0=/a][path1=/b]{path}" gives len 2. A missing count
            // makes parseInt throw, and that exception is not caught here.
            Gad gad = new Gad(data);

            int len = Integer.parseInt(gad.getDataAt("end","end"));

            if(len>0)
            {
                for(int i=0;i<len;i++)
                {

                    String write = gad.getDataAt("path"+String.valueOf(i),"path");
                    File file = new File(write);
                    // Each path is deleted only if it exists and resolves inside the internal
                    // "download/" folder.
                    if(file.exists() && isWithin(new File(getFilesDir(), "download/"), file))
                    {

                        file.delete();

                    }

                }
            }



        }

        /**
         * Canonical paths resolve ".." and symbolic links before comparing. The added separator
         * stops a sibling such as ".../download2/x" from matching the base ".../download". Returns
         * false when a path cannot be resolved.
         */
        private boolean isWithin(File base, File file) {
            try {
                String basePath = base.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(basePath);
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The scheduler exists only once the page has called realtimeDownload.
        if (scheduler != null) {
            // Stopping the scheduler here keeps ticks from posting WebView work after the activity
            // is gone.
            scheduler.shutdown();
            scheduler.shutdownNow();
        }
        super.onDestroy();
    }

}
