/*
 * Builds a modal ad dialog from a PromotionBean. The constructor picks one creative and loads its
 * main image, its close-button image and each button image, settling pixel sizes and clearing
 * completed at the first missing piece. onCreate places these views in an AbsoluteLayout at fixed
 * coordinates. initView then wires the clicks, reveals the close button after the promotion's
 * delay, schedules a dismiss after its duration and reports the show through MXPUtils.onAdShow.
 * When completed is false, onCreate only sets the layout and adds no ad views.
 */
package com.ralnevan.mobagexpromotion.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnevan.mobagexpromotion.MXPGlobalVAR;
import com.ralnevan.mobagexpromotion.MXPResource;
import com.ralnevan.mobagexpromotion.entity.ButtonBean;
import com.ralnevan.mobagexpromotion.entity.CreativeBean;
import com.ralnevan.mobagexpromotion.entity.PromotionBean;
import com.ralnevan.mobagexpromotion.utils.AnimFactory;
import com.ralnevan.mobagexpromotion.utils.FunctionUtils;
import com.ralnevan.mobagexpromotion.utils.MLog;
import com.ralnevan.mobagexpromotion.utils.MXPImageLoader;
import com.ralnevan.mobagexpromotion.utils.MXPUtils;

import java.util.ArrayList;
import java.util.LinkedList;

public class DialogAdDialog extends Dialog {
	private final String TAG = "RalnevanXPromotion";
	
	private int closeBtnWidth = -1;
	private int closeBtnHeight = -1;
	private Context context;
	private Bitmap closeBitmap;
	private Bitmap imgBitmap;
	private ArrayList<Bitmap> btnImgs;
	private ArrayList<ButtonBean> btns;
	private ImageView closeBtn,img;
	private AbsoluteLayout main;
	private String pid,cId;
	private int width = 0;
	private int height = 0;
	private int close_x,close_y;
	private String name;
	/**
	 * Starts true and each failed check in the constructor clears it; nothing sets it back, so one
	 * failure is final.
	 */
	private boolean completed = true;
	MXPResource R;
	
	/**
	 * Both are milliseconds, as handed to Handler.postDelayed; a delay of 0 shows the close button
	 * at once, and a duration of 0 means no automatic dismiss.
	 */
	private int delay = 0;
	private int duration = 0;

