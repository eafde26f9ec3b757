/*
 * Runs downloads requested through start intents, each on its own thread, and reports them through
 * notifications and local broadcasts with action "intellectual_download". onStartCommand passes
 * the intent's path, name and type to download_queue, which picks the video route or the generic
 * file route and stops the service once the running count falls back to zero. Both routes write a
 * small state log into queue/ under the external files dir and re-read it before each 8 KB chunk,
 * so rewriting its stop marker ends the transfer. Every target path is checked with isWithin
 * before it is opened. notified must run before any progress update because it sets the shared
 * notificationManager field.
 */
package com.solralix.intellectual;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class download_service extends Service {

    DownloadManager download;
    start_download start_down;
    /**
     * Set by notified and notified_complete; the download loops call it, so it stays null until a
     * first notification is built.
     */
    NotificationManager notificationManager;
    /**
     * Holds the startId of the latest onStartCommand call, which stopSelf(int) needs so that the
     * stop takes effect only when no newer start has come in.
     */
    public int stid;
    /** Downloads whose worker has not ended yet. */
    int running;
    public download_service() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stid = startId;
        // A sticky restart after the process was killed brings no intent and nothing to download.
        if(intent == null){
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Extras "path", "name" and "type" carry the URL, the target file name and a type string;
        // any type containing "video" takes the video route.
        download_queue(intent.getStringExtra("path"),intent.getStringExtra("name"),intent.getStringExtra("type"));
        // The base Service returns START_STICKY for current targets, which is why the null-intent
        // restart case is handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound: binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void download_queue(final String pth, final String nme, final String typ)
    {
        // The count is raised before the worker starts, so that worker's own decrement can never
        // run first; both sides lock on the service instance.
        synchronized (this) {
            running++;
        }
        Runnable o = new Runnable() {
            @Override
            public void run() {
                if(typ.contains("video")) {
                    download_a_video(pth, nme);
                }else {
                    download_a_file(pth, nme);
                }
                // The service stops when its last running download ends.
                synchronized (download_service.this) {
                    if(--running == 0) stopSelf(stid);
                }
            }
        };
        // Each request gets its own thread, so several downloads can run at once.
        Thread thrd = new Thread(o);
        thrd.start();
    }

    public void download_a_file(final String path,final String name)
    {
        // i is the final broadcast; its "action" extra is set to finish or error below and it is
        // sent on every outcome.
        Intent i = new Intent();
        Boolean complete = true;
        i.setAction("intellectual_download");
        i.putExtra("name",name);
        i.putExtra("path",path);
        i.putExtra("type","");
        // Notification id from a random double: 0.4837261 becomes "04837261", is cut to "048372"
        // and parses as 48372. The progress notification uses id and the final one uses id + 1.
        String ids = String.valueOf(Math.random()).replace(".","");
        ids = ids.length() > 6 ? ids.substring(0,6) : ids;
        int id = Integer.parseInt(ids);
        // Posts the indeterminate progress notification and sets notificationManager, which the
        // loop below relies on.
        NotificationCompat.Builder  build = notified(name,"",id);
        Intent s  = new Intent();
        s.setAction("intellectual_download");
        s.putExtra("name",name);
        s.putExtra("path",path);
        s.putExtra("type","");
        s.putExtra("action","started");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(s);
        String datapth = getExternalFilesDir(null).getAbsolutePath();
        // Cuts the app-specific path at its last "Android" segment, e.g.
        // "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0/", so generic
        // files land in a shared intellectual/ folder.
        datapth = datapth.substring(0,datapth.lastIndexOf("Android"));
        File f = new File(datapth+"intellectual/");
        if(!f.exists())
        {
            f.mkdirs();
        }
        File filepath = new File(f.getAbsolutePath()+"/"+name);
        // Content length in bytes; it stays 0 if the connection fails and is recorded in the log
        // either way.
        int stinfo = 0;
        InputStream input = null;
        OutputStream output = null;
        try {
            // Rejects names that resolve outside the folder, such as "../x", before any network or
            // disk work.
            if(!isWithin(f, filepath))
            {
                throw new IOException("Invalid file name");
            }
            URL url = new URL(path);
            URLConnection connection = url.openConnection();
            connection.connect();
            stinfo = connection.getContentLength();
            String logValue = "[file][type=other][network="+path+"][path="+filepath.getAbsolutePath()+"][size="+stinfo+"][stop=false]{file}";
            // The log is named from the file name plus the notification id, e.g. "a.pdf48372.gad",
            // so two downloads of one name get separate logs.
            writeFile(name+id+".gad",logValue);
            input = new BufferedInputStream(url.openStream(), 8192);
            // Opens the same path that filepath names; an existing file of that name is
            // overwritten.
            output = new FileOutputStream(f.getAbsolutePath()+"/"+name);
            byte data[] = new byte[8192];

            long total = 0;
            int count = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                // Re-reads the log for each chunk of at most 8192 bytes; a missing or unreadable
                // log yields "", which leaves logStopper empty and counts as a stop.
                String checker = readFile(name+id+".gad");
                String logStopper = "";
                // Only the text from "[stop=" to the end is tested, so "false" elsewhere in the
                // log, such as inside the URL, does not keep the download going.
                if(checker.contains("[stop"))
                {
                    logStopper = checker.substring(checker.indexOf("[stop="));
                }
                if(logStopper.contains("false"))
                {
                        output.write(data, 0, count);
                        // Percent of the reported size, e.g. 4096 of 8192 bytes gives 50.
                        build.setProgress(100, (int) ((total * 100) / stinfo), false);
                        notificationManager.notify(id, build.build());
                }else{
                    // A stop leaves the partial file to be deleted below and keeps the catch block
                    // from writing a fail log.
                    complete = false;
                    break;
                }

            }

            output.flush();
            output.close();
            input.close();
            // Sends the start intent s a second time; its action extra is still "started".
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(s);
            if(complete) {
                notificationManager.cancel(id);
                notified_complete(name, "", "Download complete", id + 1);
                i.putExtra("action","finish");
            }else{
                notificationManager.cancel(id);
                notified_complete(name, "", "Download cancelled", id + 1);
                if(filepath.exists()){
                    filepath.delete();
                }
                i.putExtra("action","error");
            }
            // The log is removed only on these two outcomes; an exception skips this line and the
            // catch writes a fail record instead.
            deleteLog(name+id+".gad");
        }catch(Exception e){
            // Streams may still be open when the failure happened mid-transfer.
            closeAll(input, output);
            notificationManager.cancel(id);
            notified_complete(name, "", "Download error", id + 1);
            i.putExtra("action","error");
            // complete is still true unless the stop branch ran, so a failure records
            // "[stop=fail]" with the bare name as path; the partial file is left in place on this
            // route.
            if(complete) {
                String logValue = "[file][type=other][network="+path+"][path=/"+name+"][size="+stinfo+"][stop=fail]{file}";
                writeFile(name + id + ".gad", logValue);
            }
        }
        // Sent once whatever the outcome, carrying finish or error.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    public void download_a_video(final String path,final String name) {
        Intent i = new Intent();
        i.setAction("intellectual_download");
        i.putExtra("name",name);
        i.putExtra("path",path);
        i.putExtra("type","video");
        String ids = String.valueOf(Math.random()).replace(".","");
        ids = ids.length() > 6 ? ids.substring(0,6) : ids;
        int id = Integer.parseInt(ids);
        NotificationCompat.Builder  build = notified(name,"video",id);
        Boolean complete = true;
        Intent s  = new Intent();
        s.setAction("intellectual_download");
        s.putExtra("name",name);
        s.putExtra("path",path);
        s.putExtra("type","video");
        s.putExtra("action","started");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(s);
        // Videos first land in download/ under the app's external files dir.
        File f = new File(getExternalFilesDir(null),"download/");
        if(!f.exists())
        {
            f.mkdirs();
        }
        File filepath = new File(f.getAbsolutePath()+"/"+name);
        int stinfo = 0;
        InputStream input = null;
        OutputStream output = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            if(!isWithin(f, filepath))
            {
                throw new IOException("Invalid file name");
            }
            URL url = new URL(path);
            URLConnection connection = url.openConnection();
            connection.connect();
            stinfo = connection.getContentLength();
            input = new BufferedInputStream(url.openStream(), 8192);
            output = new FileOutputStream(f.getAbsolutePath() + "/" + name);
            byte data[] = new byte[8192];
            // Same log format as the file route, with type=video.
            String logValue = "[file][type=video][network="+path+"][path="+filepath.getAbsolutePath()+"][size="+stinfo+"][stop=false]{file}";
            writeFile(name+id+".gad",logValue);
            long total = 0;
            int count = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                String checker = readFile(name+id+".gad");
                String logStopper = "";
                if(checker.contains("[stop"))
                {
                    logStopper = checker.substring(checker.indexOf("[stop="));
                }
                if(logStopper.contains("false")) {
                        output.write(data, 0, count);
                        build.setProgress(100, (int) ((total * 100) / stinfo), false);
                        notificationManager.notify(id, build.build());
                }else{
                    complete = false;
                    break;
                }

            }
            output.flush();
            output.close();
            input.close();

            if(complete) {
                notificationManager.cancel(id);
                notified_complete(name, "video", "Download complete", id + 1);
                // Move the finished video from external storage into private app storage
                fis = new FileInputStream(filepath);
                // mkdir after mkdirs has no effect once the folder exists.
                File fl = new File(getFilesDir(), "download/");
                if(!fl.exists())
                {
                    fl.mkdirs();
                    fl.mkdir();
                }
                File dest = new File(getFilesDir(), "download/" + name);
                // The internal destination has its own base folder, so it is checked separately;
                // the source stream is closed before throwing.
                if(!isWithin(fl, dest))
                {
                    fis.close();
                    throw new IOException("Invalid file name");
                }
                fos = new FileOutputStream(dest);
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1 KB blocks until read reports end of file.
                while ((len = fis.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
                fis.close();
                fos.close();
                // The external copy is deleted only after the copy finished; if the copy throws,
                // the catch block deletes it instead.
                filepath.delete();
                i.putExtra("action","finish");
            }else{
                notificationManager.cancel(id);
                notified_complete(name, "video", "Download cancelled", id + 1);
                if(filepath.exists()){
                    filepath.delete();
                }
                i.putExtra("action","error");
            }
            deleteLog(name+id+".gad");
        }catch(Exception e){
            closeAll(input, output, fis, fos);
            // Unlike the file route, a failed video download removes its partial external file.
            if(filepath.exists() && isWithin(f, filepath)){
                filepath.delete();
            }
            notificationManager.cancel(id);
            notified_complete(name, "video", "Download error", id + 1);
            i.putExtra("action","error");
            if(complete) {
                String logValue = "[file][type=video][network="+path+"][path=/"+name+"][size="+stinfo+"][stop=fail]{file}";
                writeFile(name + id + ".gad", logValue);
            }
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }


    /**
     * Overwrites queue/<flname> under the external files dir with the whole content; names
     * resolving outside queue/ are ignored and write errors are swallowed, so callers never learn
     * whether the log was written.
     */
    public void writeFile(String flname,String content)
    {
        File f = new File(getExternalFilesDir(null),"queue/");
        if(!f.exists())
        {
            f.mkdirs();
            f.mkdir();
        }
        File file  = new File(getExternalFilesDir(null),"queue/"+flname);
        if(!isWithin(f, file))
        {
            return;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.close();
        }catch(Exception e){}
    }

    /**
     * Returns the whole log as a string, or "" when the file is missing, outside queue/ or
     * unreadable; the download loops treat "" as a stop.
     */
    public String readFile(String flname)
    {
        String str = "";
        File f = new File(getExternalFilesDir(null),"queue/");
        if(!f.exists())
        {
            f.mkdirs();
            f.mkdir();
        }
        File file  = new File(getExternalFilesDir(null),"queue/"+flname);
        if(!file.exists() || !isWithin(f, file))
        {

            return str;
        }
        try{
            FileInputStream fileInputStream = new FileInputStream(file);
            // available() serves as the file size so the log is read in one call.
            byte[] input = new byte[fileInputStream.available()];
            fileInputStream.read(input);
            fileInputStream.close();
            str = new String(input);
            return str;
        }catch(Exception e){}
        return str;
    }

    /**
     * Deletes queue/<flname> if it exists and lies inside queue/; a missing log is ignored.
     */
    public void deleteLog(String flname)
    {
        File f = new File(getExternalFilesDir(null),"queue/");
        if(!f.exists()){
            f.mkdirs();
            f.mkdir();
        }
        File pth = new File(getExternalFilesDir(null),"queue/"+flname);
        if(pth.exists() && isWithin(f, pth))
        {
            pth.delete();
        }
    }

    /**
     * Closes each stream that was opened. Used after a failed transfer or copy.
     */
    private void closeAll(Closeable... streams)
    {
        // Each close is tried on its own, so one failing stream does not leave the rest open.
        for (Closeable stream : streams) {
            try {
                if (stream != null) stream.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symlinks; the separator appended to
     * the base stops a sibling such as intellectual2/ from matching intellectual/ and makes the
     * base folder itself count as outside. Any IOException counts as outside.
     */
    private boolean isWithin(File base, File file)
    {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds and posts a progress notification with an indeterminate bar under id and returns the
     * builder so the caller can update that same notification; it also sets the shared
     * notificationManager. Tapping opens Download with intellect as its parent in the back stack.
     */
    public NotificationCompat.Builder notified(final String title,final String description,int id)
    {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "intellectual";
        NotificationCompat.Builder builder=new NotificationCompat.Builder(this,channelId)
                .setSmallIcon(R.drawable.logo3)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setProgress(0, 0, true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        Intent notifyingIntent=new Intent(getApplicationContext(),Download.class);
        TaskStackBuilder stackBuilder=TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(intellect.class);
        stackBuilder.addNextIntentWithParentStack(notifyingIntent);
        PendingIntent pendingIntent=stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        // Channels exist only from Android 8.0; creating one whose id already exists does not add
        // a duplicate, so each call reuses the "intellectual" channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel=new NotificationChannel(channelId,"Intellectual",NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Downloading ");
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(id,builder.build());
        return builder;
    }

    /**
     * Posts the final, non-progress notification for a download with DEFAULT_ALL alerts; callers
     * pass id + 1 so it does not replace the progress notification they cancel first.
     */
    public void notified_complete(final  String title,final String description,final String text ,int id)
    {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "intellectual";
        NotificationCompat.Builder builder=new NotificationCompat.Builder(this,channelId)
                .setSmallIcon(R.drawable.logo3)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setProgress(0, 0, false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        Intent notifyingIntent=new Intent(getApplicationContext(),Download.class);
        TaskStackBuilder stackBuilder=TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(intellect.class);
        stackBuilder.addNextIntentWithParentStack(notifyingIntent);
        PendingIntent pendingIntent=stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel notificationChannel=new NotificationChannel(channelId,"Intellectual",NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Downloading ");
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(id,builder.build());
    }


    /**
     * AsyncTask that downloads one URL into external download/ and reports progress on a
     * notification it owns. execute takes the URL first and a base file name second. It does not
     * touch the running counter, so it plays no part in stopping the service.
     */
    private class start_download extends AsyncTask<String, String, String> {


         NotificationCompat.Builder builder;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same random id scheme as the download methods; the notification title is fixed.
            String ids = String.valueOf(Math.random()).replace(".","");
            ids = ids.length() > 6 ? ids.substring(0,6) : ids;
            id = Integer.parseInt(ids);
            builder = notified("file.mp4","video",id);
        }

        private int id;
        private String fileName;

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // The extension is the text after the URL's last '.', e.g. URL ".../clip.mp4" with
                // name "lecture" gives "lecture.mp4".
                fileName = f_url[1]+"."+f_url[0].substring(f_url[0].lastIndexOf('.') + 1,f_url[0].length());
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                int lengthOfFile = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                File f = new File(getExternalFilesDir(null),"download/");
                if(!f.exists())
                {
                    f.mkdirs();
                }
                if(!isWithin(f, new File(f.getAbsolutePath()+"/"+fileName)))
                {
                    input.close();
                    throw new IOException("Invalid file name");
                }
                OutputStream output = new FileOutputStream(f.getAbsolutePath()+"/"+fileName);
                byte data[] = new byte[8192];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress(""+(int)((total*100)/lengthOfFile));
                    output.write(data, 0, count);
                    // Cancellation is checked after each write, so the current chunk is still
                    // saved.
                    if (this.isCancelled()) {
                        break;
                    }
                }
                output.flush();
                output.close();
                input.close();
                return "Downloaded at: " + fileName;

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }

            return "Something went wrong";
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the main thread; each published percent re-posts the notification under the
            // same id.
            builder.setProgress(100,Integer.parseInt(progress[0]), false);
            NotificationManager notificationMgr = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE
            );
            notificationMgr.notify(id,builder.build());
        }

        @Override
        protected void onPostExecute(String message) {
            // Shows the result prefixed with the notification id, e.g. "48372.Downloaded at:
            // lecture.mp4".
            Toast.makeText(getApplicationContext(),id+"."+message,Toast.LENGTH_LONG).show();

        }

    }
}
