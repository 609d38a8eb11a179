/*
 * Shows a download manager screen with two tabs that share one ListView. The first tab lists
 * records that are downloading, paused or waiting, and the second lists records that are finished
 * or installed; each tab reads AppDatabaseManager by status and feeds its own adapter. onCreate
 * resolves the layout by name, builds a Volley image loader for row icons, picks the tab from the
 * TAB_TAG extra and binds DmService. Once bound, the activity passes itself to the binder and
 * keeps the service in ds. updateProgress is public so a holder of this activity can push progress
 * into the downloading rows. Row buttons pause, resume, install, open or delete entries, and the
 * resume and delete buttons do nothing until ds is set.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.nativelogin.activity.ActivityWarehouse;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.List;

public class DmActivity extends Activity {
    /**
     * Tab indices used by setTabSelection and carried in the TAB_TAG extra; any value other than
     * FINISHED falls through to the downloading tab.
     */
    public static final int DOWNLOADING = 0;
    public static final int FINISHED = 1;
    /**
     * Intent extra key read in onCreate; DmNotification sets it to FINISHED when a download
     * completes.
     */
    public static final String TAB_TAG = "TAB_TAG";

    private static final String TAG = "DMActivity";

    private ListView lv;

    private View emptyLayout;

    private RequestQueue mRequestQueue;

    private ImageLoader mImageLoader;

    /**
     * Each adapter is created the first time its tab is selected and reused afterwards; lv shows
     * whichever one was set last.
     */
    private ListAdapter<AppInfoBean> downloadingListAdapter;

    private ListAdapter<AppInfoBean> finishedListAdapter;

    private LinearLayout mDownloadTabLine;

    private LinearLayout mFinishedTabLine;

    private Button btDownloading;

    private Button btFinished;

    private ImageView mDownloadSign;

    /**
     * Stays null until onServiceConnected runs, so every click handler that calls the service
     * checks it first.
     */
    private DmService ds;

    private DmService.MyBinder myBinder;

    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {

        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only when the binder comes from DmService in this process.
            myBinder = (DmService.MyBinder) service;
            // Hands this activity to the binder before the service reference is taken.
            myBinder.onBind(DmActivity.this);
            ds = myBinder.getService();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed again in onDestroy.
        ActivityWarehouse.addActivity(this);

        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mRequestQueue = Volley.newRequestQueue(this);
        // Every row's NetworkImageView loads its icon through this loader, which caches images in
        // the shared LruImageCache instance.
        mImageLoader = new ImageLoader(mRequestQueue, LruImageCache.instance());

        // Must run before any lookup below, because the layout and every view id are resolved by
        // name through RalnevanResource.
        RalnevanResource.getInstance().initialize(getApplicationContext());

        setContentView(RalnevanResource.getInstance().getLayoutForId("ralnevan_dm"));

        MLog.i(TAG, "Create DM Activity in pkg: " + getPackageName());

        // initView must run before setTabSelection, which styles the buttons and fills lv that
        // initView looks up.
        initView();

        Intent intent = getIntent();
        // With no extra the downloading tab opens.
        int tabTag = intent.getIntExtra(TAB_TAG, DOWNLOADING);

        setTabSelection(tabTag);

        Intent bindIntent = new Intent(DmActivity.this, DmService.class);
        // BIND_AUTO_CREATE starts DmService if it is not running. The connection arrives
        // asynchronously, so ds is still null while the first tab is drawn.
        bindService(bindIntent, connection, BIND_AUTO_CREATE);
    }

    /**
     * Looks up each view by its resource name. Each name must exist in the ralnevan_dm layout,
     * because a missing one leaves findViewById returning null and the listener setup would throw.
     */
    private void initView() {
        View btSetting = findViewById(RalnevanResource.getInstance().getId("btSetting"));
        btSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DmActivity.this, DmSettingActivity.class);
                DmActivity.this.startActivity(intent);
            }
        });

        View btClose = findViewById(RalnevanResource.getInstance().getId("btClose"));
        btClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DmActivity.this.finish();
            }
        });

        lv = (ListView) findViewById(RalnevanResource.getInstance().getId("downloadListView"));

        emptyLayout = findViewById(RalnevanResource.getInstance().getId("emptyLayout"));

        mDownloadTabLine = (LinearLayout) findViewById(RalnevanResource.getInstance().getId("downloadLine"));
        mFinishedTabLine = (LinearLayout) findViewById(RalnevanResource.getInstance().getId("finishedLine"));
        mDownloadSign = (ImageView) findViewById(RalnevanResource.getInstance().getId("imageDot"));

        btDownloading = (Button) findViewById(RalnevanResource.getInstance().getId("btDownloading"));
        btDownloading.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTabSelection(DOWNLOADING);
            }
        });

        btFinished = (Button) findViewById(RalnevanResource.getInstance().getId("btFinished"));
        btFinished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabSelection(FINISHED);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onResume() {
        // Redraws the current tab's rows when the screen returns. Finished rows re-check whether
        // their package is installed in getView, so an app installed meanwhile switches its button
        // from install to play.
        if (lv != null) {
            // Only setTabSelection sets lv's adapter, and both adapters it uses are ListAdapter
            // instances.
            ListAdapter<AppInfoBean> ad = (ListAdapter<AppInfoBean>) lv.getAdapter();
            if (ad != null) {
                ad.notifyDataSetChanged();
            }
        }
        updateFinishedDot();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        // Back finishes the activity directly and reports the key as consumed.
        if ((KeyEvent.KEYCODE_BACK) == keyCode) {
            finish();
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    protected void onDestroy() {
        MLog.e(TAG, "DM SERVICE DESTROY");
        ActivityWarehouse.removeActivity(this);
        super.onDestroy();

        // Releases the binding and the image request queue made in onCreate.
        unbindService(connection);
        mRequestQueue.stop();
    }

    /**
     * Shows the dot when at least one record is FINISH or INSTALLED. For example, zero finished
     * records and one installed record still make it visible.
     */
    private void updateFinishedDot() {
        List<AppInfoBean> fList = AppDatabaseManager.getInstance(DmActivity.this).selectByStatus(DmService.FINISH);
        fList.addAll(AppDatabaseManager.getInstance(DmActivity.this).selectByStatus(DmService.INSTALLED));

        if (fList != null && fList.size() > 0) {
            mDownloadSign.setVisibility(View.VISIBLE);
        } else {
            mDownloadSign.setVisibility(View.GONE);
        }
    }

    /**
     * Styles the selected tab button at 16 in bold black and the other at 14 in regular gray, then
     * shows the matching underline. It queries the database on every call, so tapping an already
     * selected tab reloads its rows.
     */
    private void setTabSelection(int index) {
        switch (index) {
        case FINISHED:
            btDownloading.setTextColor(getResources().getColor(RalnevanResource.getInstance().getColor("mbga_text_gray_title")));
            btDownloading.setTextSize(14);
            btDownloading.getPaint().setFakeBoldText(false);

            btFinished.setTextColor(getResources().getColor(RalnevanResource.getInstance().getColor("mbga_text_black")));
            btFinished.setTextSize(16);
            btFinished.getPaint().setFakeBoldText(true);

            mDownloadTabLine.setVisibility(View.GONE);
            mFinishedTabLine.setVisibility(View.VISIBLE);
            if (finishedListAdapter == null) {
                finishedListAdapter = new FinishedListAdapter();
            }

            List<AppInfoBean> fList = AppDatabaseManager.getInstance(DmActivity.this).selectByStatus(DmService.FINISH);
            List<AppInfoBean> iList = AppDatabaseManager.getInstance(DmActivity.this).selectByStatus(DmService.INSTALLED);
            fList.addAll(iList);

            // When the list is empty, no adapter is set; lv keeps whatever adapter it held before
            // and is only hidden behind emptyLayout.
            if (fList != null && fList.size() >= 1) {
                finishedListAdapter.update(fList);
                lv.setAdapter(finishedListAdapter);
                lv.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                lv.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
            break;
        case DOWNLOADING:
        default:
            btDownloading.setTextColor(getResources().getColor(RalnevanResource.getInstance().getColor("mbga_text_black")));
            btDownloading.setTextSize(16);
            btDownloading.getPaint().setFakeBoldText(true);

            btFinished.setTextColor(getResources().getColor(RalnevanResource.getInstance().getColor("mbga_text_gray_title")));
            btFinished.setTextSize(14);
            btFinished.getPaint().setFakeBoldText(false);

            mDownloadTabLine.setVisibility(View.VISIBLE);
            mFinishedTabLine.setVisibility(View.GONE);
            if (downloadingListAdapter == null) {
                downloadingListAdapter = new DownloadingListAdapter();
            }

            List<AppInfoBean> dList = AppDatabaseManager.getInstance(DmActivity.this).selectByStatus(DmService.DOWNLOADING);
            List<AppInfoBean> wList = AppDatabaseManager.getInstance(DmActivity.this).selectByStatus(DmService.WAITING);
            List<AppInfoBean> pList = AppDatabaseManager.getInstance(DmActivity.this).selectByStatus(DmService.PAUSE);
            // Rows appear in this order: downloading first, then paused, then waiting. For
            // example, 1 downloading, 2 paused and 1 waiting record give rows in the order D, P,
            // P, W.
            dList.addAll(pList);
            dList.addAll(wList);

            if (dList != null && dList.size() >= 1) {
                downloadingListAdapter.update(dList);
                lv.setAdapter(downloadingListAdapter);
                lv.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                lv.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies one record's progress to the downloading adapter's rows, which are the adapter's own
     * list. Status 8 removes the row and, on the downloading tab, shows emptyLayout if none remain.
     * The finished list is not reloaded here; only the dot is.
     */
    public void updateProgress(int id, int progress, int status, long length) {
        // Searches the list by id and updates only the first match. The loop breaks right after
        // l.remove(i), so removing during the loop does not skip an element.
        if (downloadingListAdapter != null) {
            List<AppInfoBean> l = downloadingListAdapter.getData();
            for (int i = 0; i < l.size(); i++) {
                AppInfoBean ab = l.get(i);
                if (ab.getId() == id) {
                    ab.setPercentage(progress);
                    ab.setStatus(status);
                    ab.setLength(length);
                    if (status == DmService.FINISH) {
                        l.remove(i);
                        // The empty view is shown only while lv displays the downloading adapter,
                        // so a hidden downloading tab leaves the finished tab untouched.
                        if (l.size() < 1 && lv.getAdapter() == downloadingListAdapter) {
                            lv.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        l.set(i, ab);
                    }
                    break;
                }
            }
            // Fires notifyDataSetChanged so visible rows redraw with the new percentage; this also
            // runs when no row matched the id.
            downloadingListAdapter.update(l);
        }
        // Only a finish can add a finished record, so the dot is refreshed only then.
        if (status == DmService.FINISH) {
            updateFinishedDot();
        }
    }

    /**
     * Base adapter holding the rows. getItem returns null and getItemId returns 0, so callers read
     * rows through getData; the subclasses supply getView.
     */
    class ListAdapter<T> extends BaseAdapter {
        protected List<T> list = new ArrayList<T>();

        public ListAdapter() {
            super();
        }

        public void update(List<T> l) {
            // Keeps the caller's list object itself, so later changes to it, such as removals in
            // updateProgress, show up in the adapter.
            list = l;
            notifyDataSetChanged();
        }

        public void add(List<T> l) {
            list.addAll(l);
            notifyDataSetChanged();
        }

        public List<T> getData() {
            return list;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return (list != null) ? list.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    /**
     * Caches a downloading row's child views; it is stored as the row view's tag so recycled views
     * skip the lookups.
     */
    class DownloadingViewHolder {
        public NetworkImageView icon;

        public TextView name;

        public TextView length;

        public ProgressBar progressBar;

        public TextView percentageText;

        public ImageButton btStatus;
        
        public View vTrashcan;
        
        public View showTrashView;
    }

    class DownloadingListAdapter extends ListAdapter<AppInfoBean> {

        DownloadingListAdapter() {
            super();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The record and position are final so the click listeners below can capture the row
            // they were bound for.
            final AppInfoBean d = list.get(position);
            DownloadingViewHolder holder;
            // A null convertView means a new row must be inflated; otherwise the recycled row's
            // holder is reused.
            if (convertView == null) {
                holder = new DownloadingViewHolder();

                convertView = LayoutInflater.from(DmActivity.this).inflate(
                        RalnevanResource.getInstance().getLayoutForId("ralnevan_dm_download_item"), null);

                holder.name = (TextView) convertView.findViewById(RalnevanResource.getInstance().getId("name"));
                holder.length = (TextView) convertView.findViewById(RalnevanResource.getInstance().getId("length"));
                holder.icon = (NetworkImageView) convertView.findViewById(RalnevanResource.getInstance().getId("icon"));
                holder.btStatus = (ImageButton) convertView.findViewById(RalnevanResource.getInstance().getId("btStatus"));
                holder.progressBar = (ProgressBar) convertView.findViewById(RalnevanResource.getInstance().getId(
                        "progressBar"));
                holder.percentageText = (TextView) convertView.findViewById(RalnevanResource.getInstance().getId(
                        "percentageText"));
                holder.vTrashcan = convertView.findViewById(RalnevanResource.getInstance().getId(
                        "ivTrashcan"));
                holder.showTrashView = convertView.findViewById(RalnevanResource.getInstance().getId("listLeftLayout"));

                convertView.setTag(holder);
            } else {
                holder = (DownloadingViewHolder) convertView.getTag();
            }

            holder.name.setText(d.getAppName());

            // Status is captured at bind time, so the pause click acts on the value shown when the
            // row was drawn.
            final int status = d.getStatus();

            String len;
            if (d.getLength() == 0) {
                len = "";
            } else {
                // Integer division truncates to whole megabytes. For example, 5,767,168 bytes
                // becomes 5632 after the first division and 5 after the second, so the row shows
                // "5M"; anything under 1,048,576 bytes shows "0M".
                len = d.getLength() / 1024 / 1024 + "M";
            }

            holder.length.setText(len);

            String pt = d.getPercentage() + "%";
            // Waiting and paused rows show a status string instead of the percentage.
            if (status == DmService.WAITING) {
                pt = RalnevanResource.getInstance().getString("mbga_DownloadInfo_waiting");
            } else if (status == DmService.PAUSE) {
                pt = RalnevanResource.getInstance().getString("mbga_DownloadInfo_pause");
            }
            holder.percentageText.setText(pt);

            holder.icon.setImageUrl(d.getIconUrl(), mImageLoader);

            // Downloading and waiting rows get a pause button; every other status gets a download
            // button that asks the service to start this record.
            if (status == DmService.DOWNLOADING || status == DmService.WAITING) {
                holder.btStatus.setImageResource(RalnevanResource.getInstance().getDrawableForId(
                        "ralnevan_dm_pause_selector"));
                holder.btStatus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only an active download is paused in the service; a waiting record is
                        // just marked paused, saved and redrawn.
                        if (status == DmService.DOWNLOADING) {
                            if (ds != null) {
                                ds.pauseDownload();
                            }
                        }
                        d.setStatus(DmService.PAUSE);
                        list.set(position, d);
                        AppDatabaseManager.getInstance(DmActivity.this).update(d);
                        notifyDataSetChanged();
                    }
                });
            } else {
                holder.btStatus.setImageResource(RalnevanResource.getInstance().getDrawableForId(
                        "ralnevan_dm_download_selector"));
                holder.btStatus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (ds != null) {
                            ds.startAnotherDownload(d);
                            notifyDataSetChanged();
                        }
                    }
                });
            }

            holder.progressBar.setProgress(d.getPercentage());
            holder.vTrashcan.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (ds != null) {
                        // When deleteDownload returns false, the activity itself deletes the
                        // database record and the file, then tells the service through
                        // notifyPauseDownloadDelete.
                        if (!ds.deleteDownload(d)) {
                            AppDatabaseManager.getInstance(DmActivity.this).deleteById(d.getId());
                            DownloadThread.deleteFile(d.getFilePath());
                            ds.notifyPauseDownloadDelete(d);
                        }
                        // Removes by equality, not by the captured position, and shows the empty
                        // view once the last row is gone.
                        list.remove(d);
                        if (list.size() < 1) {
                            lv.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        notifyDataSetChanged();
                    }
                }
            });
            // Captured so the toggle below acts on this row's own trash view.
            final View tmpTrash = holder.vTrashcan;
            // The open state lives on the record, so a recycled view shows the right state for the
            // row it now holds.
            if(d.isOpenTrash()){
                tmpTrash.setVisibility(View.VISIBLE);
            }else{
                tmpTrash.setVisibility(View.GONE);
            }
            holder.showTrashView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Treats INVISIBLE like GONE, so the first tap always reveals the trash view.
                    if(tmpTrash.getVisibility() == View.GONE||tmpTrash.getVisibility()== View.INVISIBLE){
                        tmpTrash.setVisibility(View.VISIBLE);
                        d.setOpenTrash(true);
                    }else{
                        tmpTrash.setVisibility(View.GONE);
                        d.setOpenTrash(false);
                    }
                    // The view was already changed directly, so no notifyDataSetChanged is needed
                    // here.
                    list.set(position, d);
                }
            });

            return convertView;
        }
    }

    class FinishedViewHolder {
        public NetworkImageView icon;

        public TextView name;

        public TextView length;

        public ImageButton btStatus;

        public TextView versionName;
        
        public View vTrashcan;
        
        public View showTrashView;
    }

    class FinishedListAdapter extends ListAdapter<AppInfoBean> {

        FinishedListAdapter() {
            super();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final AppInfoBean d = list.get(position);
            FinishedViewHolder holder;
            if (convertView == null) {
                holder = new FinishedViewHolder();

                convertView = LayoutInflater.from(DmActivity.this).inflate(
                        RalnevanResource.getInstance().getLayoutForId("ralnevan_dm_finished_item"), null);

                holder.name = (TextView) convertView.findViewById(RalnevanResource.getInstance().getId("name"));
                holder.length = (TextView) convertView.findViewById(RalnevanResource.getInstance().getId("length"));
                holder.icon = (NetworkImageView) convertView.findViewById(RalnevanResource.getInstance().getId("icon"));
                holder.btStatus = (ImageButton) convertView.findViewById(RalnevanResource.getInstance().getId("btStatus"));
                holder.versionName = (TextView) convertView.findViewById(RalnevanResource.getInstance().getId(
                        "versionName"));
                holder.vTrashcan = convertView.findViewById(RalnevanResource.getInstance().getId(
                        "ivTrashcan"));
                holder.showTrashView = convertView.findViewById(RalnevanResource.getInstance().getId("listLeftLayout"));

                convertView.setTag(holder);

            } else {
                holder = (FinishedViewHolder) convertView.getTag();
            }

            holder.name.setText(d.getAppName());

            String len;
            if (d.getLength() == 0) {
                len = "";
            } else {
                len = d.getLength() / 1024 / 1024 + "M";
            }
            holder.length.setText(len);

            holder.icon.setImageUrl(d.getIconUrl(), mImageLoader);

            // The button offers install when the package is not on the device and opens the app
            // otherwise; this is re-evaluated on each redraw.
            if (!AppManager.getInstance(DmActivity.this).checkApkExist(d.getPackageName())) {
                holder.btStatus.setImageResource(RalnevanResource.getInstance().getDrawableForId(
                        "ralnevan_dm_install_selector"));
                holder.btStatus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens the stored file path as a file URI with the APK MIME type so the
                        // system installer handles it.
                        intent.setDataAndType(Uri.parse("file://" + d.getFilePath()),
                                "application/vnd.android.package-archive");
                        DmActivity.this.startActivity(intent);
                    }
                });
            } else {
                holder.btStatus.setImageResource(RalnevanResource.getInstance().getDrawableForId(
                        "ralnevan_dm_play_selector"));
                holder.btStatus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppManager.openApp(DmActivity.this, d.getPackageName());
                    }
                });
            }

            holder.versionName.setText(d.getVersionName());

            holder.vTrashcan.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Runs only once ds is bound. It removes the record, its file and the row,
                    // then refreshes the dot because the finished count may have dropped to zero.
                    if (ds != null) {
                        AppDatabaseManager.getInstance(DmActivity.this).deleteById(d.getId());
                        DownloadThread.deleteFile(d.getFilePath());
                        list.remove(d);
                        if (list.size() < 1) {
                            lv.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        notifyDataSetChanged();
                        updateFinishedDot();
                    }
                }
            });
            final View tmpTrash = holder.vTrashcan;
            if(d.isOpenTrash()){
                tmpTrash.setVisibility(View.VISIBLE);
            }else{
                tmpTrash.setVisibility(View.GONE);
            }
            holder.showTrashView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(tmpTrash.getVisibility() == View.GONE||tmpTrash.getVisibility()== View.INVISIBLE){
                        tmpTrash.setVisibility(View.VISIBLE);
                        d.setOpenTrash(true);
                    }else{
                        tmpTrash.setVisibility(View.GONE);
                        d.setOpenTrash(false);
                    }
                    list.set(position, d);
                }
            });
            return convertView;
        }
    }

}
