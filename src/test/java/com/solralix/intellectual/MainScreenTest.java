/*
 * Drives the intellect screen through the Android JavaScript interface and WebChromeClient its
 * pages use. start builds the activity and returns that interface. Calls that change views or the
 * window take effect later on the main thread, so tests call settle before checking them. The
 * tests cover the page back stack, shared text, outgoing intents, window controls, the app's own
 * alert and confirm dialogs, file picking on the old and new callback paths, and full-screen
 * video.
 */
package com.solralix.intellectual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The controller is kept so that pagesControlTheWindow can destroy the activity.
     */
    ActivityController<intellect> controller;
    intellect screen;
    WebView web;

    /** Starts the main screen as the app does and returns the object its pages call as "Android". */
    intellect.esther start(Intent intent) {
        controller = Robolectric.buildActivity(intellect.class, intent).setup();
        screen = controller.get();
        web = screen.findViewById(R.id.intellect);
        return (intellect.esther) shadowOf(web).getJavascriptInterface("Android");
    }

    /** Lets the screen's scheduler apply what the page asked for. */
    static void settle() throws InterruptedException {
        // A short real sleep lets timed posts become due before the looper is idled.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String page() {
        return shadowOf(web).getLastLoadedUrl();
    }

    String asset(String name) throws Exception {
        // The \A delimiter makes Scanner return the whole asset as one token.
        return new Scanner(screen.getAssets().open(name)).useDelimiter("\\A").next();
    }

    @Test
    public void pagesWalkBackThroughTheirStack() throws Exception {
        intellect.esther android = start(new Intent());
        assertEquals("file:///android_asset/login.html", page());
        // login.html moves itself to intellect.html, so both pages are registered in that order,
        // as the pages would do.
        assertTrue(asset("login.html").contains("location.href = 'intellect.html'"));
        android.registerBack("login.html");
        android.registerBack("intellect.html");

        // With a registered stack, Back is handed to the page's backAction instead of closing the
        // screen.
        screen.onBackPressed();
        assertEquals("javascript:backAction()", page());
        // goBack pops intellect.html and reloads login.html; a second goBack with one page left
        // finishes the screen.
        android.goBack();
        settle();
        assertEquals("file:///android_asset/login.html", page());
        android.goBack();
        settle();
        assertTrue(screen.isFinishing());

        android = start(new Intent());
        android.registerBack("login.html");
        android.registerBack("intellect.html");
        // After overrideBackAction, a single goBack both reloads the previous page and finishes
        // the screen.
        android.overrideBackAction();
        android.goBack();
        settle();
        assertEquals("file:///android_asset/login.html", page());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sharedTextOpensItsQueryOnTheMainPage() {
        start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see https://host/intellect.html?v=http://h/a.mp4"));
        // The query after intellect.html in the shared text is carried onto the local page; with
        // no text, the URL ends in a bare ?.
        assertEquals("file:///android_asset/intellect.html?v=http://h/a.mp4", page());
        start(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        assertEquals("file:///android_asset/intellect.html?", page());
    }

    @Test
    public void shareOffersTheMessageToOtherApps() {
        start(new Intent()).share("Intellectual", "watch intellect.html?v=http://h/a.mp4");
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("watch intellect.html?v=http://h/a.mp4", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void browseUpdateAndExit() {
        intellect.esther android = start(new Intent());
        android.browse("http://h/a.mp4");
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://h/a.mp4"), view.getData());

        android.update();
        view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The update intent targets this package, with the app id as the id query parameter.
        assertEquals("com.android.vending", view.getPackage());
        assertEquals("com.solralix.intellectual", view.getData().getQueryParameter("id"));

        android.killApp();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pagesControlTheWindow() throws Exception {
        intellect.esther android = start(new Intent());
        android.setStatusColor("#1565C0");
        // The hex string becomes an opaque colour, 0xFF1565C0.
        assertEquals(0xFF1565C0, screen.getWindow().getStatusBarColor());

        android.onScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        android.offScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        android.wake();
        settle();
        assertEquals(keepOn, screen.getWindow().getAttributes().flags & keepOn);
        android.sleep();
        settle();
        assertEquals(0, screen.getWindow().getAttributes().flags & keepOn);

        View button = screen.findViewById(R.id.download_button);
        android.hide_download();
        settle();
        assertEquals(View.GONE, button.getVisibility());
        android.show_Download();
        settle();
        assertEquals(View.VISIBLE, button.getVisibility());

        // getVersion and isPhone return strings, which is what page calls receive.
        assertEquals("2", android.getVersion());
        assertEquals("true", android.isPhone());

        // After destroy, hide_download no longer changes the button.
        controller.destroy();
        settle();
        android.hide_download();
        settle();
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    Dialog dialogShowing(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        return dialog;
    }

    @Test
    public void alertAndConfirmShowTheAppsDialog() {
        start(new Intent());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        boolean[] answered = {false};
        // The JsResult reports through its callback: pressing OK confirms, so getResult reads
        // true.
        JsResult alert = new JsResult(result -> answered[0] = result.getResult());
        chrome.onJsAlert(web, "file:///android_asset/login.html", "Please enter your name.", alert);
        Dialog dialog = dialogShowing("Please enter your name.");
        // An alert hides the cancel button; a confirm shows it.
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel_button).getVisibility());
        dialog.findViewById(R.id.ok_button).performClick();
        assertTrue(answered[0]);

        JsResult confirm = new JsResult(result -> { });
        chrome.onJsConfirm(web, "file:///android_asset/intellect.html", "Exit Intellectual?", confirm);
        dialog = dialogShowing("Exit Intellectual?");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel_button).getVisibility());
        dialog.findViewById(R.id.cancel_button).performClick();
        // The cancel button cancels the result and dismisses the dialog.
        assertTrue(shadowOf(confirm).wasCancelled());
        assertFalse(dialog.isShowing());

        JsResult touchedOutside = new JsResult(result -> { });
        chrome.onJsConfirm(web, "file:///android_asset/intellect.html", "Exit Intellectual?", touchedOutside);
        // Cancelling the dialog itself, as a touch outside would, also cancels the result once the
        // posted cancel handling runs.
        dialogShowing("Exit Intellectual?").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(touchedOutside).wasCancelled());
    }

    @Test
    public void fileInputGetsThePickedFileOrNull() {
        start(new Intent());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();

        // The same chooser flow runs twice: OK delivers the picked Uri as a one-element array, and
        // cancel delivers null even though data was sent.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            chrome.onShowFileChooser(web, picked::add, null);
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT,
                    ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            shadowOf(screen).receiveResult(chooser, result,
                    new Intent().setData(Uri.parse("content://files/a.txt")));
        }
        assertArrayEquals(new Uri[]{Uri.parse("content://files/a.txt")}, picked.get(0));
        assertNull(picked.get(1));

        List<Uri> before21 = new ArrayList<>();
        ((intellect.esther_alert) chrome).openFileChooser(before21::add);
        int requestCode = shadowOf(screen).getNextStartedActivityForResult().requestCode;
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            screen.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/a.txt")));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(List.of(Uri.parse("content://files/a.txt")), before21);
    }

    @Test
    public void fullScreenVideoIsLaidOverTheWindowAndTakenOff() {
        start(new Intent());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The default video poster must not be null.
        assertNotNull(chrome.getDefaultVideoPoster());

        View video = new View(screen);
        boolean[] hidden = {false};
        // onShowCustomView adds the view to the window's decor view; onHideCustomView removes it
        // and calls the callback passed in.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup window = (ViewGroup) screen.getWindow().getDecorView();
        assertSame(window, video.getParent());

        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
    }
}
