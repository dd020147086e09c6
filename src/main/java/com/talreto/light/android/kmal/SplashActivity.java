/*
 * Runs the launch screen. onCreate queues logo, title, subtitle and progress animations on one
 * Handler, and each onResume checks six runtime permissions, requesting missing ones with code 88.
 * With all granted and an enabled account in MelodyProvider, it starts MelodyService if nothing is
 * connected and opens MainActivity 1200 ms later; otherwise the screen stays, and its buttons,
 * shown at 2500 ms, lead to rxsem or dsfdsf. The static fields subtitleText, loadingSpinner and
 * melodyService let the static showStatus, showError and showLoading methods update the status
 * line through the main looper.
 */
package com.talreto.light.android.kmal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.ybq.android.spinkit.style.DoubleBounce;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ChatContact;
import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.android.jhfss.dsfdsf;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.android.talk.ChatEventListener;
import com.talreto.light.chat.CrashHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends AppCompatActivity implements ChatEventListener {
    private TextView titleText;
    Context context;
    /**
     * Created on the main thread with the activity, this Handler carries every delayed UI step;
     * onPause clears only the posts tagged with this activity.
     */
    Handler handler = new Handler();

    LinearLayout bottomLayout, startLayout;
    private Button privacyButton, startButton;
    private ImageView topImage, bottomImage, rocketImage, progressImage;
    static TextView subtitleText; // rxsem points it at its own status line
    /**
     * Set in onResume once permissions pass; until then showLoading's call through it throws
     * inside its try and is swallowed.
     */
    private static MelodyService melodyService;
    /**
     * Checked for null before each use; the code here only starts and stops it.
     */
    private static DoubleBounce loadingSpinner;

    /**
     * The text and the stop are posted to the main looper, so a caller on another thread can use
     * this. A 0 ms delay still defers them until the current main-thread message has finished.
     */
    public static void showStatus(Context ctx, final String msg) {
        // The same post both sets the text and stops the spinner, so a status message sent here
        // also ends any loading animation started by showLoading.
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (subtitleText != null)
                        subtitleText.setText(msg);
                    if (loadingSpinner != null) {
                        loadingSpinner.stop();
                    }
                }
            }, 0);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }           }

    /**
     * Both buttons share one listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showDialog(String message, DialogInterface.OnClickListener buttonListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton("OK", buttonListener)
                .setNegativeButton("Cancel", buttonListener)
                .create()
                .show();
    }

    public static void showError(String jid, String msg) {
        // Sequence on the main looper: the spinner stops at once, the message appears at 400 ms,
        // and at 1400 ms the subtitle is reset to a fixed label, so the error stays visible for
        // about one second.
        try{
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadingSpinner != null) {
                        loadingSpinner.stop();
                    }
                }
            }, 0);
            // Authentication failures are swapped for the localized wrong-password string; for
            // example 'SASL authentication failed: not-authorized' becomes
            // R.string.Thepasswordisincorrect. subtitleText is needed here only for its context.
            if ((msg.contains("401") || msg.contains("SASL authentication")) && subtitleText != null) // Smack 3.2.1 names no 401
                msg = subtitleText.getContext().getString(R.string.Thepasswordisincorrect);
            // A final copy is needed because the runnable captures it while msg is reassigned
            // above.
            final String message = msg;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (subtitleText != null)
                        subtitleText.setVisibility(View.VISIBLE);
                    if (subtitleText != null)
                        subtitleText.setText(message);
                }
            }, 400);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (subtitleText != null)
                        subtitleText.setText("الحساب");
                }
            }, 1400);
            // The account is disconnected right away, not after the posts run. A null msg throws
            // at the contains check, and the catch then skips this disconnect too.
            MelodyService.getInstance().disconnectAccount(jid);
        }catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }



    public static void showLoading(Context ctx, final String msg) {
        try{
            // If melodyService is still null this call throws; the catch swallows it and the
            // spinner start below is skipped as well.
            melodyService.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (subtitleText != null)
                        subtitleText.setText(msg);
                }
            });
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadingSpinner != null) {
                        loadingSpinner.start();
                    }
                }
            }, 0);
        }catch (NullPointerException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Registered with AppRegistry.listenerRegistry in onCreate and removed in onPause; events are
     * received but ignored.
     */
    @Override
    public void onEvent(int eventType, String account, Bundle data, ChatContact originator) {
    }

    // Returns true when every permission is granted; otherwise requests the missing ones.
    private boolean checkPermissions() {
        // READ_EXTERNAL_STORAGE is checked on every version but requested only from Jelly Bean on,
        // so below that a missing grant never blocks the true result.
        int internetPerm = ContextCompat.checkSelfPermission(this, "android.permission.INTERNET");
        int networkStatePerm = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE");
        int writePerm = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        int cameraPerm = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA");
        int storagePerm = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
        int microphonePerm = ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO");
        List<String> permList = new ArrayList<>();
        if (microphonePerm != PackageManager.PERMISSION_GRANTED)
            permList.add(Manifest.permission.RECORD_AUDIO);
        if (internetPerm != PackageManager.PERMISSION_GRANTED)
            permList.add(Manifest.permission.INTERNET);
        if (networkStatePerm != PackageManager.PERMISSION_GRANTED)
            permList.add(Manifest.permission.ACCESS_NETWORK_STATE);
        if (writePerm != PackageManager.PERMISSION_GRANTED)
            permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (cameraPerm != PackageManager.PERMISSION_GRANTED)
            permList.add(Manifest.permission.CAMERA);
        if (storagePerm != PackageManager.PERMISSION_GRANTED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                permList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Request code 88 must match the one onRequestPermissionsResult tests. Returning false
        // makes onResume skip the account check; the system permission dialog pauses this
        // activity, and the next resume runs the check again.
        if (!permList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permList.toArray(new String[permList.size()]), 88);
            return false;
        }
        return true;
    }

    private void showPermissionDenied() {
        // Used when no denied permission wants a rationale, so the only way forward is the app's
        // page in system settings; Yes opens it and Cancel closes the splash.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("تصريح للتطبيق");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent app_settings_intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.talreto.light"));
                startActivity(app_settings_intent);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    private void goToMain() {
        if (loadingSpinner != null) {
            loadingSpinner.stop();
        }

        Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
        SplashActivity.this.startActivity(mainIntent);
        finish();
        // overridePendingTransition must follow startActivity and finish to replace the default
        // transition for this switch.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @SuppressLint("WrongConstant")
    public void showButtons() {
        // Both logos slide out over 200 ms while being set GONE, then the bottom bar appears; the
        // privacy and start buttons slide in 150 ms later from opposite sides.
        Animation up = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_right_out);
        up.setDuration(200);
        topImage.startAnimation(up);

        topImage.setVisibility(View.GONE);
        Animation down = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_left_out);
        down.setDuration(200);
        bottomImage.startAnimation(down);

        bottomImage.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation up = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_left_in);


                privacyButton.startAnimation(up);
                privacyButton.setVisibility(View.VISIBLE);

            }
        }, 150);
        startLayout.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation up = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_right_in);
                startButton.startAnimation(up);
                startButton.setVisibility(View.VISIBLE);
            }
        }, 150);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the delayed runnables below, which load their animations from it.
        context = this;
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        rocketImage = (ImageView) findViewById(R.id.SplashRocket);
        progressImage = (ImageView) findViewById(R.id.progressImage);
        topImage = (ImageView) findViewById(R.id.splashTop);
        bottomImage = (ImageView) findViewById(R.id.splashBottom);
        titleText = (TextView) findViewById(R.id.splashTitle);
        subtitleText = (TextView) findViewById(R.id.splashSub);
        bottomLayout = (LinearLayout) findViewById(R.id.splashBottomLay);
        startLayout = (LinearLayout) findViewById(R.id.logen);
        privacyButton = (Button) findViewById(R.id.privacyButton);
        startButton = (Button) findViewById(R.id.logenstart);
        // Timeline in ms after onCreate: rocket bounce at 500, logos at 590, title at 1000,
        // subtitle at 1500, progress fade at 2000, then at 2500 the rotation and showButtons,
        // which slides the logos out again. These posts carry no token, so onPause does not cancel
        // them.
        animateLogos();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation bounceAnim = AnimationUtils.loadAnimation(context, R.anim.bounce_anim);
                rocketImage.startAnimation(bounceAnim);
            }
        }, 500);

        handler.postDelayed(new Runnable() {
            @SuppressLint("WrongConstant")
            @Override
            public void run() {
                Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                titleText.setVisibility(View.VISIBLE);
                titleText.startAnimation(fadeIn);
            }
        }, 1000);
        handler.postDelayed(new Runnable() {
            @SuppressLint("WrongConstant")
            @Override
            public void run() {
                Animation fadeIn2 = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                subtitleText.setVisibility(View.VISIBLE);
                subtitleText.startAnimation(fadeIn2);
            }
        }, 1500);
        handler.postDelayed(new Runnable() {
            @SuppressLint("WrongConstant")
            @Override
            public void run() {
                Animation fadeIn3 = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                progressImage.setVisibility(View.VISIBLE);
                progressImage.startAnimation(fadeIn3);
            }
        }, 2000);
        handler.postDelayed(new Runnable() {
            @SuppressLint("WrongConstant")
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
                progressImage.setVisibility(View.VISIBLE);
                progressImage.startAnimation(animation);
            }
        }, 2500);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showButtons();
            }
        }, 2500);
        // The crash handler is installed for every thread in the process, not just this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // Only opens the preference file; the instance is not kept.
        new WelcomePrefs(this);
        // Paired with removeListener in onPause; onResume does not register again.
        AppRegistry.listenerRegistry.addListener(this, 1089);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The color is ARGB with full alpha; setStatusBarColor needs API 21 and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to take effect.
            window.setStatusBarColor(0xfff45d17);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppRegistry.listenerRegistry.removeListener(this);
        // Only posts whose token is this activity are removed, which means the goToMain post from
        // onResume; the animation posts have a null token and still run.
        handler.removeCallbacksAndMessages(this);
    }


    @Override

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 88 is the request code used by checkPermissions.
        if (88 == requestCode) {
            // The map starts with every permission marked granted, so any permission left out of
            // this request because it was already held passes. For example, if only CAMERA was
            // requested and denied, CAMERA becomes PERMISSION_DENIED and the denied branch runs.
            Map<String, Integer> perms = new HashMap<>();
            // Initial
            perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
            // Fill with results
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission Denied
                    Log.d("jjj", "Some permissions are not granted ask again ");
                    // If any permission wants a rationale, a dialog explains the need, and OK
                    // requests again while Cancel closes the screen; otherwise the settings dialog
                    // is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests the still-missing permissions again; the result
                                        // comes back to this method.
                                        checkPermissions();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        finish();
                                        break;
                                }
                            }
                        };

                        showDialog("Service Permissions are required for this app", buttonListener);
                    } else {
                        showPermissionDenied();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
         // Runs on every resume, including the one after the permission dialog closes, so the flow
         // continues here once permissions are granted.
         if (checkPermissions()) {
            melodyService = MelodyService.getInstance();
            // Only accounts whose enabled column is '1' count; with none, the splash stays and
            // waits for its buttons.
            Cursor c = this.getContentResolver().query(MelodyProvider.accountUri, null, "enabled = '1'", null, null);
            // A null cursor and an empty one are handled alike, and the cursor is closed on both
            // paths.
            if (c == null || c.getCount() < 1) {
                if (c!=null)
                    c.close();
                return;
            }
            c.close();
            // The service is started only when isAnyConnected reports no live connection.
            if (!melodyService.isAnyConnected())
                startService(new Intent(this, MelodyService.class));
            // Leaves for the main screen 1200 ms after a successful check. It is posted with this
            // activity as its token, so onPause takes it back and the next resume posts it again.
            handler.postAtTime(new Runnable() {

                @Override
                public void run() {
                    goToMain();
                }
            }, this, SystemClock.uptimeMillis() + 1200);
        }
    }


    @SuppressLint("WrongConstant")
    public void animateLogos() {
        // Both logos slide in together at 590 ms from opposite sides, just after the rocket bounce
        // that starts at 500 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation up = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_left_in);
                topImage.startAnimation(up);
                topImage.setVisibility(View.VISIBLE);
            }
        }, 590);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation down = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_right_in);
                bottomImage.startAnimation(down);
                bottomImage.setVisibility(View.VISIBLE);
            }
        }, 590);
    }

    // Slides the logos out, then opens the screen for the clicked button.
    @SuppressLint("WrongConstant")
    public void startActivity(View view) {
        // Overloads startActivity with a View argument; the calls inside the runnables pass an
        // Intent, so they resolve to Activity's own method, not back here.
        Animation up = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_right_out);
        up.setDuration(200);
        topImage.startAnimation(up);

        topImage.setVisibility(View.GONE);
        Animation down = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_left_out);
        down.setDuration(200);
        bottomImage.startAnimation(down);

        bottomImage.setVisibility(View.GONE);
        // The 200 ms delay matches the slide-out duration, so the next screen opens once the logos
        // have left; the start button leads to rxsem and any other view to dsfdsf.
        if (view.getId() == R.id.logenstart) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, rxsem.class));
                    // The transition is set and the splash finished, so Back does not return to
                    // it.
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }
            }, 200);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, dsfdsf.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }
            }, 200);
        }
    }
}
