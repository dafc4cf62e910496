/*
 * Each request method posts through RequestManager and routes the reply into a protected handle
 * method, which passes its parsed results to the view through PublishView callbacks. The URL and
 * header map that onVideoUrlReady or onImageUrlReady deliver match the parameters that uploadVideo
 * and uploadVideoImage take. Upload progress, completion and failure come back from UploadManager
 * and are forwarded to the view in the same way. Publish and upload failures set failState on the
 * view and report PUBLISH_ERROR_MSG to EventReporter. A publish reply with server code 200 becomes
 * a VideoModel posted on the default EventBus.
 */
package com.quick.gamebox.publish.presenter;

import android.text.TextUtils;
import android.widget.Toast;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.base.BaseView;
import com.quick.gamebox.base.WeakViewHolder;
import com.quick.gamebox.publish.upload.UploadManager;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.video.events.VideoModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the publish flow: fetch an upload URL, upload the file to it, then register the uploaded
 * video. View callbacks go through getView().
 */
public class PublishPresenter extends WeakViewHolder<PublishPresenter.PublishView> {
    private String logTag = "PublishPresenter";
    private String videoApiPath = "videos";
    private String uploadUrlPath = "common/uploadUrl";

    /**
     * setPublishState receives one of these two values: failure paths send failState, and a
     * returned publish request sends successState.
     */
    public int failState = 1;
    public int successState = 0;

    public interface PublishView extends BaseView{
        void onVideoUrlReady(String uploadUrl,Map<String,String> otherParams,String playUrl);
        void onImageUrlReady(String uploadUrl,Map<String,String> otherParams,String playUrl);

        void onVideoUploaded(String videoUrl);
        void showVideoUploadProgress(long total,long current);

        void onImageUploaded(String imageUrl);
        void showImageUploadProgress(long total,long current);

        void setPublishState(int state);
    }

    public PublishPresenter(PublishView view){
        super(view);
    }

    /**
     * Asks the server for an upload location for a file with the given extension, declaring the
     * content as a raw octet stream; the reply goes to handleVideoUrlResponse. A failed request is
     * only logged, and the view gets no callback.
     */
    public void requestVideoUploadUrl(String ext){
        HashMap<String,String> params = new HashMap<>();
        params.put("contentType","application/octet-stream");
        params.put("ext",ext);
        RequestManager.getInstance(MyApplication.initMainProcess()).request(uploadUrlPath, 0, params, new RequestManager.ResponseCallback() {
            @Override
            public void onReqSuccess(Object result) {
                handleVideoUrlResponse((String) result);
            }

            @Override
            public void onReqFailed(String message) {
                Logger.logDebug(logTag,"getObsVideoUrl fail "+message);
            }
        });
    }

