/*
 * Builds a popup ad from a PromotionBean. The constructor picks one creative by the index
 * creatRandomNum returns for the list size, loads its image and close-button bitmaps, and resolves
 * sizes and timings. init() then inflates the layout and places both images in an absolute layout.
 * completed records whether all data and bitmaps were present; when it is false nothing is built,
 * and callers can check isCompleted(). setPopupWindow must be called before any click, because
 * both click handlers dismiss the stored window.
 */
package com.ralnevan.mobagexpromotion.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ralnevan.mobagexpromotion.MXPGlobalVAR;
import com.ralnevan.mobagexpromotion.MXPResource;
import com.ralnevan.mobagexpromotion.entity.CreativeBean;
import com.ralnevan.mobagexpromotion.entity.PromotionBean;
import com.ralnevan.mobagexpromotion.utils.AnimFactory;
import com.ralnevan.mobagexpromotion.utils.FunctionUtils;
import com.ralnevan.mobagexpromotion.utils.MLog;
import com.ralnevan.mobagexpromotion.utils.MXPConstants;
import com.ralnevan.mobagexpromotion.utils.MXPImageLoader;
import com.ralnevan.mobagexpromotion.utils.MXPUtils;

import java.util.LinkedList;

public class PopupAdView extends LinearLayout {

	private final String TAG = "RalnevanXPromotion";

	private MXPResource R;

	private ImageView closeBtn;
	private ImageView img;

	private AbsoluteLayout main;

	private Context context;

	/**
	 * -1 means the creative gave no size; init() then uses the close bitmap's own width or height.
	 */
	private int closeBtnWidth = -1;
	private int closeBtnHeight = -1;
	private int width = 0;
	private int height = 0;
	private int close_x = 0;
	private int close_y = 0;
	/**
	 * Starts true and turns false on any missing input; init() builds nothing unless it stays
	 * true.
	 */
	private boolean completed = true;
	/**
	 * Milliseconds before the close button appears; 0 shows it at once. duration is the
	 * milliseconds before the window closes itself; 0 means it never does.
	 */
	private int delay = 0;
	private int duration = 0;

	private String cId = null;
	private String pid = "";
	private String name;
	private String target = "";
	private int open_type;

	/**
	 * Only assigned here, so getAlign always returns the centred constant.
	 */
	private int align = MXPConstants.ALIGN_CENTER_IN_PARENTS;
	
	private Bitmap imgBitmap, closeBitmap;

	private PopupWindow pw;

	public PopupAdView(Context context, PromotionBean _info) {
		super(context);

		this.context = context;

		R = MXPResource.getInstance();
		
		if(_info == null){

			completed = false;
			
		}else{
			
			pid = _info.getId();

			name = _info.getName();
			
			LinkedList<CreativeBean> cList = _info.getCreative();

			if (cList != null && !cList.isEmpty()) {

				CreativeBean creativeInfo = cList.get(FunctionUtils.creatRandomNum(cList.size()));

				cId = creativeInfo.getId();

				String imgUrl = creativeInfo.getImage_url();
				String closeBtnUrl = creativeInfo.getClose_btn_url();

				// A zero size from the creative becomes -1 so init() can substitute the bitmap
				// size; for example, width 0 with a 40-pixel-wide bitmap gives 40.
				closeBtnHeight = creativeInfo.getClose_btn_height() == 0 ? -1
						: creativeInfo.getClose_btn_height();
				closeBtnWidth = creativeInfo.getClose_btn_width() == 0 ? -1
						: creativeInfo.getClose_btn_width();

				close_x = creativeInfo.getClose_btn_position_x();
				close_y = creativeInfo.getClose_btn_position_y();

				delay = _info.getDelay();
				duration = _info.getDuration();
				
				MLog.d(TAG, "Gobby-- pop ad delay:" + delay
						+ " duration:" + duration);

				// The main image is loaded against the screen width, and the close image against
				// closeBtnWidth, which may still be -1.
				imgBitmap = MXPImageLoader
						.getInstance(context).LoadBitmap(imgUrl,
								MXPGlobalVAR.screenWidth);
				closeBitmap = MXPImageLoader
						.getInstance(context).LoadBitmap(closeBtnUrl,
								closeBtnWidth);
				
				target = creativeInfo.getTarget() == null ? "" : creativeInfo.getTarget();
				open_type = creativeInfo.getOpen_type();
				
				// Both bitmaps are required; if either is missing, width and height stay 0 and the
				// view is never built.
				if (imgBitmap == null || closeBitmap == null) {

					MLog.e(TAG, "Popup Ad imgBitmap or closeBitmap is null");

					completed = false;

				} else {

					// A zero width or height from the creative falls back to the bitmap; creative
					// 0x0 with a 320x480 bitmap gives 320x480.
					width = creativeInfo.getWidth() == 0 ? imgBitmap
							.getWidth() : creativeInfo.getWidth();

					height = creativeInfo.getHeight() == 0 ? imgBitmap
							.getHeight() : creativeInfo.getHeight();

				}

			} else {

				MLog.e(TAG, "Popup Ad Dialog：creative is null");

				completed = false;
			}
			
		}
		MLog.i(TAG, "Popup Ad Dialog completed:" + completed);

		init();
	}

