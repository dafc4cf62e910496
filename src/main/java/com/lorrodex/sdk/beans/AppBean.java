/*
 * Parcelable model of one app package. It pairs server fields (icon, package, apk url, name,
 * description, dir url) with local download and install state. Identity is the package name alone:
 * equals, hashCode and toString use only pkg, so beans with different progress match in sets and
 * maps. fastjson skips the local-only fields when writing JSON. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.lorrodex.sdk.beans;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Objects;

public class AppBean implements Parcelable {

    private String icon_url;
    private String pkg;
    private String apk_url;
    private String name;

    /**
     * Local state is excluded from fastjson output; InstallThread sets progress to 0, 96 or 100
     * and toggles the loading and waiting flags.
     */
    @JSONField(serialize = false)
    private int progress;
    @JSONField(serialize = false)
    private boolean isLoading;
    @JSONField(serialize = false)
    private boolean isWaiting;
    @JSONField(serialize = false)
    private String path;
    /**
     * logo is neither serialized nor written to the parcel, so it is null in any bean rebuilt from
     * a parcel.
     */
    @JSONField(serialize = false)
    private transient Drawable logo;

    private boolean isOpened;
    /**
     * Defaults to true, so a bean counts as a background install unless setBackground(false) is
     * called; InstallThread pauses only for foreground beans.
     */
    private boolean isBackground = true;

    private String desc;
    private String dir_url;
    /**
     * InstallThread sets 303 when the apk fails ApkVerifier; otherwise the value stays at whatever
     * was set or parsed.
     */
    private int code;//303表示解压后的apk有问题

    /**
     * Reads fields in exactly the order writeToParcel writes them, with booleans as one byte, 0
     * for false. A new field must go at the same position in both methods, or every later field is
     * read shifted.
     */
    protected AppBean(Parcel in) {
        icon_url = in.readString();
        pkg = in.readString();
        apk_url = in.readString();
        name = in.readString();
        path = in.readString();
        progress = in.readInt();
        isLoading = in.readByte() != 0;
        isWaiting = in.readByte() != 0;
        isOpened = in.readByte() != 0;
        desc = in.readString();
        dir_url = in.readString();
        code = in.readInt();
        isBackground = in.readByte() != 0;
    }

    public AppBean() {
    }

    public AppBean(String pkg) {
        this.pkg = pkg;
    }

    /**
     * Lets Bundle.getParcelable rebuild an AppBean, as InstallThread does with "key_app".
     */
    public static final Creator<AppBean> CREATOR = new Creator<AppBean>() {
        @Override
        public AppBean createFromParcel(Parcel in) {
            return new AppBean(in);
        }

        @Override
        public AppBean[] newArray(int size) {
            return new AppBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order mirrors the Parcel constructor; isBackground is written last and must stay
        // last in both.
        dest.writeString(icon_url);
        dest.writeString(pkg);
        dest.writeString(apk_url);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(progress);
        dest.writeByte((byte) (isLoading ? 1 : 0));
        dest.writeByte((byte) (isWaiting ? 1 : 0));
        dest.writeByte((byte) (isOpened ? 1 : 0));
        dest.writeString(desc);
        dest.writeString(dir_url);
        dest.writeInt(code);
        dest.writeByte((byte) (isBackground ? 1 : 0));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Drawable getLogo() {
        return logo;
    }

    public void setLogo(Drawable logo) {
        this.logo = logo;
    }

    public String getApk_url() {
        return apk_url;
    }

    public void setApk_url(String apk_url) {
        this.apk_url = apk_url;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDir_url() {
        return dir_url;
    }

    /**
     * setDir_url, setCode and setBackground return this for chaining, unlike the other setters.
     */
    public AppBean setDir_url(String dir_url) {
        this.dir_url = dir_url;
        return this;
    }

    public int getCode() {
        return code;
    }

    public AppBean setCode(int code) {
        this.code = code;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AppBean appBean = (AppBean) o;
        // A null pkg equals only another null pkg. hashCode accepts a null pkg.
        return Objects.equals(pkg, appBean.pkg);
    }

    @Override
    public int hashCode() {
        // Hash of pkg alone. InstallThread uses it as Message.what, so two beans with the same pkg
        // get the same what value.
        return Objects.hash(pkg);
    }

    @Override
    public String toString() {
        // Prints only pkg, e.g. {pkg='com.example.app'}.
        return "{" +
                "pkg='" + pkg + '\'' +
                '}';
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public boolean isWaiting() {
        return isWaiting;
    }

    public void setWaiting(boolean waiting) {
        isWaiting = waiting;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void setOpened(boolean opened) {
        isOpened = opened;
    }

    public boolean isBackground() {
        return isBackground;
    }

    public AppBean setBackground(boolean background) {
        isBackground = background;
        return this;
    }
}
