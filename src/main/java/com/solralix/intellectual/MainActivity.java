/*
 * Shows a splash screen in portrait with a dark status bar. It displays one of two images
 * depending on whether the month is December, then after one second opens the intellect activity
 * and closes itself.
 */
package com.solralix.intellectual;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("ALL")
public class MainActivity extends AppCompatActivity {

    public String img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#1C1C1C"));
        }

        // Show the December image during December, the other one otherwise
        try{
            // The month sits between two slashes. A day of 12 has no slash before it, so "/12/"
            // only matches month 12.
            DateFormat df = new SimpleDateFormat("dd/MM/yyy");

            String date = df.format(new Date());

            ImageView christmas = findViewById(R.id.imageView5);

            ImageView eid = findViewById(R.id.imageView4);


            if(date.indexOf("/12/")>-1){

                christmas.setVisibility(View.VISIBLE);

                eid.setVisibility(View.GONE);

            }else{

                christmas.setVisibility(View.GONE);
                eid.setVisibility(View.VISIBLE);

            }
        }catch (Exception e){}


        backEvent();

    }


    // Opens the main screen after one second and closes this one
    public void backEvent() {
        // A one-second fixed-rate schedule is used as a single delay, because the first run shuts
        // the scheduler down.
        final ScheduledExecutorService scheduler = Executors
                .newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {

                                Intent esther = new Intent(getApplicationContext(), intellect.class);


                                startActivity(esther);
                                // Stopping the scheduler on the first run keeps intellect from
                                // being started again every second.
                                scheduler.shutdown();
                                scheduler.shutdownNow();
                                // Finishing removes the splash from the back stack, so Back does
                                // not return to it.
                                finish();


                            }
                        });
                    }
                }, 1, 1, TimeUnit.SECONDS);

    }


}
