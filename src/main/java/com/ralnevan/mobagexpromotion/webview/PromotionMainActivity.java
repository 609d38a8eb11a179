package com.ralnevan.mobagexpromotion.webview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.ralnevan.mobagexpromotion.MXPResource;

/**
 * The promotion page: a tapped ad's target (open type 0) in a WebView run by MXPWebviewClient,
 * with a close button on top and back, reload and forward buttons below.
 */
public class PromotionMainActivity extends Activity {

	public static final String EXTRA_URL = "url";
	public static final String EXTRA_CREATIVE_ID = "creative_id";

	private String creativeId;
	private WebView webView;
	private MXPWebviewClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MXPResource R = MXPResource.getInstance();
		R.initialize(getApplicationContext());
		setContentView(R.getLayoutForId("promotion_activity_main"));
		creativeId = getIntent().getStringExtra(EXTRA_CREATIVE_ID);

		// MXPWebviewClient syncs cookies when a page is finished.
		CookieSyncManager.createInstance(this);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		ViewGroup webLayout = (ViewGroup) findViewById(R.getId("promotion_webview_layout"));
		webLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		client = new MXPWebviewClient(webView, this);
		webView.setWebViewClient(client);

		findViewById(R.getId("promotion_back")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.getId("promotion_webview_back")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (client.canGoBack()) {
					client.onClickBackButton();
				}
			}
		});
		findViewById(R.getId("promotion_webview_forward")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				client.onClickForwardButton();
			}
		});
		findViewById(R.getId("promotion_webview_reload")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});

		client.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	/**
	 * Goes back in the page history first; leaves the page when there is none.
	 */
	@Override
	public void onBackPressed() {
		if (client.canGoBack()) {
			client.onClickBackButton();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		client.onDestroy();
		webView.destroy();
		super.onDestroy();
	}

	/**
	 * The creative whose ad opened this page; sent as utm_campaign.
	 */
	public String getCreativeId() {
		return creativeId;
	}
}
