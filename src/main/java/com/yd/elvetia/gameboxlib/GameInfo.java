/*
 * Holds a game's numeric id, name, package and icon address, and flattens them to a Parcel and
 * back. The Parcel constructor and writeToParcel must keep one field order, so a parceled copy
 * rebuilds field for field.
 */
package com.yd.elvetia.gameboxlib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A cloud game of the box. It travels between activities as the "extra.game" extra.
 */
public class GameInfo implements Parcelable {
    public int gid;
    public String name;
    public String pkgName;
    public String iconUrl;

    public GameInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: gid, name, pkgName, iconUrl. Reordering
     * either side would shift values into the wrong fields.
     */
    protected GameInfo(Parcel in) {
        gid = in.readInt();
        name = in.readString();
        pkgName = in.readString();
        iconUrl = in.readString();
    }

    /**
     * Returns the same value as the public gid field.
     */
    public int getGameId() {
        return gid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gid);
        dest.writeString(name);
        dest.writeString(pkgName);
        dest.writeString(iconUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GameInfo> CREATOR = new Creator<GameInfo>() {
        @Override
        public GameInfo createFromParcel(Parcel in) {
            return new GameInfo(in);
        }

        @Override
        public GameInfo[] newArray(int size) {
            return new GameInfo[size];
        }
    };

    @Override
    public String toString() {
        // iconUrl is left out of this text.
        return "GameInfo{gid=" + gid + ", name=" + name + ", pkgName=" + pkgName + '}';
    }
}
