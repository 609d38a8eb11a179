/*
 * Shows a full-screen image ad in a dialog. The constructor picks one creative from the
 * PromotionBean, loads the ad image and the close-button image and records the click target; a
 * missing promotion or creative, or either missing image, clears completed. onCreate always
 * inflates the layout and stretches its root to the screen size held in MXPGlobalVAR. Only for a
 * completed ad, initView then sets the images, makes a tap on the image open the target and
 * dismiss, shows the close button after the delay, schedules a dismiss after the duration and
 * reports the show.
 */
package com.ralnevan.mobagexpromotion.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.mobagexpromotion.MXPGlobalVAR;
import com.ralnevan.mobagexpromotion.MXPResource;
import com.ralnevan.mobagexpromotion.entity.CreativeBean;
import com.ralnevan.mobagexpromotion.entity.PromotionBean;
import com.ralnevan.mobagexpromotion.utils.AnimFactory;
import com.ralnevan.mobagexpromotion.utils.FunctionUtils;
import com.ralnevan.mobagexpromotion.utils.ImageManager;
import com.ralnevan.mobagexpromotion.utils.MLog;
import com.ralnevan.mobagexpromotion.utils.MXPImageLoader;
import com.ralnevan.mobagexpromotion.utils.MXPUtils;

import java.util.LinkedList;

public class FullScreenAdDialog extends Dialog{
	private final String TAG = "RalnevanXPromotion";
	
	private int closeBtnWidth = -1;
	private int closeBtnHeight = -1;
	private Context context;
	private String pid,cId,name;
	private boolean completed = true;
	MXPResource R;
	private Bitmap imgBitmap;
	private Bitmap closeBitmap;
	private ImageView img,closeBtn;
	private int open_type;
	private String target;
	
	private int delay = 0;
	private int duration = 0;

	public FullScreenAdDialog(Context context, int theme,PromotionBean promotion) {
		super(context, theme);
		cId = null;
		pid = "";
		target = "";
		this.context = context;
		R = MXPResource.getInstance();
		if(promotion == null){
			completed = false;
		}else{
			pid = promotion.getId();
			name = promotion.getName();
			LinkedList<CreativeBean> cList = promotion.getCreative();
			if(cList != null && !cList.isEmpty()){
				//randomly select a creative
				CreativeBean creative = cList.get(FunctionUtils.creatRandomNum(cList.size()));
				cId = creative.getId();
				String imgUrl = creative.getImage_url();
				String closeBtnUrl = creative.getClose_btn_url();
				// A creative size of 0 becomes -1, meaning "not given"; the width also serves as
				// the width argument when loading the close bitmap.
				closeBtnHeight = creative.getClose_btn_height() == 0 ? -1:creative.getClose_btn_height();
				closeBtnWidth = creative.getClose_btn_width() == 0?-1:creative.getClose_btn_width();
				
				delay = promotion.getDelay();
				duration = promotion.getDuration();
				MLog.d(TAG,"Gobby-- fullscreen ad delay:"+delay+" duration:"+duration);
				
				imgBitmap = MXPImageLoader.getInstance(context).LoadBitmap(imgUrl,-1);
				closeBitmap = (MXPImageLoader.getInstance(context).LoadBitmap(closeBtnUrl,closeBtnWidth));
				// A null target becomes an empty string, so the click handler never passes null.
				target = creative.getTarget() == null ? "" : creative.getTarget();
				open_type = creative.getOpen_type();
				// There is no per-field fallback here: either bitmap missing marks the whole ad
				// incomplete.
				if(imgBitmap == null || closeBitmap == null){
					MLog.e(TAG, "imgBitmap or closeBitmap is null");
					completed = false;
				}

			}else{
				completed = false;
			}
		}
		MLog.i(TAG, "Full Screen Ad Dialog completed:"+completed);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.getId("layout", "promotion_full_screen_dialog"));
		img = (ImageView) findViewById(R.getId("full_screen_img"));
		closeBtn = (ImageView) findViewById(R.getId("close_btn"));
		closeBtn.setVisibility(View.INVISIBLE);
		RelativeLayout main = (RelativeLayout) findViewById(R.getId("full_screen_main"));
		// The cast requires full_screen_main to sit inside a LinearLayout in the inflated layout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) main.getLayoutParams();
		params.width = MXPGlobalVAR.screenWidth;
		params.height = MXPGlobalVAR.screenHeight;
		main.setLayoutParams(params);
		initView();
	}
	
	private void initView(){
		if(completed){
			// The layout's own close-button size is kept unless both creative sizes were given;
			// width 0 with height 40 becomes -1 and 40, so neither is applied.
			if(closeBtnHeight > 0 && closeBtnWidth >0){
				RelativeLayout.LayoutParams cp = (RelativeLayout.LayoutParams) closeBtn.getLayoutParams();
				cp.width = closeBtnWidth;
				cp.height = closeBtnHeight;
				closeBtn.setLayoutParams(cp);
			}
			closeBtn.setImageBitmap(closeBitmap);
			closeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			img.setImageBitmap(ImageManager.getCorrectSizeBitmap(imgBitmap));
			img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MXPUtils.onAdClick(context, target, open_type, pid, cId, name);
					dismiss();
				}
			});
			// The delay is in milliseconds for postDelayed; the handler is created on the UI
			// thread during onCreate, so its runnables may change views.
			if(delay == 0){
				closeBtn.setVisibility(View.VISIBLE);
			}else{
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						MLog.d(TAG,"Gobby-- FullScreen ad closeBtn show");
						AlphaAnimation anim = AnimFactory.createAlphaAnimation(0, 1, 300);
						closeBtn.setVisibility(View.VISIBLE);
						closeBtn.startAnimation(anim);
					}
				}, (long)delay);
			}
			// A duration of 0 keeps the ad up until a tap; otherwise, for example, 5000 dismisses
			// it five seconds after creation.
			if(duration != 0){
				MLog.d(TAG,"Gobby-- fullscreen ad duration --->close");
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						dismiss();
					}
				}, (long)duration);
			}
			// Incomplete dialogs never reach here, so they report no show.
			MXPUtils.onAdShow(pid, cId, name);
		}
	}
	
	public boolean isCompleted(){
		return this.completed;
	}
	
	public String getCreativeId(){
		return this.cId;
	}

}
