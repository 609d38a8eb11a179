/*
 * Settings screen with two toggles that write both the PreferencesUtils keys and the matching
 * static flags in DmService, so a running service sees the change at once. The Wi-Fi toggle maps
 * straight to automatic download under Wi-Fi. The 3G toggle is inverted: checked means downloads
 * over 3G are off. The close button in the title layout finishes the activity.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.PreferencesUtils;

/**
 * 下载设置界面
 */
public class DmSettingActivity extends Activity {

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(RalnevanResource.getInstance().getLayoutForId(
				"ralnevan_dm_settings"));
		init();
		initView();
	}

	private ToggleButton mBtWifi;

	private ToggleButton mBt3G;

	private ImageButton btClose;

	private Context mContext;

	/**
	 * mContext is set here before initView uses it to build PreferencesUtils.
	 */
	private void init() {
		mContext = this;
	}

	private void initView() {

		View view = findViewById(RalnevanResource.getInstance().getId(
				"titleLayout"));
		btClose = (ImageButton) view.findViewById(RalnevanResource.getInstance()
				.getId("btClose"));
		btClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final PreferencesUtils mPref = new PreferencesUtils(mContext);
		mBtWifi = (ToggleButton) findViewById(RalnevanResource.getInstance()
				.getId("btWifi"));

		// The toggle is only checked when the stored value is true; otherwise it keeps the state
		// the layout gives it, and the static flag is left as it was.
		if (mPref.getCommonBoolean("auto_download_under_wifi")) {
			DmService.bAutoDownloadUnderWifi = true;
			mBtWifi.setChecked(true);
		}

		// The listener is attached after the initial setChecked, so loading the stored state does
		// not write it back.
		mBtWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.i("test", "---wifi button checked changed  " + isChecked);
				DmService.bAutoDownloadUnderWifi = isChecked;
				mPref.setCommonBoolean("auto_download_under_wifi",
						DmService.bAutoDownloadUnderWifi);
			}
		});

		mBt3G = (ToggleButton) findViewById(RalnevanResource.getInstance().getId(
				"bt3G"));

		// The 3G toggle is checked when downloading over 3G is disabled
		if (!mPref.getCommonBoolean("download_under_3g")) {
			DmService.bDownloadUnder3G = false;
			mBt3G.setChecked(true);
		}
		// Each change stores the inverse of the toggle, so checking it turns 3G downloads off.
		mBt3G.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.i("test", "---3G checked changed  " + isChecked);

				// Checked true stores false, and unchecked stores true under download_under_3g.
				DmService.bDownloadUnder3G = !isChecked;

				mPref.setCommonBoolean("download_under_3g",
						DmService.bDownloadUnder3G);
			}
		});
	}

}
