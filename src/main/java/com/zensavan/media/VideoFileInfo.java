/*
 * Carries the metadata recorded with one video file, such as a link, description, upload flag,
 * session and group values, creation time, frame size, bit rate and frame rate, and moves it in
 * three forms. fromFile reads a description string from a file with FileDecorator, and fromJson
 * maps its short keys onto the fields. toJson and saveToFile write the same keys back, and
 * copyInfo chains the two to give a second file the first one's metadata. The Parcelable
 * constructor and writeToParcel send the fields across Android parcels in one fixed order.
 */
package com.zensavan.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvalix.recorder.media.util.FileDecorator;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.Size;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFileInfo implements Parcelable {
    /**
     * Rebuilds instances with the private parcel constructor, which must read fields in the exact
     * order writeToParcel writes them.
     */
    public static final Creator<VideoFileInfo> CREATOR = new Creator<VideoFileInfo>() {
        @Override
        public VideoFileInfo createFromParcel(Parcel parcel) {
            return new VideoFileInfo(parcel);
        }

        @Override
        public VideoFileInfo[] newArray(int size) {
            return new VideoFileInfo[size];
        }
    };
    private String desc;
    private Size frameSize;
    private int frontRecord;
    private String groupName;
    private String groupPackage;
    private String obfuscatedName;
    private long createTime;
    /**
     * Written to and read from parcels but absent from the JSON form and without a setter, so it
     * survives parcelling only.
     */
    private String reserved;
    private int videoBitrate;
    private int videoFrameRate;
    private String videoName;
    private String url;
    private String tag;
    /**
     * Starts at -1, but fromJson sets it from rcmd, which gives 0 when the key is missing.
     */
    private int recommendFlag = -1;
    private Size lastResolution;
    private boolean uploaded;
    private String uids;
    private long sessionId;

    /**
     * Returns null when the description cannot be read, is empty, or is not valid JSON; the read
     * and parse errors are printed, not thrown.
     */
    public static VideoFileInfo fromFile(File file) throws IOException {
        String readDescription;
        try {
            readDescription = FileDecorator.readDescription(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (!TextUtils.isEmpty(readDescription)) {
            try {
                return fromJson(new JSONObject(readDescription));
            } catch (JSONException e2) {
                e2.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Missing keys fall back to the JSON defaults: empty strings for text, 0 for numbers and false
     * for upld. Sizes are set only when both sides are positive, so a file without frw and frh
     * keeps a null frame size.
     */
    private static VideoFileInfo fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        VideoFileInfo videoFileInfo = new VideoFileInfo();
        videoFileInfo.setUrl(json.optString("url"));
        videoFileInfo.setDesc(json.optString("desc"));
        videoFileInfo.setUploaded(json.optBoolean("upld"));
        videoFileInfo.setSessionId(json.optLong("sId"));
        videoFileInfo.setGroupName(json.optString("gn"));
        videoFileInfo.setGroupPackage(json.optString("gpkg"));
        videoFileInfo.setTag(json.optString("tag"));
        videoFileInfo.setUids(json.optString("uids"));
        videoFileInfo.setCreateTime(json.optLong("creat"));
        videoFileInfo.setRecommendFlag(json.optInt("rcmd"));
        videoFileInfo.setObfuscatedName(json.optString("obfn"));
        videoFileInfo.setFrontRecord(json.optInt("frfr"));
        videoFileInfo.setFrameSize(json.optInt("frw"), json.optInt("frh"));
        videoFileInfo.setLastResolution(json.optInt("lrw"), json.optInt("lrh"));
        videoFileInfo.setVideoBitrate(json.optInt("vebr"));
        videoFileInfo.setVideoFrameRate(json.optInt("vefr"));
        videoFileInfo.setVideoName(json.optString("venm"));
        return videoFileInfo;
    }

    private VideoFileInfo(Parcel parcel) {
        this.url = parcel.readString();
        this.desc = parcel.readString();
        this.sessionId = parcel.readLong();
        this.groupName = parcel.readString();
        this.groupPackage = parcel.readString();
        this.tag = parcel.readString();
        // The flag travels as the string "true" or "false"; Boolean.valueOf maps anything else,
        // including null, to false.
        this.uploaded = Boolean.valueOf(parcel.readString()).booleanValue();
        this.reserved = parcel.readString();
        this.uids = parcel.readString();
        this.createTime = parcel.readLong();
        this.recommendFlag = parcel.readInt();
        this.obfuscatedName = parcel.readString();
        this.frontRecord = parcel.readInt();
        // A 1 marker means width and height follow; 0 means the size was null and nothing else was
        // written for it.
        if (parcel.readInt() == 1) {
            this.frameSize = new Size(parcel.readInt(), parcel.readInt());
        }
        if (parcel.readInt() == 1) {
            this.lastResolution = new Size(parcel.readInt(), parcel.readInt());
        }
        this.videoBitrate = parcel.readInt();
        this.videoFrameRate = parcel.readInt();
        this.videoName = parcel.readString();
    }

    public VideoFileInfo() {
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupPackage(String groupPackage) {
        this.groupPackage = groupPackage;
    }

    /**
     * A null info writes an empty description; append is passed through to FileDecorator
     * unchanged.
     */
    public static void saveToFile(File file, VideoFileInfo videoFileInfo, boolean append) throws Exception {
        FileDecorator.appendDescription(file, videoFileInfo == null ? "" : videoFileInfo.toJson().toString(), append);
    }

    public static void copyInfo(String srcPath, String dstPath) {
        // Does nothing when either path is null or empty.
        if (!TextUtils.isEmpty(srcPath) && !TextUtils.isEmpty(dstPath)) {
            copyInfo(new File(srcPath), new File(dstPath));
        }
    }

    // Copies the stored info of one file to another, stamping a new creation time
    public static void copyInfo(File src, File dst) {
        try {
            VideoFileInfo videoFileInfo = fromFile(src);
            if (videoFileInfo != null) {
                // The copy gets the current time as its creation time, while every other field
                // keeps the source's value.
                videoFileInfo.setCreateTime(System.currentTimeMillis());
            }
            // Runs even when the source had no info, in which case saveToFile writes an empty
            // description to the destination with append on.
            saveToFile(dst, videoFileInfo, true);
        } catch (IOException e) {
            Logger.d("VideoFileInfo", "IOException while copy info from " + src + " to " + dst);
        } catch (Exception e) {
            Logger.d("VideoFileInfo", "Exception while copy info from " + src + " to " + dst);
        }
    }

    /**
     * Writes the same short keys fromJson reads. JSONObject.put with a null value drops the key,
     * so unset strings are left out and read back as empty strings; frame size and last resolution
     * keys appear only when those sizes exist. Returns null on a JSONException.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", this.url);
            json.put("desc", this.desc);
            json.put("upld", this.uploaded);
            json.put("sId", this.sessionId);
            json.put("gn", this.groupName);
            json.put("gpkg", this.groupPackage);
            json.put("tag", this.tag);
            json.put("uids", this.uids);
            json.put("creat", this.createTime);
            json.put("rcmd", this.recommendFlag);
            json.put("obfn", this.obfuscatedName);
            json.put("frfr", this.frontRecord);
            if (this.frameSize != null) {
                json.put("frw", this.frameSize.getWidth());
                json.put("frh", this.frameSize.getHeight());
            }
            if (this.lastResolution != null) {
                json.put("lrw", this.lastResolution.getWidth());
                json.put("lrh", this.lastResolution.getHeight());
            }
            json.put("vebr", this.videoBitrate);
            json.put("vefr", this.videoFrameRate);
            json.put("venm", this.videoName);
            return json;
        } catch (JSONException e) {
            return null;
        }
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

    public void setRecommendFlag(int recommendFlag) {
        this.recommendFlag = recommendFlag;
    }

    public int getRecommendFlag() {
        return this.recommendFlag;
    }

    public void setObfuscatedName(String obfuscatedName) {
        this.obfuscatedName = obfuscatedName;
    }

    public String getObfuscatedName() {
        return this.obfuscatedName;
    }

    /**
     * Ignores non-positive values, so setFrameSize(0, 720) leaves any earlier size in place, and
     * fromJson's 0 defaults leave it null.
     */
    public void setFrameSize(int width, int height) {
        if (width > 0 && height > 0) {
            this.frameSize = new Size(width, height);
        }
    }

    public Size getFrameSize() {
        return this.frameSize;
    }

    /**
     * Same positive-only rule as setFrameSize.
     */
    public void setLastResolution(int width, int height) {
        if (width > 0 && height > 0) {
            this.lastResolution = new Size(width, height);
        }
    }

    public Size getLastResolution() {
        return this.lastResolution;
    }

    public void setFrontRecord(int frontRecord) {
        this.frontRecord = frontRecord;
    }

    public int getFrontRecord() {
        return this.frontRecord;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public void setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here is the parcel format: any field added, removed or moved must change
        // the private parcel constructor the same way, or every later field is read from the wrong
        // position.
        parcel.writeString(this.url);
        parcel.writeString(this.desc);
        parcel.writeLong(this.sessionId);
        parcel.writeString(this.groupName);
        parcel.writeString(this.groupPackage);
        parcel.writeString(this.tag);
        parcel.writeString(this.uploaded + "");
        parcel.writeString(this.reserved);
        parcel.writeString(this.uids);
        parcel.writeLong(this.createTime);
        parcel.writeInt(this.recommendFlag);
        parcel.writeString(this.obfuscatedName);
        parcel.writeInt(this.frontRecord);
        // Writes the 1 or 0 presence marker the constructor checks before reading the two size
        // values.
        if (this.frameSize != null) {
            parcel.writeInt(1);
            parcel.writeInt(this.frameSize.getWidth());
            parcel.writeInt(this.frameSize.getHeight());
        } else {
            parcel.writeInt(0);
        }
        if (this.lastResolution != null) {
            parcel.writeInt(1);
            parcel.writeInt(this.lastResolution.getWidth());
            parcel.writeInt(this.lastResolution.getHeight());
        } else {
            parcel.writeInt(0);
        }
        parcel.writeInt(this.videoBitrate);
        parcel.writeInt(this.videoFrameRate);
        parcel.writeString(this.videoName);
    }
}
