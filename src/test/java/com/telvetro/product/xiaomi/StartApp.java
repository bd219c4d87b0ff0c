/*
 * Starts the local GameServer, then launches SplashActivity from the manifest's launcher intent.
 * It accepts the first dialog, grants any requested permission, waits for the strap loader's
 * version view and saves a screenshot. Finally it builds MainActivity from the intent the splash
 * forwards to. Progress goes to stdout as "SCREEN:" lines, and the server is stopped in finally
 * even if a step throws.
 */
package com.telvetro.product.xiaomi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.telvetro.acesdk.R;
import com.telvetro.ace.SplashFlow;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the stand-in game server, then runs the app as Android starts
 * it (AppApplication, then the manifest's launcher activity): agrees to the privacy dialog, grants
 * the storage permission, lets the strap loader update and mount the hot-so payloads, and prints
 * MainActivity's start. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Routes Log output to stdout, so the app's own logs interleave with the SCREEN lines.
        ShadowLog.stream = System.out;
        // Robolectric has already created the application before the test body runs, which Start
        // needs in order to read the port from the product URL.
        GameServer server = GameServer.Start();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            // Runs the work the activity posted during setup, so that its dialog exists before it
            // is looked up.
            ShadowLooper.idleMainLooper();

            // The cast assumes the latest dialog is an AlertDialog; any other dialog type throws
            // here.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("SCREEN: " + splash.getClass().getSimpleName() + " shows the dialog \""
                    + Shadows.shadowOf(dialog).getTitle() + "\"; agreeing");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            // No request means nothing was asked for, so this step is skipped.
            if (request != null) {
                System.out.println("SCREEN: the storage permission is asked for; granting");
                // Granted in the shadow application first, so permission checks made while
                // handling the result see the grant.
                shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
                splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            }

            // The version view has to exist and be visible before its text is read below.
            SplashFlow.WaitUntil(() -> splash.findViewById(R.id.strap_loader_tvVersion) != null
                    && splash.findViewById(R.id.strap_loader_tvVersion).getVisibility() == View.VISIBLE);
            System.out.println("SCREEN: strap loader, device id " + ((TextView) splash.findViewById(R.id.strap_loader_tvLowSdkDeviceId)).getText()
                    + ", version " + ((TextView) splash.findViewById(R.id.strap_loader_tvVersion)).getText());
            screenshot(splash.getWindow().getDecorView(), new File("target/start-screen.png"));

            // Robolectric only records started activities, so MainActivity is built by hand from
            // the forwarded intent.
            Intent next = SplashFlow.WaitForward(splash);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            System.out.println("SCREEN: " + main.getClass().getSimpleName() + " started, hot-so mounted in " + main.LowSdk_GetHotSoMntDir());
            System.out.println("SCREEN: LowSdk_InitSdk() = " + main.LowSdk_InitSdk());
        } finally {
            server.Stop();
        }
    }

    private static void screenshot(View view, File file) throws Exception {
        // createBitmap rejects a zero width or height, so a view that was never laid out gives a
        // blank 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN: written to " + file.getAbsolutePath());
    }
}
