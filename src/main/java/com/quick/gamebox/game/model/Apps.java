/*
 * Room entity for the gamedataconfig table describing one game, keyed by its package name, and
 * also offered to shared list code through GameData. Fields marked @Ignore live only in memory, so
 * tags, the three content flags and startTime come back as null, false or 0 for any row loaded
 * from the database. getDataType reports cloudType while getGameType reports type, which lets
 * callers tell kinds of entry apart without knowing the concrete class.
 */
package com.quick.gamebox.game.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.List;

@Entity(tableName = "gamedataconfig")
public class Apps implements GameData {
    private int id;
    private String name;
    /**
     * pkg is the primary key, so two games with the same package name collapse into one row, and
     * it must be non-null before an insert.
     */
    @PrimaryKey
    @NonNull
    private String pkg;
    /**
     * Room skips this field, so a list of tags exists only on objects filled in memory and is null
     * after a database read.
     */
    @Ignore
    private List<String> tags;
    private String apk_url;
    private String cover;
    private double rate;
    private String landcover;
    private String acrosscover;
    private String logo;
    private String desc;
    /**
     * type feeds getGameType and cloudType feeds getDataType, so filling one into the other
     * changes how the entry is classified.
     */
    private int type;
    private String game_url;
    @Ignore
    private boolean isMember;      //是否是会员内容
    @Ignore
    private boolean isNormalVip;   //是否是普通vip内容
    @Ignore
    private boolean isSensitive;   //是否是敏感内容
    @Ignore
    private long startTime;
    private int cloudType ;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(int id){
        this.id = id;
    }
    public int getId(){
        return this.id;
    }
    public void setName(String name){
        this.name = name;
    }
    public String getName(){
        return this.name;
    }
    public void setPkg(String pkg){
        this.pkg = pkg;
    }
    public String getPkg(){
        return this.pkg;
    }
    /**
     * The getIs/setIs pairs and the is/set pairs further down read and write the same three
     * fields, so either naming style reaches the same value.
     */
    public void setIsMember(boolean isMember){
        this.isMember = isMember;
    }
    public boolean getIsMember(){
        return this.isMember;
    }
    public void setIsNormalVip(boolean isNormalVip){
        this.isNormalVip = isNormalVip;
    }
    public boolean getIsNormalVip(){
        return this.isNormalVip;
    }
    public void setIsSensitive(boolean isSensitive){
        this.isSensitive = isSensitive;
    }
    public boolean getIsSensitive(){
        return this.isSensitive;
    }
    public void setDesc(String desc){
        this.desc = desc;
    }
    public String getDesc(){
        return this.desc;
    }
    public void setRate(double rate){
        this.rate = rate;
    }
    public double getRate(){
        return this.rate;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getTags() {
        return tags;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setMember(boolean member) {
        isMember = member;
    }

    public boolean isNormalVip() {
        return isNormalVip;
    }

    public void setNormalVip(boolean normalVip) {
        isNormalVip = normalVip;
    }

    public boolean isSensitive() {
        return isSensitive;
    }

    public void setSensitive(boolean sensitive) {
        isSensitive = sensitive;
    }

    public String getAcrosscover() {
        return acrosscover;
    }

    public void setAcrosscover(String acrosscover) {
        this.acrosscover = acrosscover;
    }

    public String getLandcover() {
        return landcover;
    }

    public void setLandcover(String landcover) {
        this.landcover = landcover;
    }

    public void setLogo(String logo) {
        this.logo =logo;
    }

    public String getLogo() {
        return logo;
    }

    /**
     * Returns cloudType rather than type as the data type shared through GameData.
     */
    @Override
    public int getDataType() {
        return cloudType;
    }

    @Override
    public int getGameType() {
        return type;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Because startTime is not a column, this is 0 for an entity just read from the table until
     * setStartTime is called.
     */
    @Override
    public long getAppStartTime() {
        return getStartTime();
    }

    public int getCloudType() {
        return cloudType;
    }

    public void setCloudType(int cloudType) {
        this.cloudType = cloudType;
    }

    public String getApk_url() {
        return apk_url;
    }

    public void setApk_url(String apk_url) {
        this.apk_url = apk_url;
    }

    public String getGame_url() {
        return game_url;
    }

    public void setGame_url(String game_url) {
        this.game_url = game_url;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