	public void setPopupWindow(PopupWindow _pw) {
		this.pw = _pw;
	}

	private void init() {

		if (completed) {
			
			LayoutInflater.from(context).inflate(
					R.getLayoutForId("promotion_popup_ad_view"), this, true);

			setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			// 界面代码

			main = (AbsoluteLayout) findViewById(R.getId("popup_ad_main"));

			// The cast holds only if popup_ad_main sits inside a RelativeLayout in the inflated
			// layout.
			RelativeLayout.LayoutParams mainLytParams = (RelativeLayout.LayoutParams) main
					.getLayoutParams();

			mainLytParams.width = width;

			mainLytParams.height = height;

			main.setLayoutParams(mainLytParams);

			img = new ImageView(context);

			img.setScaleType(ImageView.ScaleType.FIT_XY);

			img.setImageBitmap(imgBitmap);

			// The image fills the whole area from 0,0; the close button is added afterwards, so it
			// is drawn on top at close_x, close_y.
			AbsoluteLayout.LayoutParams imgLytParams = new AbsoluteLayout.LayoutParams(
					width, height, 0, 0);

			main.addView(img, imgLytParams);
			
			img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Reports the click, then closes the popup; pw must already be set.
					MXPUtils.onAdClick(context, target, open_type, pid, cId, name);
					
					pw.dismiss();
					
				}
			});

			closeBtn = new ImageView(context);

			closeBtn.setVisibility(View.INVISIBLE);

			closeBtn.setAdjustViewBounds(true);

			closeBtn.setScaleType(ImageView.ScaleType.FIT_XY);

			closeBtn.setImageBitmap(closeBitmap);

			// Resolves the -1 markers left by the constructor into the bitmap's real size.
			closeBtnWidth = closeBtnWidth == -1 ? closeBitmap.getWidth()
					: closeBtnWidth;

			closeBtnHeight = closeBtnHeight == -1 ? closeBitmap
					.getHeight() : closeBtnHeight;

			AbsoluteLayout.LayoutParams closeLytParmas = new AbsoluteLayout.LayoutParams(
					closeBtnWidth, closeBtnHeight, close_x, close_y);

			main.addView(closeBtn, closeLytParmas);

			closeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					pw.dismiss();
					// Clearing pw tells the pending duration timer that the window is already
					// closed.
					pw = null;

				}
			});

			if (delay == 0) {

				closeBtn.setVisibility(View.VISIBLE);

			} else {

				// new Handler() binds to the calling thread's Looper, so the view must be built on
				// a thread that has one, normally the UI thread.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						MLog.d(TAG, "Gobby-- pop ad closeBtn show");

						// A 300 ms fade-in that starts from fully transparent once the delay has
						// passed.
						AlphaAnimation aAnim = AnimFactory.createAlphaAnimation(
								0f, 1f, 300);

						closeBtn.setVisibility(View.VISIBLE);

						closeBtn.startAnimation(aAnim);

					}

				}, delay);

			}

			if (duration != 0) {

				MLog.d(TAG, "Gobby-- pop ad duration --->close");

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						// pw is null once the close button was tapped.
						if (pw != null)
							pw.dismiss();

					}
				}, duration);

			}
			
			// The show is reported once per view, and only when the view was actually built.
			MXPUtils.onAdShow(pid, cId, name);

		}

	}

	public boolean isCompleted() {
		return completed;
	}

	public String getCreativeId() {
		return cId;
	}

	public int getAlign() {
		return align;
	}

	public int getViewWidth() {
		return width;
	}

	public int getViewHeight() {
		return height;
	}

}