    /**
     * Expects a JSON object with url, an optional header array of key/value objects, and playUrl.
     * Example: a header array of two pairs yields a two-entry map. If url is absent or empty, the
     * view is not called at all. Parse errors are printed and swallowed.
     */
    protected void handleVideoUrlResponse(String response){
        Logger.logDebug(logTag,"getObsVideoUrl suc is == "+response);
        try {
            JSONObject rootJson = new JSONObject(response);
            rootJson.optString("storageType");
            rootJson.optString("objectName");
            String url = rootJson.optString("url");
            // If "header" is absent, the header map stays empty.
            JSONArray headerJson = rootJson.optJSONArray("header");
            Map<String,String> header = new HashMap<>();
            for(int index=0; headerJson != null && index<headerJson.length(); index++){
                JSONObject single = headerJson.optJSONObject(index);
                // A repeated key keeps the value of its last occurrence, since HashMap.put
                // overwrites the earlier entry.
                header.put(single.optString("key"),single.optString("value"));
            }

            String playUrl = rootJson.optString("playUrl");
            Logger.logDebug(logTag,"getObsVideoUrl playUrl is == "+playUrl);
            if(!TextUtils.isEmpty(url)){
                getView().onVideoUrlReady(url,header,playUrl);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the same request as requestVideoUploadUrl, but the reply reaches the view through
     * onImageUrlReady instead.
     */
    public void requestImageUploadUrl(String ext){
        HashMap<String,String> params = new HashMap<>();
        params.put("contentType","application/octet-stream");
        params.put("ext",ext);
        RequestManager.getInstance(MyApplication.initMainProcess()).request(uploadUrlPath, 0, params, new RequestManager.ResponseCallback() {
            @Override
            public void onReqSuccess(Object result) {
                handleImageUrlResponse((String) result);
            }

            @Override
            public void onReqFailed(String message) {
                Logger.logDebug(logTag,"getObsImageUrl fail "+message);
            }
        });
    }

    /**
     * Parses the same fields as handleVideoUrlResponse: an absent header array leaves the map
     * empty, and an empty url skips onImageUrlReady.
     */
    protected void handleImageUrlResponse(String response){
        Logger.logDebug(logTag,"getObsImageUrl suc is == "+response);
        try {
            JSONObject rootJson = new JSONObject(response);
            rootJson.optString("storageType");
            rootJson.optString("objectName");
            String url = rootJson.optString("url");
            JSONArray headerJson = rootJson.optJSONArray("header");
            Map<String,String> header = new HashMap<>();
            for(int index=0; headerJson != null && index<headerJson.length(); index++){
                JSONObject single = headerJson.optJSONObject(index);
                header.put(single.optString("key"),single.optString("value"));
            }

            String playUrl = rootJson.optString("playUrl");
            Logger.logDebug(logTag,"getObsImageUrl playUrl is == "+playUrl);
            if(!TextUtils.isEmpty(url)){
                getView().onImageUrlReady(url,header,playUrl);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Registers an uploaded video at the videos path, passing 3 as RequestManager's second
     * argument. The duration is sent as its decimal string, so 15000 becomes "15000". A failed
     * request sets failState and reports the failure message.
     */
    public void publishVideo(String title,String videoUrl,String imgUrl,long videoDuration){
        HashMap<String,String> params = new HashMap<>();
        params.put("title",title);
        params.put("fileUrl", videoUrl);
        params.put("imgUrl",imgUrl);
        params.put("duration",String.valueOf(videoDuration));
        RequestManager.getInstance(MyApplication.initMainProcess()).request(videoApiPath, 3, params, new RequestManager.ResponseCallback() {
            @Override
            public void onReqSuccess(Object result) {
                handlePublishResponse((String) result);
            }

            @Override
            public void onReqFailed(String message) {
                Logger.logDebug(logTag,"publish video fail == "+message);
                getView().setPublishState(failState);
                EventReporter.getInstance().reportWithValue("PUBLISH_ERROR_MSG", message);
            }
        });
    }

    protected void handlePublishResponse(String response){
        Logger.logDebug(logTag,"publish video suc == "+response);
        // The success state is set as soon as the request returns, before the body's message.code
        // is checked. A code other than 200 therefore still reports success to the view and only
        // shows messageInfo as a long toast.
        getView().setPublishState(successState);
        try {
            JSONObject rootJson = new JSONObject(response);
            JSONObject messageObj = rootJson.optJSONObject("message");
            String code = messageObj.optString("code");
            if(code.equals("200")){
                // getJSONObject throws JSONException if result is missing, which the catch below
                // prints and swallows. The other fields use opt getters and fall back to 0, an
                // empty string or false.
                JSONObject result = rootJson.getJSONObject("result");
                VideoModel eventModel = new VideoModel();
                int id = result.optInt("id");
                String title = result.optString("title");
                String appName = result.optString("appName");
                String appPkg = result.optString("appPkg");
                String md5 = result.optString("md5");
                String fileUrl =  result.optString("fileUrl");
                result.optString("extra");
                int duration = result.optInt("duration");
                String imgUrl =  result.optString("imgUrl");
                // Here the play URL comes from the "play" key, not from playUrl as in the
                // upload-URL reply.
                String playUrl =  result.optString("play");
                int views = result.optInt("views");
                String iconUrl =  result.optString("iconUrl");

                boolean praised = result.optBoolean("praised");
                boolean attentioned = result.optBoolean("attentioned");
                String userId = result.optString("userId");
                String avatar = result.optString("avatar");
                String userName = result.optString("userName");

                int praiseNum = result.optInt("praiseNum");

                eventModel.setLikeCount(praiseNum);
                eventModel.setAuthorName(userName);
                eventModel.setAvatarUrl(avatar);
                eventModel.setUserId(userId);
                eventModel.setLiked(praised);
                eventModel.setFollowed(attentioned);

                eventModel.setId(id);
                eventModel.setTitle(title);
                eventModel.setGameName(appName);
                eventModel.setPackageName(appPkg);
                eventModel.setFileUrl(fileUrl);
                eventModel.setDuration((long) duration);
                eventModel.setMd5(md5);
                eventModel.setViewCount(views);
                eventModel.setCover(imgUrl);
                eventModel.setUrl(playUrl);
                eventModel.setGameIconUrl(iconUrl);
                eventModel.setType("video");

                // Subscribers to VideoModel on the default EventBus receive the new video, tagged
                // with type "video".
                EventBus.getDefault().post(eventModel);

            }else{
                ToastUtils.showToastWithDuration(messageObj.optString("messageInfo"), Toast.LENGTH_LONG);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uploads the file at videoPath to uploadUrl with the header map from the upload-URL reply. A
     * missing file only shows a toast; it does not change the publish state or report an error.
     */
    public void uploadVideo(Map<String,String> header,String uploadUrl,String videoPath){
        File uploadFile = new File(videoPath);
        if(uploadFile.exists()){
            UploadManager.getInstance().uploadFile(header, uploadUrl, videoPath, new UploadManager.ProgressCallback<String>() {
                @Override
                public void onProgress(long total, long current) {
                    Logger.logDebug(logTag,"upload progress all is == "+total+" and current is == "+current);
                    // total and current are passed on unchanged, so the view works out any
                    // percentage itself; for example, 5,000,000 of 20,000,000 is 25%.
                    getView().showVideoUploadProgress(total,current);
                }


                @Override
                public void onSuccess(String response) {
                    Logger.logDebug(logTag,"uploadVideo sucess == "+response);
                    // The upload response string is handed to the view unchanged as the video URL.
                    getView().onVideoUploaded(response);
                }

                @Override
                public void onFailure(String error) {
                    Logger.logDebug(logTag,"uploadVideo fail == "+error);
                    ToastUtils.showToast("上传文件失败,请稍后重试");
                    getView().setPublishState(failState);

                    //upload action fail
                    EventReporter.getInstance().reportWithValue("PUBLISH_ERROR_MSG",error);
                }
            });
        }else{
            ToastUtils.showToast("视频文件不存在，请检查后重试！");
        }
    }

    /**
     * Does the same as uploadVideo for the cover image, forwarding progress and completion to the
     * image callbacks. Its missing-file toast uses the same message as the video upload.
     */
    public void uploadVideoImage(Map<String,String> header,String uploadUrl,String imagePath){
        File uploadFile = new File(imagePath);
        if(uploadFile.exists()){
            UploadManager.getInstance().uploadFile(header, uploadUrl, imagePath, new UploadManager.ProgressCallback<String>() {
                @Override
                public void onProgress(long total, long current) {
                    Logger.logDebug(logTag,"uploadVideoImage progress all is == "+total+" and current is == "+current);
                    getView().showImageUploadProgress(total,current);
                }

                @Override
                public void onSuccess(String response) {
                    Logger.logDebug(logTag,"uploadVideoImage sucess == "+response);
                    getView().onImageUploaded(response);
                }

                @Override
                public void onFailure(String error) {
                    Logger.logDebug(logTag,"uploadVideoImage fail == "+error);
                    ToastUtils.showToast("上传文件失败,请稍后重试");
                    getView().setPublishState(failState);

                    //upload action fail
                    EventReporter.getInstance().reportWithValue("PUBLISH_ERROR_MSG", error);
                }
            });
        }else{
            ToastUtils.showToast("视频文件不存在，请检查后重试！");
        }
    }
}
