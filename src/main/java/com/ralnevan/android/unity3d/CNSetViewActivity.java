package com.ralnevan.android.unity3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevan.android.social.cn.LBS;

/**
 * The location setting screen, shown when a location is asked for while location is off: it asks
 * the user to turn location on (its button opens the system's location settings). When it closes,
 * the LBS listener hears 1 if location is on now and 0 if not, and with location on the waiting
 * location request goes on.
 */
public class CNSetViewActivity extends Activity {

    public interface CNSetViewActivityListener {
        void onDismiss(int result);
    }

    private static CNSetViewActivityListener sLbsListener;
    private static LBS.OnGetLocationComplete sWaiting;

    public static void setLbsListener(CNSetViewActivityListener listener) {
        sLbsListener = listener;
    }

    /**
     * Shows the screen; the location request waits for it to close.
     */
    public static void open(Activity activity, LBS.OnGetLocationComplete onComplete) {
        sWaiting = onComplete;
        activity.startActivity(new Intent(activity, CNSetViewActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText("位置服务未开启，请开启后再试。");
        layout.addView(message);
        Button settings = new Button(this);
        settings.setText("去设置");
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        layout.addView(settings);
        Button close = new Button(this);
        close.setText("关闭");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) {
            return;
        }
        int result = LBS.isLocationEnabled(this) ? 1 : 0;
        LBS.OnGetLocationComplete waiting = sWaiting;
        sWaiting = null;
        if (sLbsListener != null) {
            sLbsListener.onDismiss(result);
        }
        if (result == 1 && waiting != null) {
            LBS.getLocation(waiting);
        }
    }
}
