/*
 * Fetches a list of apps from a server and shows each one as a row with an icon, a name, action
 * buttons and a QR code. onCreate builds the toolbar, opens a loading dialog and sends request
 * "123" through the shared HttpClient, with this activity as the callback. onResponse turns the
 * JSON rows into AppInfo objects, starts icon downloads into a private folder and binds them
 * through AppListAdapter. onError closes the dialog and shows a toast. The row buttons lead to
 * startUpdate, whose progress is shown in an overlay, or to a details dialog or a browser. The
 * loading dialog and the update manager are shared fields that every path sets to null once it
 * releases them, and onDestroy releases them too.
 */
package com.nordetor.dmyygjyb.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.QRCodeEncoder;
import com.gyf.barlibrary.ImmersionBar;
import com.nordetor.dmyygjyb.BaseActivity;
import com.nordetor.dmyygjyb.R;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.http.HttpClient;
import com.nordetor.dmyygjyb.util.DisplayUtil;
import com.nordetor.dmyygjyb.util.DownloadUtils;
import com.nordetor.dmyygjyb.util.ImageLoader;
import com.nordetor.dmyygjyb.util.UpdateAppManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;


public class AppMarketActivity extends BaseActivity implements HttpClient.Callback {

    /**
     * Null once dismissed; every dismissal path also clears it, so whichever path runs first
     * closes the dialog and any later one is skipped.
     */
    private Dialog          loadingDialog;
    /**
     * Ends in a slash so that icon names can be appended directly, e.g. files dir + "/app/" +
     * "a.png".
     */
    private String          appDir;
    /**
     * Only screenWidth is read later, to size the enlarged QR dialog.
     */
    private int             screenWidth;
    private int             screenHeight;

    private Toolbar         toolbar;

    /**
     * Overlay made visible by startUpdate and hidden again on success, on failure, or once
     * progress reaches 100.
     */
    private FrameLayout     progressContainer;
    private ProgressBar     progressBar;
    private TextView        progressText;
    /**
     * Holds at most one manager; startUpdate cleans up the previous one before creating the next.
     */
    private UpdateAppManager updateManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isAppReady reports false, setup stops here; onDestroy checks the same condition, so
        // it never touches the views and fields left unset.
        if (!isAppReady()) return;

        setContentView(R.layout.activity_app_market);

        progressContainer = findViewById(R.id.progress_container);
        progressBar       = findViewById(R.id.progress_bar);
        progressText      = findViewById(R.id.progress_text);

        toolbar           = findViewById(R.id.toolbar);
        TextView toolbarTitle    = toolbar.findViewById(R.id.toolbar_title);
        LinearLayout toolbarBack = toolbar.findViewById(R.id.toolbar_back);

        initImmersionBar();
        toolbarTitle.setText("烤鱿鱼应用商店");
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Stays open until onResponse posts its dismissal or onError runs.
        loadingDialog = showWaitDialog("加载中...", true, null);

