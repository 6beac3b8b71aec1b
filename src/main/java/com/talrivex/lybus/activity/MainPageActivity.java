/*
 * Shows three fragment pages in a ViewPager, with tab buttons and a PageIndicator kept in step,
 * and a left drawer menu opened from a custom action bar button. On create it starts a background
 * thread that fetches version JSON from the update server and reports back to the UI thread as an
 * ACTION_UPDATE message through MessageHandler. If the server's version code is higher, a confirm
 * dialog starts a download thread that streams the APK to the SD card data directory, sending
 * START, DOING and DONE messages that drive a horizontal progress dialog. When the download
 * finishes, the APK's signatures must match the installed package's before the system installer is
 * opened. Pressing back twice within two seconds exits the process.
 */
package com.talrivex.lybus.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivex.lybus.R;
import com.talrivex.lybus.adapter.PagerAdapter;
import com.talrivex.lybus.appwidget.PageIndicator;
import com.talrivex.lybus.appwidget.TabPageIndicator;
import com.talrivex.lybus.config.AppConfig;
import com.talrivex.lybus.config.LocSession;
import com.talrivex.lybus.constant.AppConstant;
import com.talrivex.lybus.fragment.LinePage;
import com.talrivex.lybus.fragment.StationPage;
import com.talrivex.lybus.fragment.Transfer;
import com.talrivex.lybus.receive.NetworkStateReceiver;
import com.talrivex.lybus.utils.HttpClientHelper;
import com.talrivex.lybus.utils.LogHelper;
import com.talrivex.lybus.utils.ViewHelper;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainPageActivity extends ActionBarActivity implements OnClickListener {

    private ViewPager mViewPager;
    private PageIndicator mIndicator;
    private NetworkStateReceiver mNetworkStateReceiver;

    /**
     * Time in ms of the last back press that showed the exit toast; starting at 0 makes the first
     * press always show the toast.
     */
    private long exitTime = 0;
    private Button btnTab1, btnTab2, btnTab3;

    private DrawerLayout mDrawerLayout;
    private LinearLayout menu_layout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ImageButton ibtnLeftMenu;// 打开菜单

    private View actionBarView;

    /**
     * Message codes switched on in MessageHandler; the two update-check codes and the three
     * download codes must stay distinct.
     */
    private static final int ACTION_UPDATE = 1;
    private static final int ALERT = 2;
    /**
     * Created by showProgressDialog and set to null by hideProgressDialog; the START and DOING
     * cases in MessageHandler use it directly, so the dialog must be shown before the download
     * thread starts sending.
     */
    public ProgressDialog pBar;
    private static final int START_DOWNLOAD = 135;
    private static final int DOING_DOWNLOAD = 136;
    private static final int DONE_DOWNLOAD = 137;
    private Handler messageHandler;// 进度更新广播
    private Thread mDownLoadThread;// 下载线程
    /**
     * Written by the download thread after each chunk and read on the UI thread when a
     * DOING_DOWNLOAD message arrives, to set the progress bar.
     */
    private int mDownLoadFileSize;// 已下载文件大小

    /**
     * Taken from the response's Content-Length and used as the progress bar maximum.
     */
    private int mFileSize;// 下载的总文件大小
    private int oldVerCode;// 老版本号
    private int newVerCode;// 新版本号
    /**
     * Volatile because the dialog's cancel listener sets it on the UI thread while the download
     * loop reads it on the worker thread.
     */
    private volatile boolean isCancelded;// 取消下载

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initialisePaging();
        initSlidingMenu();
        // The handler is bound to this UI thread's looper, and it must exist before
        // getServerVerCode starts a thread that sends to it.
        messageHandler = new MessageHandler(Looper.myLooper());
        getServerVerCode(false);
        // Set after the check thread starts, but the comparison runs in handleMessage on this same
        // thread, which cannot happen before onCreate returns.
        oldVerCode = AppConfig.VersionCode;
    }

    @Override
    protected void onPostResume() {
        // A page index requested elsewhere through LocSession; -1 means no request, and it is
        // reset after use so the switch happens only once.
        if (LocSession.MainPageIndex > -1) {
            mViewPager.setCurrentItem(LocSession.MainPageIndex);
            LocSession.MainPageIndex = -1;
        }
        super.onPostResume();
    }

    private void initView() {

        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        mNetworkStateReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, filter);

        btnTab1 = (Button) findViewById(R.id.btnTab1);
        btnTab2 = (Button) findViewById(R.id.btnTab2);
        btnTab3 = (Button) findViewById(R.id.btnTab3);

        btnTab1.setOnClickListener(this);
        btnTab2.setOnClickListener(this);
        btnTab3.setOnClickListener(this);

        menu_layout = (LinearLayout) findViewById(R.id.menu_layout);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.layDrawer);
        mDrawerLayout.setDrawerShadow(R.drawable.shadow, Gravity.START);
        DisplayMetrics displayMetrics = ViewHelper.getDisplayMetrics(this);
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) menu_layout
                .getLayoutParams();
        int displayWidth = displayMetrics.widthPixels;

        // For example, 720 px gives a 520 px drawer and 480 px a 380 px one.
        if (displayWidth <= 480) {
            layoutParams.width = displayMetrics.widthPixels - 100;
        } else if (displayWidth > 480 && displayWidth <= 768) {
            layoutParams.width = displayMetrics.widthPixels - 200;
        } else {
            layoutParams.width = displayMetrics.widthPixels - 300;
        }

        menu_layout.setLayoutParams(layoutParams);
    }

    private void initialisePaging() {
        StationPage mStationPage = new StationPage();
        LinePage mLinePage = new LinePage();
        Transfer mTransfer = new Transfer();

        // Order of addFragment sets the page indices: Transfer is 0, StationPage 1, LinePage 2,
        // matching btnTab1 to btnTab3 in onClick and onPageSelected.
        PagerAdapter mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mPagerAdapter.addFragment(mTransfer);
        mPagerAdapter.addFragment(mStationPage);
        mPagerAdapter.addFragment(mLinePage);

        this.mViewPager = (ViewPager) super.findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setCurrentItem(0);

        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a page, by swipe or by tab click, highlights the matching tab button;
                // positions outside 0 to 2 change nothing.
                switch (position) {
                    case 0:
                        toogleButtomStatus(btnTab1);
                        break;
                    case 1:
                        toogleButtomStatus(btnTab2);
                        break;
                    case 2:
                        toogleButtomStatus(btnTab3);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void initSlidingMenu() {

        // The toggle's callbacks do nothing; it is kept for syncState and for forwarding
        // configuration changes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_launcher,
                R.string.drawer_open, R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
            }
        };

        // 设置侧边菜单的监听事件
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        ActionBar mActionBar = getSupportActionBar();
        // 设置显示自定义VIEW
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        mActionBar.setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.actionbar_tab_bg));

        // The inflated custom view replaces the hidden title and home icon and provides the button
        // that opens the drawer.
        actionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar,
                null);
        mActionBar.setCustomView(actionBarView);

        ibtnLeftMenu = (ImageButton) actionBarView.findViewById(R.id.ibtnLeftMenu);
        ibtnLeftMenu.setOnClickListener(this);

        TextView tvCurVersion = (TextView) menu_layout.findViewById(R.id.tvCurVersion);
        tvCurVersion.setText("当前版本v" + AppConfig.VersionName);

        RelativeLayout slide_menu_checkNewVersion = (RelativeLayout) menu_layout
                .findViewById(R.id.slide_menu_checkNewVersion);
        slide_menu_checkNewVersion.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passing true shows a checking notice now and, if the server version is not
                // newer, a notice that the current version is the latest.
                getServerVerCode(true);
            }
        });

        RelativeLayout slide_menu_share = (RelativeLayout) menu_layout
                .findViewById(R.id.slide_menu_share);
        slide_menu_share.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainPageActivity.this, ShareActivity.class);
                startActivity(intent);
            }
        });


        RelativeLayout slide_menu_aboutUs = (RelativeLayout) menu_layout
                .findViewById(R.id.slide_menu_aboutUs);
        slide_menu_aboutUs.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainPageActivity.this, AboutUsActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout slide_menu_feedBack = (RelativeLayout) menu_layout
                .findViewById(R.id.slide_menu_feedBack);
        slide_menu_feedBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FeedbackAgent fb = new FeedbackAgent(v.getContext());
                fb.startFeedbackActivity();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the configuration change so the drawer toggle can update its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Resets all three tabs to their normal drawables, then highlights the one whose tag is "1",
     * "2" or "3". For example, page 1 selects btnTab2, whose tag "2" sets tab2. Each tab button
     * needs a non-null tag, because equals is called on it.
     */
    private void toogleButtomStatus(Button currentbtn) {

        btnTab1.setBackgroundResource(R.drawable.tab1_n);
        btnTab2.setBackgroundResource(R.drawable.tab2_n);
        btnTab3.setBackgroundResource(R.drawable.tab3_n);

        if (currentbtn.getTag().equals("1")) {
            btnTab1.setBackgroundResource(R.drawable.tab1);
        }

        if (currentbtn.getTag().equals("2")) {
            btnTab2.setBackgroundResource(R.drawable.tab2);
        }

        if (currentbtn.getTag().equals("3")) {
            btnTab3.setBackgroundResource(R.drawable.tab3);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only on page 0, a move asks the pager not to intercept touches, and up or cancel lets it
        // intercept again; false is always returned, so the event is never reported as consumed.
        if (mViewPager.getCurrentItem() == 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    mViewPager.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mViewPager.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {

        // Tab buttons switch pages by index, and the action bar button toggles the left drawer
        // open or closed.
        switch (v.getId()) {
            case R.id.btnTab1:
                mViewPager.setCurrentItem(0);
                break;

            case R.id.btnTab2:
                mViewPager.setCurrentItem(1);
                break;

            case R.id.btnTab3:
                mViewPager.setCurrentItem(2);
                break;

            case R.id.ibtnLeftMenu:
                if (mDrawerLayout.isDrawerOpen(Gravity.START))
                    mDrawerLayout.closeDrawers();
                else
                    mDrawerLayout.openDrawer(Gravity.START);
                break;

            default:
                break;
        }
    }

    /**
     * Back key-down is consumed. If more than 2000 ms have passed since the last toast, it shows
     * the toast again and records the time; otherwise it exits the app, finishes and kills the
     * process. For example, with the toast at t=10000, a press at 11500 (diff 1500) exits, while a
     * press at 12500 (diff 2500) shows the toast again. All other events go to super.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                long curTime = System.currentTimeMillis();
                if ((curTime - exitTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                } else {
                    AppConfig.getInstance().exit();
                    finish();
                    System.exit(0);
                }
                result = true;
            }
        }
        if (!result)
            result = super.dispatchKeyEvent(event);
        return result;
    }

    @Override
    protected void onDestroy() {
        // Writes the in-memory image cache to the database before the activity is destroyed.
        LocSession.IMAGE_SD_CACHE.saveDataToDb(AppConfig.context, LocSession.TAG_Image_CACHE);
        super.onDestroy();
        unregisterReceiver(mNetworkStateReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * 版本更新
     */
    private void doNewVersionShow() {
        // Asks the user whether to update. Accepting runs downFile on a new thread, and any
        // exception it throws is posted to the UI thread to close the progress dialog and alert
        // failure. Declining calls hideProgressDialog, which does nothing when no dialog is shown.
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirmTitle)
                .setMessage(R.string.confirmTitleUpdate)
                .setPositiveButton(R.string.confirmOK, new AlertDialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int i) {
                        // 接受
                        isCancelded = false;
                        showProgressDialog(); // 显示进度条

                        mDownLoadThread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    downFile(AppConfig.APK_DOWNLOAD_URL + AppConstant.UPDATE_APKNAME); // 下载文件
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Posted through the handler because the progress dialog may
                                    // only be touched on the UI thread.
                                    messageHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            AppConfig.getInstance().alert("更新失败");
                                        }
                                    });
                                }
                            }
                        };
                        mDownLoadThread.start();
                    }
                }).setNegativeButton(R.string.confirmCancel, new AlertDialog.OnClickListener() {

            public void onClick(DialogInterface dialog, int i) {
                // 拒绝
                hideProgressDialog();
            }
        }).show();
    }

    private void sendMsg(int flag) {
        // Each call queues a fresh message for MessageHandler on the UI thread, carrying only the
        // code.
        Message msg = new Message();
        msg.what = flag;
        messageHandler.sendMessage(msg);
    }

    /**
     * Requires a positive Content-Length; otherwise a RuntimeException reaches doNewVersionShow's
     * catch and becomes a failure alert. The loop copies up to 1024 bytes per read and sends
     * DOING_DOWNLOAD after each write. For example, reads of 1024, 1024 and 952 bytes, then -1,
     * give three progress messages ending at 3000 and then DONE_DOWNLOAD. A cancel stops the loop
     * after the current chunk is written, with no DONE.
     */
    private void downFile(String url) throws IllegalStateException,
            IOException {

        HttpClient client = HttpClientHelper.getHttpClient();
        HttpGet get = new HttpGet(url);
        HttpResponse response = client.execute(get);
        HttpEntity entity = response.getEntity();
        // Cast to int; a length the server does not report comes back negative and is rejected
        // below.
        mFileSize = (int) entity.getContentLength();
        if (mFileSize <= 0)
            throw new RuntimeException("无法获知文件大小");
        InputStream inputStream = entity.getContent();
        if (inputStream == null)
            throw new RuntimeException("stream is null");

        // The same file name is used each time, so a new download overwrites the previous one.
        File file = new File(AppConfig.SdcardDataDir, AppConstant.UPDATE_SAVENAME);
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        byte[] buf = new byte[1024];

        mDownLoadFileSize = 0;
        sendMsg(START_DOWNLOAD);

        boolean isFinished = false;
        try {
            while (true) {
                int count = inputStream.read(buf);
                if (count == -1) {
                    isCancelded = true;
                    isFinished = true;
                    break;
                }

                fileOutputStream.write(buf, 0, count);
                mDownLoadFileSize += count;
                sendMsg(DOING_DOWNLOAD);

                if (isCancelded) {
                    break;
                }
            }
        } finally {
            // Both streams are closed here, whether the loop ends normally, on cancel or by an
            // exception.
            fileOutputStream.close();
            inputStream.close();
        }

        // Only a read that reached end of stream leads to the signature check and install.
        if (isFinished) {
            sendMsg(DONE_DOWNLOAD);
        }
    }

    /**
     * Called from handleMessage on the UI thread; it posts a task to the same looper that closes
     * the dialog and then starts the install.
     */
    private void done() {
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                update();
            }
        });
    }

    /**
     * If the signature check fails, the APK is deleted and the user is alerted; otherwise the
     * system installer is opened with the package-archive MIME type. Any exception is only logged.
     */
    private void update() {
        try {
            File apkFile = new File(AppConfig.SdcardDataDir, AppConstant.UPDATE_SAVENAME);
            if (!hasSameSignature(apkFile)) {
                apkFile.delete();
                AppConfig.getInstance().alert("更新包校验失败");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // 执行的数据类型
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            LogHelper.logerror("", e);
        }
    }

    /**
     * Reads the downloaded archive's signatures and the installed package's. It returns false if
     * the archive can't be parsed, has no signatures, has a different package name, or the
     * installed package has none. Comparing as sets ignores order and duplicates: archive [A] and
     * installed [A] match, while [A, B] and [A] do not. Any exception also gives false.
     */
    private boolean hasSameSignature(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            LogHelper.logerror("", e);
            return false;
        }
    }

    /**
     * Sets pBar to null after dismissing, so a second call does nothing.
     */
    public void hideProgressDialog() {
        if (pBar != null) {
            pBar.dismiss();
            pBar = null;
        }
    }

    /**
     * Cancelling, by back or by a touch outside the dialog, sets isCancelded, which the download
     * loop checks after each chunk.
     */
    public void showProgressDialog() {
        pBar = new MyProgressDialog(this);
        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pBar.setMessage(" 正在更新，请稍候...");
        pBar.setCanceledOnTouchOutside(true);
        pBar.setIndeterminate(false);
        pBar.show();
        pBar.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                isCancelded = true;
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs on the UI thread's looper and turns worker-thread messages into dialog and toast
     * updates.
     */
    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case START_DOWNLOAD:
                        pBar.setMax(mFileSize);
                        break;

                    case DOING_DOWNLOAD:
                        pBar.setProgress(mDownLoadFileSize);
                        break;

                    case DONE_DOWNLOAD:
                        done();

                        break;

                    case ACTION_UPDATE:
                        // The checker sets obj to "1" only when verCode parsed. The update dialog
                        // appears only when the server code is higher; otherwise only a manual
                        // check (arg1 1) reports that the version is current.
                        if (msg.obj == "1") {
                            if (newVerCode > oldVerCode) {
                                doNewVersionShow();
                            } else if (msg.arg1 == 1) {
                                AppConfig.getInstance().alert("当前版本已经是最新版");
                            }
                        }
                        break;

                    case ALERT:
                        // Shows the message object's text as a short toast.
                        Toast.makeText(MainPageActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT)
                                .show();
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Hides the numeric progress text by replacing ProgressDialog's private mProgressNumber field
     * with a TextView set to GONE. Any reflection failure is ignored, and the dialog then shows
     * the numbers.
     */
    private class MyProgressDialog extends ProgressDialog {

        public MyProgressDialog(Context context) {
            super(context);
        }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 隐藏进度数字
            try {
                // Reflects on the superclass, ProgressDialog, and writes into pBar, which
                // showProgressDialog has already set to this dialog before show() triggers
                // onCreate.
                Field mProgressNumber = this.getClass().getSuperclass()
                        .getDeclaredField("mProgressNumber");
                mProgressNumber.setAccessible(true);
                TextView tv = new TextView(MainPageActivity.this.getApplicationContext());
                tv.setVisibility(View.GONE);
                mProgressNumber.set(pBar, tv);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 获取服务器端版本
     */
    private void getServerVerCode(final boolean showBack) {
        // On a worker thread, fetches the version JSON and parses verCode from its first element.
        // A successful parse sends ACTION_UPDATE with obj "1", and arg1 1 for a manual check. A
        // bad verCode sets newVerCode to -1 and sends obj "0", and a fetch or JSON failure also
        // sends obj "0". An empty array sends no message. For example, [{"verCode":"12"}] with
        // installed version 11 leads to the update dialog.
        if (showBack)
            AppConfig.getInstance().alert("正在检测更新");

        new Thread() {
            @Override
            public void run() {

                // One message is filled in and sent by whichever path the check ends on; obj
                // starts as "0" for the failure paths.
                Message message = Message.obtain();
                String result = "0";
                try {
                    // 从服务器获取版本信息
                    String verjson = HttpClientHelper
                            .getContent(AppConfig.APK_DOWNLOAD_URL + AppConstant.UPDATE_VERJSON);
                    JSONArray array = new JSONArray(verjson);
                    if (array.length() > 0) {
                        JSONObject obj = array.getJSONObject(0);
                        try {
                            // Written on this worker thread and read in handleMessage on the UI
                            // thread after the message is delivered.
                            newVerCode = Integer.parseInt(obj.getString("verCode"));
                            result = "1";

                            message.obj = result;
                            if (showBack)
                                message.arg1 = 1;

                            message.what = ACTION_UPDATE;
                            messageHandler.sendMessage(message);
                        } catch (Exception e) {
                            newVerCode = -1;
                            result = "0";

                            message.what = ACTION_UPDATE;
                            message.obj = result;
                            messageHandler.sendMessage(message);
                        }
                    }
                } catch (Exception e) {
                    message.obj = result;
                    message.what = ACTION_UPDATE;
                    messageHandler.sendMessage(message);
                }
            }
        }.start();
    }
}
