/*
 * Builds a strip of icon ads as a LinearLayout that is closed through a PopupWindow. The
 * constructor picks one creative, loads its close image and every icon image, and requires the
 * creative's width and height to be nonzero; any failure clears completed. It then calls init,
 * which, for a completed ad, inflates the layout into this view, sizes the view to the creative,
 * adds one clickable ImageView per icon, reveals the close button after the delay, schedules a
 * close after the duration and reports the show. Closing always goes through the PopupWindow given
 * to setPopupWindow, so it must be set before any click or before the duration timer fires.
 */
package com.ralnevan.mobagexpromotion.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ralnevan.mobagexpromotion.MXPResource;
import com.ralnevan.mobagexpromotion.entity.CreativeBean;
import com.ralnevan.mobagexpromotion.entity.IconBean;
import com.ralnevan.mobagexpromotion.entity.PromotionBean;
import com.ralnevan.mobagexpromotion.utils.AnimFactory;
import com.ralnevan.mobagexpromotion.utils.FunctionUtils;
import com.ralnevan.mobagexpromotion.utils.MLog;
import com.ralnevan.mobagexpromotion.utils.MXPImageLoader;
import com.ralnevan.mobagexpromotion.utils.MXPUtils;

import java.util.ArrayList;
import java.util.LinkedList;

public class IconListAdView extends LinearLayout{
	private final String TAG = "RalnevanXPromotion";
	
	private int closeBtnWidth = -1;
	private int closeBtnHeight = -1;
	private Bitmap closeBitmap;
	private ArrayList<Bitmap> iconImgs;
	private ArrayList<IconBean> icons;
	private ImageView closeBtn;
	private LinearLayout main;
	private int width ,height ;
	private String pid,cId;
	private Context context;
	private String name;
	/**
	 * Starts true, and each failed check clears it for good.
	 */
	private boolean completed = true;
	private PopupWindow pw;
	private MXPResource R;
	private int delay = 0;
	private int duration = 0;
	private int align = 0;

	public IconListAdView(Context context,PromotionBean promotion) {
		super(context);
		width = 0;
		height = 0;
		cId = null;
		pid = "";
		this.context = context;
		R = MXPResource.getInstance();
		if(promotion == null){
			completed = false;
		}else{
			pid = promotion.getId();
			name = promotion.getName();
			LinkedList<CreativeBean> cList = promotion.getCreative();
			if(cList != null && !cList.isEmpty()){
				CreativeBean creative = cList.get(FunctionUtils.creatRandomNum(cList.size()));
				cId = creative.getId();
				String closeBtnUrl = creative.getClose_btn_url();
				delay = promotion.getDelay();
				duration = promotion.getDuration();
				MLog.d(TAG,"Gobby-- iconlist ad delay:"+delay+" duration:"+duration);
				closeBitmap = MXPImageLoader.getInstance(context).LoadBitmap(closeBtnUrl,-1);
				width = creative.getWidth();
				height = creative.getHeight();
				align = creative.getAlign();
				// Unlike the dialog ads, a zero creative width or height has no bitmap fallback
				// and fails the ad, because these values size the whole view.
				if(closeBitmap == null || width ==0 || height == 0){
					completed = false;
					MLog.e(TAG,"IconList Ad Dialog:closeImg is null || width ==0 || height == 0 ---》"
							+ " width | height : " + width+" | "+height);
				}else{
					MLog.d(TAG, "IconList Ad Dialog: width | height : " +width+" | "+height);
					// The close-button size falls back to the bitmap's size when the creative
					// gives 0.
					closeBtnHeight = creative.getClose_btn_height() == 0 ? closeBitmap.getHeight():creative.getClose_btn_height();
					closeBtnWidth =creative.getClose_btn_width() ==  0 ?closeBitmap.getWidth(): creative.getClose_btn_width();
					LinkedList<IconBean> clist =creative.getIcon_list();
					if(clist != null && clist.size() != 0){
					    iconImgs = new ArrayList<Bitmap>();
					    icons = new ArrayList<IconBean>();
						for(IconBean ib:clist){
							// A width of 0 becomes -1 before loading and is stored back into the
							// bean; in the LinearLayout.LayoutParams built in init, -1 equals
							// MATCH_PARENT, so such an icon is laid out with MATCH_PARENT width.
							int bw = ib.getWidth() == 0 ? -1:ib.getWidth();
							Bitmap bitmap = MXPImageLoader.getInstance(context).LoadBitmap(ib.getImage_url(),bw);
						   if(bitmap != null){
						    	  iconImgs.add(bitmap);
							      ib.setWidth(bw);
							      icons.add(ib);
						      }else{
						    	  completed = false;
						      MLog.e(TAG, "IconList Ad Dialog:iconImg is null : " + ib.getImage_url());
						    	  // Breaks at the first failed icon and leaves the lists partly
						    	  // filled; completed is false, so init skips them.
						    	  break;
						      }
						}
					}else{
						completed = false;
						MLog.e(TAG,"IconList Ad Dialog:iconList is null");
					}
				}
			}else{
				completed = false;
				MLog.e(TAG,"IconList Ad Dialog:creative is null");
			}
		}
		MLog.i(TAG, "IconList Ad Dialog completed:"+completed);
		// Runs inside the constructor, so the views, the timers and the show report all exist
		// before setPopupWindow can be called.
		init();
	}
	
