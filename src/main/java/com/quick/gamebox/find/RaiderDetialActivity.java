/*
 * Shows one article in a WebView with a title bar, a back button and a share button. onCreate
 * reads the article id from the ARTID extra and fetches the article through ApiSigner. It then
 * sets the title and hands the HTML to loadArticleHtml, which rewrites embeds and loads the page
 * only after Glide has measured every image. Whenever the WebView draws a new picture,
 * bindImageClick injects a script that sends image taps to the MJavascriptInterface registered as
 * imagelistener. The share button opens a dialog whose entries call shareTo with a platform, and
 * share results come back to shareListener.
 */
package com.quick.gamebox.find;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quick.gamebox.api.ApiSigner;
import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.api.ResponseCallback;
import com.quick.gamebox.base.BaseSwipeActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.permission.PermissionUtils;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.JsonFields;
import com.quick.gamebox.utils.AppUtils;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.view.MJavascriptInterface;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.json.JSONException;
import org.json.JSONObject;

public class RaiderDetialActivity extends BaseSwipeActivity{
    private WebView webView;
    private TextView titleView;
    private ImageView backView;
    private ImageView shareView;

    /**
     * Passed to every ShareAction in shareTo. On error, QQ and QZONE get the share_no_qq text and
     * every other platform, including WEIXIN and WEIXIN_CIRCLE, gets share_no_wx; success and
     * cancel show long toasts with fixed text.
     */
    private UMShareListener shareListener = new UMShareListener() {

        @Override
        public void onResult(SHARE_MEDIA media) {
            Toast.makeText(RaiderDetialActivity.this, "成功了", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            if (platform.equals(SHARE_MEDIA.QQ) || platform.equals(SHARE_MEDIA.QZONE)) {
                Toast.makeText(RaiderDetialActivity.this, getResources().getText(com.zensavan.R.string.share_no_qq), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(RaiderDetialActivity.this, getResources().getText(com.zensavan.R.string.share_no_wx), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(RaiderDetialActivity.this, "取消了", Toast.LENGTH_LONG).show();
        }

        // Nothing is shown when a share begins; only the end result produces a toast.
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_raider_detial;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtils.setStatusBar(this,true,R.color.commmon_E8E9EB);

        webView = (WebView) findViewById(R.id.web_view);

        titleView = (TextView) findViewById(R.id.title_tv);
        backView = (ImageView) findViewById(R.id.back_img);
        shareView = (ImageView) findViewById(R.id.share_img);

        // Scroll bars overlay the content so they take no layout width. JavaScript must stay
        // enabled because the injected image-click script and the interface below both depend on
        // it.
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);

        // The name imagelistener must match window.imagelistener in the script from
        // bindImageClick, or image taps reach nothing.
        webView.addJavascriptInterface(new MJavascriptInterface(this), "imagelistener");
        // Fires on each new rendering, so click handlers are attached again after every load and
        // redraw, which also covers images that appear late.
        webView.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView view, Picture picture) {
                bindImageClick(view);
            }
        });

        // Null when the starting intent has no ARTID; it is passed straight to getArticle.
        String artid = getIntent().getStringExtra("ARTID");

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.getInstance().reportEvent("strategy_detail_share_icon_click");
                showShareDialog();
            }
        });

        // Only a reply whose flag equals success gives a title and a page; the article sits under
        // data.obj, with content holding the HTML and title the header. Any other flag, a
        // JSONException or onFailure leaves the page empty and shows no message.
        ApiSigner.getInstance().getArticle(artid, new ResponseCallback() {
            @Override
            public void onSuccess(Object obj) {
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(obj));
                    String flag = jsonObject.optString("flag");
                    if (flag.equals("success")) {
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        JSONObject objObj = dataObj.optJSONObject("obj");
                        String htmlStr = objObj.optString("content");
                        String titleStr = objObj.optString("title");

                        titleView.setText(titleStr);
                        loadArticleHtml(webView, htmlStr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });
        // Reported as soon as the request is sent, not when the article arrives.
        EventReporter.getInstance().reportEvent("strategy_detail_page_show");
    }

    /**
     * The page is loaded once: at once when there are no images, otherwise once every image has
     * loaded or failed, e.g. after the third callback of 3 images.
     */
    private void loadArticleHtml(final WebView webView, String htmlStr){
        // Parsing into a document lets tags and attributes be edited before the page goes to the
        // WebView as a string.
        final Document doc = Jsoup.parse(htmlStr);

        // Each embed is stretched to full width with automatic height, then renamed to a video
        // element; its attributes are kept.
        Elements embeds = doc.getElementsByTag("embed");
        for (Element next : embeds) {
            next.attr("width","100%").attr("height","auto");
        }
        doc.select("embed").tagName("video");
        final Elements imgs = doc.getElementsByTag("img");

        // without images no image callback will ever load the page
        if (imgs.size() == 0) {
            webView.loadDataWithBaseURL(null, doc.toString(),"text/html","UTF-8",null);
        }

        // A one-slot array gives the anonymous Glide targets a counter they can increment, since
        // captured locals must be final. Successes and failures both add to it.
        final int[] done = new int[1];
        for (int i = 0; i < imgs.size(); i++) {
            final int index = i;
            Element el = imgs.get(i);
            String imgUrl = el.attributes().get("src");
            // Each src is fetched as a Bitmap only to read its width, with memory and disk caching
            // off. A src that Glide cannot load ends in onLoadFailed and still counts.
            RequestBuilder<Bitmap> glideUrl = Glide.with(this).asBitmap()
                    .load(imgUrl).skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            glideUrl.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    // Both widths are in pixels. For example, a 1500-px image on a 1080-px screen
                    // gets width 100% and auto height, while a 600-px image keeps its markup. The
                    // element is looked up again through the captured index because el is not
                    // final.
                    if (resource.getWidth()>getScreenWidth()){
                        Element elt = imgs.get(index);
                        elt.attr("style","width: 100%; height: auto;");
                    }

                    // Incrementing and comparing in one step means only the callback that brings
                    // the count to imgs.size() loads the page; earlier callbacks only edit doc.
                    if (++done[0] == imgs.size()){
                        webView.loadDataWithBaseURL(null, doc.toString(),"text/html","UTF-8",null);
                    }
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    // A failed image keeps its markup but must still count, or one broken URL
                    // would stop the page from ever loading.
                    if (++done[0] == imgs.size()){
                        webView.loadDataWithBaseURL(null, doc.toString(),"text/html","UTF-8",null);
                    }
                }
            });
        }
    }

    /**
     * Pixel width of the default display; it is the threshold that loadArticleHtml compares each
     * bitmap width against.
     */
    public int getScreenWidth(){
        return getWindowManager().getDefaultDisplay().getWidth();
    }


    /**
     * The script collects every img src into one array in page order and gives each image an
     * onclick that passes its own src and that array to openImage. evaluateJavascript exists from
     * KitKat on; older versions run the same script through a javascript: URL.
     */
    private void bindImageClick(WebView view) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:(function(){var objs = document.getElementsByTagName(\"img\");  var array=new Array(); for(var i=0;i<objs.length;i++) {array[i]=objs[i].src; objs[i].onclick=function()  {  window.imagelistener.openImage(this.src,array);  } }})()", null);
        } else {
            webView.loadUrl("javascript:(function(){var objs = document.getElementsByTagName(\"img\");  var array=new Array(); for(var i=0;i<objs.length;i++) {array[i]=objs[i].src; objs[i].onclick=function()  {  window.imagelistener.openImage(this.src,array);  } }})()");
        }
    }


    private void showShareDialog(){
        // show() runs first so the dialog installs its own layout before setContentView below
        // replaces it. The transparent background removes the default frame, and the 50-px side
        // padding keeps the content off the screen edges.
        final AlertDialog mDialog = new AlertDialog.Builder(this).create();
        mDialog.show();
        Window dialogWindow = mDialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.getDecorView().setPadding(50, 0, 50, 0);
        //这里加载自定义 layout
        View contentView = LayoutInflater.from(this).inflate(R.layout.share_dialog,null);

        mDialog.getWindow().setContentView(contentView);

        View closeView = contentView.findViewById(R.id.close_view);
        View pyqView = contentView.findViewById(R.id.pyq_view);
        View wxView = contentView.findViewById(R.id.wx_view);
        View qqView = contentView.findViewById(R.id.qq_view);
        View qqZoneView = contentView.findViewById(R.id.qq_zone_view);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        // Each platform entry calls shareTo, dismisses the dialog and reports a fixed type,
        // whether or not shareTo ends up asking for permissions instead.
        pyqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
                mDialog.dismiss();
                reportShare("pyq");
            }
        });

        wxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTo(SHARE_MEDIA.WEIXIN);
                mDialog.dismiss();
                reportShare("wx");
            }
        });

        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTo(SHARE_MEDIA.QQ);
                mDialog.dismiss();
                reportShare("qq");
            }
        });

        qqZoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTo(SHARE_MEDIA.QZONE);
                mDialog.dismiss();
                reportShare("qq_zone");
            }
        });
        EventReporter.getInstance().reportEvent("KEY_HOME_MINE_SHARE_DIALOG_SHOW");
    }

    private void reportShare(String type){
        JSONObject jsonObject = JsonFields.putField(null,"type",type);
        EventReporter.getInstance().reportWithJson("KEY_HOME_MINE_SHARE_DIALOG_CLICK",jsonObject);
    }

    private void shareTo( SHARE_MEDIA share){
        // Without both storage permissions, permissions are requested with code 100 and this call
        // ends without sharing.
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!PermissionUtils.hasPermissions(this, permissions)) {
            PermissionUtils.requestPermissions(this, 100, permissions);
            return;
        }

        // The link is SHARE_URL followed by the suffix from AppUtils. Title, description and
        // thumbnail come from fixed resources, not from the article.
        UMWeb web = new UMWeb(RequestManager.SHARE_URL+ AppUtils.getShareUrlSuffix(this));
        web.setTitle(getResources().getString(R.string.download_share_title));//标题
        web.setThumb(new UMImage(this,R.mipmap.icon_rec));  //缩略图
        web.setDescription(getResources().getString(R.string.download_share_content));//描述
        new ShareAction(this)
                .setPlatform(share)
                .withMedia(web)
                .setCallback(shareListener)
                .share();
    }

}