        HttpClient client = HttpClient.getInstance();
        // The request id "123" is the resultCode that onResponse accepts; the client is reset
        // before this activity registers as its callback.
        client.reset();
        client.request(String.valueOf(123), this);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Without a window manager, the width and height fall back to 720x1280 pixels.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
            screenWidth  = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } else {
            screenWidth  = 720;
            screenHeight = 1280;
        }

        // Icon files are later read from appDir + icon name in getView, so the folder is created
        // here when it is missing.
        appDir = getFilesDir() + "/app/";
        File appDirFile = new File(appDir);
        if (!appDirFile.exists()) {
            appDirFile.mkdirs();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!isAppReady()) return;

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // Same cleanup as startUpdate runs before it replaces the manager.
        if (updateManager != null) {
            updateManager.cleanup();
            updateManager = null;
        }
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        // titleBar ties the status bar handling to the toolbar view, and keyboardEnable lets the
        // layout adjust when the soft keyboard opens.
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    @Override
    public void onError(HttpClient.HttpError err, String msg) {
        // Also reached from onResponse when no usable row remains, so the dialog is closed and the
        // message shown in that case too.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(int resultCode, String errMsg, JSONArray jsonData,
                           String filePath, byte[] jsonContent) {
        // Only the reply tagged 123, matching the request sent in onCreate, is handled; a null
        // payload counts as an empty list.
        if (resultCode != 123) return;
        if (jsonData == null) jsonData = new JSONArray();

        // Each element is itself an array read by position. Positions 2 and 3 are not read, and
        // missing or mistyped entries fall back to "" or 0.
        ArrayList<AppInfo> appList = new ArrayList<>();
        ImageLoader loader = ImageLoader.getInstance();
        loader.init();

        for (int i = 0; i < jsonData.length(); i++) {
            AppInfo info = new AppInfo();
            info.setAppId        (jsonData.optJSONArray(i).optString(0, ""));
            info.setAppName      (jsonData.optJSONArray(i).optString(1, ""));
            info.setImageFileName(jsonData.optJSONArray(i).optString(4, ""));
            info.setScreenshotUrl(jsonData.optJSONArray(i).optString(5, ""));
            String iconUrl       = jsonData.optJSONArray(i).optString(6, "");
            String shareUrl      = jsonData.optJSONArray(i).optString(7, "");
            info.setWebUrl       (jsonData.optJSONArray(i).optString(8, ""));
            info.setVersionCode  (jsonData.optJSONArray(i).optInt   (9,     0));
            info.setPlatform     (jsonData.optJSONArray(i).optInt   (10,    0));
            info.setFileSize     (jsonData.optJSONArray(i).optInt   (11,    0));
            info.setDownloads    (jsonData.optJSONArray(i).optInt   (12,    0));
            info.setRating       (jsonData.optJSONArray(i).optInt   (13,    0));
            // Only the part before the first "##" is used
            info.setIconUrl      (iconUrl.split("##").length > 0 ? iconUrl.split("##")[0] : "");
            info.setShareUrl     (shareUrl.split("##").length > 0 ? shareUrl.split("##")[0] : "");

            // Rows with an empty share URL or icon name are dropped; for example "##x" splits to
            // ["", "x"], gives "", and the row is skipped.
            if (TextUtils.isEmpty(info.getShareUrl()) || TextUtils.isEmpty(info.getIconUrl())) continue;

            // The same icon name later forms the cache path in getView, so the file fetched here
            // is found there as appDir + icon name.
            loader.download(info.getShareUrl(), appDir, info.getIconUrl());
            appList.add(info);
        }

        // The list view is left without an adapter in this case.
        if (appList.isEmpty()) {
            onError(HttpClient.HttpError.SERVER, "暂无应用");
            return;
        }

        ListView appListView = findViewById(R.id.app_list);
        AppListAdapter appListAdapter = new AppListAdapter(this, appList);
        appListView.setAdapter(appListAdapter);
        appListView.setOnItemClickListener(new AppItemClickListener());
        // Dismissing through post() closes the dialog only after the main thread has finished the
        // current work, which includes attaching the adapter above.
        appListView.post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

    /**
     * An empty URL shows a toast and returns before any existing manager is touched.
     */
    private void startUpdate(final String updateUrl, final String appNick) {
        if (TextUtils.isEmpty(updateUrl)) {
            Toast.makeText(this, "更新地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        // The old manager is cleaned up first so that the shared progress views follow only the
        // newest download.
        if (updateManager != null) {
            updateManager.cleanup();
            updateManager = null;
        }

        updateManager = new UpdateAppManager(this, updateUrl, appNick);

        updateManager.setCallback(new UpdateAppManager.Callback() {
            @Override
            public void onSuccess() {
                // Success forces the bar to 100% even if the last progress report was lower.
                progressBar.setProgress(100);
                progressText.setText("100%");
                progressContainer.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable e) {
                progressContainer.setVisibility(View.GONE);
                Toast.makeText(AppMarketActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int percent) {
                progressBar.setProgress(percent);
                progressText.setText(percent + "%");
                // The overlay is hidden as soon as progress reaches 100, even before onSuccess
                // arrives.
                if (percent >= 100) {
                    progressContainer.setVisibility(View.GONE);
                }
            }
        });

        // The overlay is made visible before the download starts, so the first progress callback
        // already has a visible bar.
        progressContainer.setVisibility(View.VISIBLE);
        updateManager.startDownload(false);
    }

    /**
     * Values for one list row; the "" and 0 defaults match the fallbacks used when parsing in
     * onResponse.
     */
    static class AppInfo {
        private String appId        = "";
        private int    platform     = 0;
        private String imageFileName = "";
        private String appName      = "";
        private String screenshotUrl = "";
        private String iconUrl      = "";
        private String shareUrl      = "";
        private String webUrl       = "";
        private int    fileSize     = 0;
        private int    downloads    = 0;
        private int    versionCode  = 0;
        private int    rating       = 0;

        public void setAppId        (String appId)         { this.appId        = appId;              }
        public void setPlatform     (int    platform)      { this.platform     = platform;           }
        public void setImageFileName(String imageFileName) { this.imageFileName = imageFileName;      }
        public void setAppName      (String appName)      { this.appName      = appName;             }
        public void setScreenshotUrl(String screenshotUrl) { this.screenshotUrl = screenshotUrl;      }
        public void setIconUrl      (String iconUrl)       { this.iconUrl      = iconUrl;            }
        public void setShareUrl      (String shareUrl)        { this.shareUrl      = shareUrl;             }
        public void setWebUrl       (String webUrl)          { this.webUrl       = webUrl;             }
        public void setFileSize     (int    fileSize)        { this.fileSize     = fileSize;           }
        public void setDownloads    (int    downloads)      { this.downloads    = downloads;          }
        public void setVersionCode  (int    versionCode)  { this.versionCode  = versionCode;   }
        public void setRating       (int    rating)          { this.rating       = rating;             }

        public String getAppId        ()       { return appId;        }
        public int    getPlatform()           { return platform;     }
        public String getImageFileName()       { return imageFileName;}
        public String getAppName()             { return appName;      }
        public String getScreenshotUrl()       { return screenshotUrl;}
        public String getIconUrl()             { return iconUrl;      }
        public String getShareUrl()            { return shareUrl;     }
        public String getWebUrl()              { return webUrl;       }
        public int    getFileSize()            { return fileSize;     }
        public int    getDownloads()           { return downloads;    }
        public int    getVersionCode()         { return versionCode;  }
        public int    getRating()              { return rating;       }
    }

    /**
     * Binds the AppInfo list built in onResponse; getItemId simply returns the position.
     */
    class AppListAdapter extends BaseAdapter {
        private final ArrayList<AppInfo> items;
        private       LayoutInflater     inflater;

        public AppListAdapter(Context ctx, ArrayList<AppInfo> items) {
            this.inflater = LayoutInflater.from(ctx);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup vg) {
            ViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.item_app, vg, false);
                holder = new ViewHolder();
                holder.nameText     = v.findViewById(R.id.app_name);
                holder.iconView     = v.findViewById(R.id.app_icon);
                holder.openButton   = v.findViewById(R.id.btn_browser);
                holder.downloadButton = v.findViewById(R.id.btn_download);
                holder.qrButton     = v.findViewById(R.id.btn_qr);
                holder.hintText     = v.findViewById(R.id.hint_text);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // The resize is posted so it runs after layout, when the width is known; the height
            // becomes 1.5 times the width, e.g. 200 px wide gives 300 px tall.
            holder.iconView.post(new Runnable() {
                @Override
                public void run() {
                    int w = holder.iconView.getWidth();
                    holder.iconView.setLayoutParams(new LinearLayout.LayoutParams(w, (int) (w * 1.5)));
                }
            });
            AppInfo info = items.get(i);

            File iconFile = new File(appDir + info.getIconUrl());
            // A recycled row takes only the icon of the app it now shows.
            holder.iconView.setTag(info.getIconUrl());
            // An icon already saved by the download in onResponse is decoded directly; otherwise
            // the loader fetches it and reports back later.
            if (iconFile.exists() && iconFile.isFile()) {
                Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                holder.iconView.setImageBitmap(bitmap);
            } else {
                ImageLoader loader = ImageLoader.getInstance();
                loader.init();

                loader.load(info.getShareUrl(), appDir, info.getIconUrl(), new ImageLoader.Callback() {
                    @Override
                    public void onLoaded(Bitmap bitmap, int resId) {
                        // Late results are dropped when the activity is gone or the row has been
                        // reused for another icon name.
                        if (!DownloadUtils.isActivityAlive(AppMarketActivity.this)) return;
                        if (!info.getIconUrl().equals(holder.iconView.getTag())) return;
                        holder.iconView.setImageBitmap(bitmap);
                    }
                });
            }

            holder.nameText.setText(info.getAppName());

            // Each listener reads its AppInfo or URL from the clicked view's tag, so a recycled
            // row's buttons act on the item it shows now.
            holder.downloadButton.setTag(info);
            holder.downloadButton.setOnClickListener(new DownloadClickListener());
            holder.qrButton.setTag(info);
            holder.qrButton.setOnClickListener(new QrClickListener());

            holder.openButton.setTag(info.getWebUrl());
            holder.openButton.setOnClickListener(new BrowserClickListener());

            // Posted for the same reason as the icon resize: the QR size depends on the measured
            // width.
            holder.hintText.post(new Runnable() {
                @Override
                public void run() {
                    holder.hintText.setText("扫码下载（点击放大）");

                    // QR side is the hint width minus 24 dp; e.g. 300 px at density 3 gives 300 −
                    // 72 = 228 px.
                    int qrSize = holder.hintText.getWidth() - DisplayUtil.dip2px(AppMarketActivity.this, 24.0F);
                    // The encoded text is a constant, so every row shows the same code, drawn in
                    // opaque black with the placeholder bitmap passed as the fourth argument.
                    Bitmap qrBitmap = QRCodeEncoder.syncEncodeQRCode("https://app.example/Ufiles/wxlink?appid=YOUR_APP_ID&source=YOUR_APP_ID", qrSize, 0xFF000000, BitmapFactory.decodeResource(getResources(), R.drawable.qr_placeholder));
                    Drawable drawable = new BitmapDrawable(getResources(), qrBitmap);
                    // setCompoundDrawables draws a drawable only at its set bounds, so the bounds
                    // must be given before it is attached below the text.
                    drawable.setBounds(0, 0, qrSize, qrSize);
                    holder.hintText.setCompoundDrawables(null, null, null, drawable);
                    holder.hintText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Dialog dialog = new Dialog(AppMarketActivity.this, R.style.dialog_theme);
                            dialog.setContentView(R.layout.dialog_qr);

                            Window window = dialog.getWindow();
                            if (window != null) {
                                // Both sides are derived from the screen width to keep the dialog
                                // square, e.g. 720 px gives 648x648.
                                int width = (int) (screenWidth * 0.9);
                                int height = (int) (screenWidth * 0.9);
                                window.setLayout(width, height);
                                window.setGravity(Gravity.CENTER);
                                window.setDimAmount(0.7f);
                            }

                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setCancelable(true);

                            ImageView imageView = dialog.findViewById(R.id.qr_image);
                            // The dialog reuses the same drawable as the row instead of encoding
                            // the code again.
                            imageView.setImageDrawable(drawable);
                            dialog.show();
                        }
                    });
                }
            });

            return v;
        }

        class ViewHolder {
            TextView   nameText;
            ImageView  iconView;
            Button     openButton;
            Button     downloadButton;
            Button     qrButton;
            TextView   hintText;
        }

        class DownloadClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                AppInfo app = (AppInfo) view.getTag();
                // The value from column 5 is passed as the download URL and the one from column 4
                // as the name shown by UpdateAppManager.
                startUpdate(app.getScreenshotUrl(), app.getImageFileName());
            }
        }

        class QrClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                AppInfo app = (AppInfo) view.getTag();
                // Opens the download dialog with this app's id, version code, platform, file size,
                // downloads and rating, all parsed in onResponse.
                DownloadUtils.showDownloadDialog(AppMarketActivity.this, app.getAppId(), app.getVersionCode(), app.getPlatform(), app.getFileSize(), app.getDownloads(), app.getRating());
            }
        }

        class BrowserClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                String targetUri = (String) view.getTag();
                Uri uri = Uri.parse(targetUri);
                Intent safeIntent = new Intent(Intent.ACTION_VIEW, uri);

                PackageManager pm = MyApplication.getInstance().getPackageManager();
                // Checking for a matching activity first means that a device without a browser
                // gets a toast instead of a failed startActivity call.
                List<ResolveInfo> activities = pm.queryIntentActivities(safeIntent, PackageManager.MATCH_DEFAULT_ONLY);

                if (!activities.isEmpty()) {
                    startActivity(safeIntent);
                } else {
                    Toast.makeText(AppMarketActivity.this, "您的系统没有可用浏览器。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    static class AppItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        }
    }
}