	private void init(){
		if(completed){
			LayoutInflater.from(context).inflate(R.getLayoutForId("promotion_icon_list_ad_view"), this,true);
			// The view sizes itself to the creative's width and height, the same values
			// getViewWidth and getViewHeight return.
			this.setLayoutParams(new LinearLayout.LayoutParams(width,height));
			main = (LinearLayout) findViewById(R.getId("promotion_icons_mian"));
			closeBtn = (ImageView) findViewById(R.getId("icons_close_btn"));
			LinearLayout.LayoutParams cParams = (LinearLayout.LayoutParams) closeBtn.getLayoutParams();
			cParams.width = closeBtnWidth;
			cParams.height = closeBtnHeight;
			closeBtn.setLayoutParams(cParams);
			closeBtn.setImageBitmap(closeBitmap);
			closeBtn.setVisibility(View.INVISIBLE);
			closeBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Dismisses the PopupWindow stored by setPopupWindow; the view does not remove
					// itself.
					pw.dismiss();
				}
			});
			for(int i=0;i<icons.size();i++){
				final IconBean ib = icons.get(i);
				ImageView icon = new ImageView(context);
				icon.setAdjustViewBounds(true);
				icon.setScaleType(ImageView.ScaleType.FIT_XY);
				// The icon height is used as given; only the width has the -1 marker.
				LinearLayout.LayoutParams iParams = new LinearLayout.LayoutParams(ib.getWidth(),ib.getHeight());
				icon.setLayoutParams(iParams);
				icon.setImageBitmap(iconImgs.get(i));
				icon.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MLog.i(TAG, "icon open type: "+ib.getOpen_type());
						MXPUtils.onAdClick(context, ib.getTarget(), ib.getOpen_type(), pid, cId, name);
						pw.dismiss();
					}
				});
				// Icons are appended in list order, and index i pairs each bean with its bitmap
				// from the parallel lists.
				main.addView(icon);
				MLog.d(TAG,"icon index:"+i+" is OK");
			}
			if(delay == 0){
				closeBtn.setVisibility(View.VISIBLE);
			}else{
				// The timers start at construction, not when the popup appears; with a delay of
				// 1500 the close button fades in 1.5 seconds after the view is built.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						MLog.d(TAG,"Gobby-- iconlist ad closeBtn show");
						AlphaAnimation anim = AnimFactory.createAlphaAnimation(0, 1, 300);
						closeBtn.setVisibility(View.VISIBLE);
						closeBtn.startAnimation(anim);
					}
				}, (long)delay);
			}
			if(duration != 0){
				MLog.d(TAG,"Gobby-- iconlist ad duration --->close");
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						pw.dismiss();
					}
				}, (long)duration);
			}
			// Reported once, from the constructor path, for each completed view.
			MXPUtils.onAdShow(pid, cId, name);
		}
	}
	
	public void setPopupWindow(PopupWindow _pw){
		this.pw = _pw;
	}
	
	public boolean isCompleted(){
		return this.completed;
	}
	
	public String getCreativeId(){
		return this.cId;
	}
	
	/**
	 * Returns the creative's align value unchanged; this view does not use it itself.
	 */
	public int getAlign(){
		return this.align;
	}
	
	public int getViewWidth(){
		return this.width;
	}

	public int getViewHeight(){
		return this.height;
	}
}
