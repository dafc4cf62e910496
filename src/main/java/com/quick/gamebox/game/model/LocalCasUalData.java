/*
 * Nested model for a list of casual games: each Apps entry has a name, package, icon URL, two
 * download URLs split into x64 and x32, and a Desc whose NewlyData holds play count, banner and
 * hot flag. The three nested classes are non-static inner classes, so every instance of them is
 * tied to an enclosing LocalCasUalData object.
 */
package com.quick.gamebox.game.model;

import java.util.List;

public class LocalCasUalData {

    /**
     * This Apps is the inner LocalCasUalData.Apps declared below, not the Room entity Apps in the
     * same package; the inner name shadows it throughout this file.
     */
    private List<Apps> apps;

    public void setApps(List<Apps> apps) {
        this.apps = apps;
    }

    public List<Apps> getApps() {
        return apps;
    }

    /**
     * Being an inner class, an instance needs an outer object, as in outer.new Apps().
     */
    public class Apps {

        private String name;
        private String pkg;
        private String icon_url;
        private String x64_apk_url;
        private String x32_apk_url;
        private Desc desc;

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setPkg(String pkg) {
            this.pkg = pkg;
        }

        public String getPkg() {
            return pkg;
        }

        public void setIcon_url(String icon_url) {
            this.icon_url = icon_url;
        }

        public String getIcon_url() {
            return icon_url;
        }

        public void setX64_apk_url(String x64_apk_url) {
            this.x64_apk_url = x64_apk_url;
        }

        public String getX64_apk_url() {
            return x64_apk_url;
        }

        public void setX32_apk_url(String x32_apk_url) {
            this.x32_apk_url = x32_apk_url;
        }

        public String getX32_apk_url() {
            return x32_apk_url;
        }

        public void setDesc(Desc desc) {
            this.desc = desc;
        }

        public Desc getDesc() {
            return desc;
        }

    }

    /**
     * Desc only wraps NewlyData, so a null newlyData leaves play count, banner and hot all
     * unavailable.
     */
    public class Desc {

        private NewlyData newlyData;

        public void setNewlyData(NewlyData newlyData) {
            this.newlyData = newlyData;
        }

        public NewlyData getNewlyData() {
            return newlyData;
        }

    }
    public class  NewlyData{

        private int playcount;
        private String banner;
        private boolean hot;

        public void setPlaycount(int playcount) {
            this.playcount = playcount;
        }

        public int getPlaycount() {
            return playcount;
        }

        public void setBanner(String banner) {
            this.banner = banner;
        }

        public String getBanner() {
            return banner;
        }

        public void setHot(boolean hot) {
            this.hot = hot;
        }

        public boolean getHot() {
            return hot;
        }
    }
}
