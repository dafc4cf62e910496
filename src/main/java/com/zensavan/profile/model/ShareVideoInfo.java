/*
 * Carries video metadata parsed from the JSON description embedded in a video file and passes it
 * between components as a Parcelable. loadFromFile reads the description with FileDecorator and
 * parses it as JSON, and fromJson maps the short JSON keys onto the setters. The private Parcel
 * constructor must read fields in exactly the order that writeToParcel writes them, so any added
 * field has to be handled at the same position in both.
 */
package com.zensavan.profile.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvalix.recorder.media.util.FileDecorator;
import com.pelvalix.recorder.media.util.Size;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video attributes read from the description stored in a video file.
 */
public class ShareVideoInfo implements Parcelable{

    private String url;
    private String desc;
    private boolean uploaded;
    private long sessionId;
    private String gameName;
    private String gamePackage;
    private String tag;
    /**
     * Written to and read from the parcel, but fromJson never sets it, so objects loaded from a
     * file carry null here.
     */
    private String path;
    private String uids;
    private long createTime;
    /**
     * -1 applies only to objects built with the empty constructor; fromJson replaces it with 0
     * when the "rcmd" key is missing.
     */
    private int recommend = -1;
    private String fileName;
    private Size frameSize;
    private Size lastSize;
    private int frameRate;
    private int videoFrameRate;
    private int videoBitrate;
    private String videoEncoder;

    public static final Parcelable.Creator<ShareVideoInfo> CREATOR
            = new Parcelable.Creator<ShareVideoInfo>() {
        public ShareVideoInfo createFromParcel(Parcel in) {
            return new ShareVideoInfo(in);
        }

        public ShareVideoInfo[] newArray(int size) {
            return new ShareVideoInfo[size];
        }
    };

    public ShareVideoInfo() {

    }

    private ShareVideoInfo(Parcel in) {
        url = in.readString();
        desc = in.readString();
        sessionId = in.readLong();
        gameName = in.readString();
        gamePackage = in.readString();
        tag = in.readString();
        // uploaded is carried as the string "true" or "false"; Boolean.valueOf turns any other
        // text, including null, into false.
        uploaded = Boolean.valueOf(in.readString());
        path = in.readString();
        uids = in.readString();
        createTime = in.readLong();
        recommend = in.readInt();
        fileName=in.readString();
        frameRate=in.readInt();
        // A flag of 1 means the width and then the height follow, because Java evaluates arguments
        // left to right; a 0 means the size was null and nothing else was written.
        if(in.readInt()==1){
            frameSize=new Size(in.readInt(),in.readInt());
        }
	    if(in.readInt()==1){
		    lastSize=new Size(in.readInt(),in.readInt());
	    }
	    // These three values come last, in the same order that writeToParcel writes them.
	    videoBitrate = in.readInt();
	    videoFrameRate = in.readInt();
	    videoEncoder = in.readString();
    }

    /**
     * Returns null when the description cannot be read, is empty, or is not valid JSON. Read
     * errors are caught here and are not thrown to the caller.
     */
    public static ShareVideoInfo loadFromFile(File file) throws IOException {
        String desc=null;
        try {
           desc=FileDecorator.readDescription(file);
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

        if (!TextUtils.isEmpty(desc)) {
            try {
                JSONObject json = new JSONObject(desc);
                return fromJson(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static ShareVideoInfo fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        ShareVideoInfo videoInfo = new ShareVideoInfo();
        // For missing keys, optString gives an empty string and optInt and optLong give 0, so
        // absent fields become empty or zero instead of null.
        videoInfo.setUrl(json.optString("url"));
        videoInfo.setDesc(json.optString("desc"));
        videoInfo.setUploaded(json.optBoolean("upld"));
        videoInfo.setSessionId(json.optLong("sId"));
        videoInfo.setGameName(json.optString("gn"));
        videoInfo.setGamePackage(json.optString("gpkg"));
        videoInfo.setTag(json.optString("tag"));
        videoInfo.setUids(json.optString("uids"));
        videoInfo.setCreateTime(json.optLong("creat"));
        videoInfo.setRecommend(json.optInt("rcmd"));
        videoInfo.setFileName(json.optString("obfn"));
        videoInfo.setFrameRate(json.optInt("frfr"));
        // A missing or non-positive edge leaves the size null because the setter ignores such
        // values.
        videoInfo.setFrameSize(json.optInt("frw"),json.optInt("frh"));
        videoInfo.setLastSize(json.optInt("lrw"),json.optInt("lrh"));
	    videoInfo.setVideoBitrate(json.optInt("vebr"));
	    videoInfo.setVideoFrameRate(json.optInt("vefr"));
	    videoInfo.setVideoEncoder(json.optString("venm"));
        return videoInfo;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setGamePackage(String gamePackage) {
        this.gamePackage = gamePackage;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setUids(String uids) {
        this.uids = uids;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setRecommend(int recommend) {
        this.recommend = recommend;
    }

    public int getRecommend() {
        return recommend;
    }

    public void setFileName(String filename) {
        this.fileName = filename;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFrameSize(int width, int height) {
        // When either edge is zero or negative, the previous size, possibly null, is kept
        // unchanged.
        if (width > 0 && height > 0) {
            this.frameSize = new Size(width, height);
        }
    }

    public Size getFrameSize() {
        return this.frameSize;
    }

    public void setLastSize(int width, int height) {
        if (width > 0 && height > 0) {
            this.lastSize = new Size(width, height);
        }
    }

    public Size getLastSize() {
        return this.lastSize;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public int getVideoFrameRate() {
		return videoFrameRate;
	}

	public void setVideoFrameRate(int videoFrameRate) {
		this.videoFrameRate = videoFrameRate;
	}

	public String getVideoEncoder() {
		return videoEncoder;
	}

	public void setVideoEncoder(String videoEncoder) {
		this.videoEncoder = videoEncoder;
	}

	@Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(desc);
        dest.writeLong(sessionId);
        dest.writeString(gameName);
        dest.writeString(gamePackage);
        dest.writeString(tag);
        // Written as text so that the reading side can turn it back into a boolean with
        // Boolean.valueOf.
        dest.writeString(uploaded + "");
        dest.writeString(path);
        dest.writeString(uids);
        dest.writeLong(createTime);
        dest.writeInt(recommend);
        dest.writeString(fileName);
        dest.writeInt(frameRate);
        // A presence flag is written before the two edges so that a null size survives the round
        // trip; a bare width and height could not express null.
        if(frameSize!=null){
            dest.writeInt(1);
            dest.writeInt(frameSize.getWidth());
            dest.writeInt(frameSize.getHeight());
        }else{
            dest.writeInt(0);
        }
	    if(lastSize!=null){
		    dest.writeInt(1);
		    dest.writeInt(lastSize.getWidth());
		    dest.writeInt(lastSize.getHeight());
	    }else{
		    dest.writeInt(0);
	    }
	    // Must stay in this order and after the size blocks, matching the reads at the end of the
	    // Parcel constructor.
	    dest.writeInt(videoBitrate);
	    dest.writeInt(videoFrameRate);
	    dest.writeString(videoEncoder);
    }
}