	public DialogAdDialog(Context context, int theme,PromotionBean promotion) {
		super(context, theme);
		cId = null;
		pid = "";
		this.context = context;
		R = MXPResource.getInstance();
		if(promotion == null){
			completed = false;
		}else{
			pid = promotion.getId();
			LinkedList<CreativeBean> cList = promotion.getCreative();
			if(cList != null && !cList.isEmpty()){
				// Only the creative at the index FunctionUtils.creatRandomNum returns for the list
				// size is used; its id becomes cId for every later report.
				CreativeBean creative = cList.get(FunctionUtils.creatRandomNum(cList.size()));
				cId = creative.getId();
				String imgUrl = creative.getImage_url();
				String closeBtnUrl = creative.getClose_btn_url();
				delay = promotion.getDelay();
				duration = promotion.getDuration();
				MLog.d(TAG,"Gobby-- dialog ad delay:"+delay+" duration:"+duration);
				// The main image is loaded with the screen width as its width argument, while the
				// close image passes -1.
				imgBitmap = MXPImageLoader.getInstance(context).LoadBitmap(imgUrl,MXPGlobalVAR.screenWidth);
				closeBitmap = MXPImageLoader.getInstance(context).LoadBitmap(closeBtnUrl,-1);
				// A zero size in the creative falls back to the loaded bitmap's own size: a close
				// height of 0 with a 48-pixel-tall bitmap gives 48, while a creative value of 60
				// stays 60; the main image size below follows the same rule.
				closeBtnHeight = creative.getClose_btn_height() == 0 && closeBitmap != null ? closeBitmap.getHeight():creative.getClose_btn_height();
				closeBtnWidth = creative.getClose_btn_width() == 0 && closeBitmap != null ? closeBitmap.getWidth():creative.getClose_btn_width();
				width = creative.getWidth();
				height = creative.getHeight();
				width = width == 0 && imgBitmap != null ? imgBitmap.getWidth():width;
				height =height == 0 && imgBitmap != null ? imgBitmap.getHeight():height;
				close_x = creative.getClose_btn_position_x();
				close_y = creative.getClose_btn_position_y();
				name = promotion.getName();
				if(imgBitmap != null && closeBitmap != null){
				    LinkedList<ButtonBean> blist = creative.getButton_list();
					if(blist != null && blist.size() != 0){
					    btnImgs = new ArrayList<Bitmap>();
					    btns = new ArrayList<ButtonBean>();
						// btns and btnImgs are filled in step, so index i in one matches index i
						// in the other, which initView relies on.
						for(ButtonBean bb:blist){
						   // -1 lets the bitmap keep its own width
						   int bw = bb.getWidth() == 0 ? -1:bb.getWidth();
						   Bitmap bitmap = MXPImageLoader.getInstance(context).LoadBitmap(bb.getImage_url(),bw); 
						      if(bitmap != null){
						    	  btnImgs.add(bitmap);
							      // Writing -1 back into the bean marks "no width given": a bean
							      // width of 0 becomes -1 here and initView later resolves it to
							      // the bitmap's width.
							      bb.setWidth(bw);
							      btns.add(bb);
						      }else{
						    	  completed = false;
						    	  MLog.e(TAG,"Dialog Ad Dialog:buttonImg is null!");
						    	  // Stops at the first button whose image fails, leaving the lists
						    	  // partly filled; completed is false, so onCreate never reads
						    	  // them.
						    	  break;
						      }
						}
					}else{
						completed = false;
						MLog.e(TAG,"Dialog Ad Dialog:buttonList is null!");
					}
				}else{
					completed = false;
					MLog.e(TAG,"Dialog Ad Dialog:img or closeImg is null!");
				}
			}else{
				completed = false;
				MLog.e(TAG,"Dialog Ad Dialog:Creative is null!");
			}
		}
		MLog.i(TAG, "Dialog Ad Dialog completed:"+completed);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.getId("layout", "promotion_dialog_ad_dialog"));
		if(completed){
			main = (AbsoluteLayout) findViewById(R.getId("dialog_ad_main"));
			// The cast requires dialog_ad_main to sit inside a RelativeLayout; the box takes the
			// width and height resolved in the constructor.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) main.getLayoutParams();
				params.width = width;
				params.height = height;
				// The ad box is centred.
				params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
			main.setLayoutParams(params);
			img = new ImageView(context);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setImageBitmap(imgBitmap);
			AbsoluteLayout.LayoutParams imgParams = new AbsoluteLayout.LayoutParams(width, height, 0, 0);
			// AbsoluteLayout children sit at x,y offsets from its top-left, and later children
			// draw over earlier ones, so the image goes first at 0,0 and the close button and the
			// buttons land on top of it.
			main.addView(img,imgParams);
			closeBtn = new ImageView(context);
			// Stays hidden until initView shows it, either at once or after the delay.
			closeBtn.setVisibility(View.INVISIBLE);
			closeBtn.setAdjustViewBounds(true);
			closeBtn.setScaleType(ImageView.ScaleType.FIT_XY);
			closeBtn.setImageBitmap(closeBitmap);
			AbsoluteLayout.LayoutParams closeParams = new AbsoluteLayout.LayoutParams(closeBtnWidth, closeBtnHeight, close_x, close_y);
			main.addView(closeBtn,closeParams);
			initView();
		}
	}
	
	private void initView(){
		for(int i = 0;i<btns.size();i++){
			final ButtonBean bb = btns.get(i);
			ImageView btnView = new ImageView(context);
			btnView.setAdjustViewBounds(true);
			btnView.setScaleType(ImageView.ScaleType.FIT_XY);
			btnView.setImageBitmap(btnImgs.get(i));
			// -1 is the marker set in the constructor; a bean height of 0 likewise falls back to
			// the bitmap height.
			int bw = bb.getWidth() == -1? btnImgs.get(i).getWidth():bb.getWidth();
			int bh = bb.getHeight() == 0 ? btnImgs.get(i).getHeight():bb.getHeight();
			btnView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each listener captures its own bean, so a click reports that button's target
					// and open type together with the promotion and creative ids, then closes the
					// dialog.
					MXPUtils.onAdClick(context, bb.getTarget(), bb.getOpen_type(), pid, cId, name);
					dismiss();
				}
			});
			AbsoluteLayout.LayoutParams bParams = new AbsoluteLayout.LayoutParams(bw, bh, bb.getPosition_x(), bb.getPosition_y());
			main.addView(btnView,bParams);
		}
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});		
		if(delay == 0){
			closeBtn.setVisibility(View.VISIBLE);
		}else{
			// new Handler() binds to the calling thread's looper, and onCreate runs on the UI
			// thread, so the runnable can change views. For example, a delay of 2000 fades the
			// close button in from alpha 0 to 1 two seconds after creation.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					MLog.d(TAG,"Gobby-- DialogAd closeBtn show");
					AlphaAnimation anim = AnimFactory.createAlphaAnimation(0, 1, 300);
					closeBtn.setVisibility(View.VISIBLE);
					closeBtn.startAnimation(anim);
				}
			}, (long)delay);
		}
		if(duration != 0){
			MLog.d(TAG,"Gobby-- DialogAd duration --->close");
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					dismiss();
				}
			}, (long)duration);
		}
		// Reached only for a completed ad, once per onCreate.
		MXPUtils.onAdShow(pid, cId, name);
	}
	
	public boolean isCompleted(){
		return this.completed;
	}
	
	public String getCreativeId(){
		return this.cId;
	}
}
