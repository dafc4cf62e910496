/*
 * Wraps a list of plugin entries. Each entry names a package, an action type, an apk url and a
 * version, and every setter returns its object for chaining.
 */
package com.lorrodex.sdk.beans;

import java.util.List;

public class PluginMg {
    private List<PluginBean> list;

    public List<PluginBean> getList() {
        return list;
    }

    public PluginMg setList(List<PluginBean> list) {
        this.list = list;
        return this;
    }

    /**
     * type is meant to hold TYPE_INSTALL (1) or TYPE_UNINSTALL (2). An unset type stays 0, which
     * matches neither constant.
     */
    public static class PluginBean {
        //type 类型(1-安装 2-卸载)
        private String pkg;
        private int type;
        //apk_url 包地址
        private String apk_url;
        /**
         * Plain int version, 0 until setVer is called.
         */
        private int ver;

        public static final int TYPE_INSTALL = 1;
        public static final int TYPE_UNINSTALL = 2;

        public int getType() {
            return type;
        }

        public PluginBean setType(int type) {
            this.type = type;
            return this;
        }

        public String getPkg() {
            return pkg;
        }

        public PluginBean setPkg(String pkg) {
            this.pkg = pkg;
            return this;
        }

        public String getApk_url() {
            return apk_url;
        }

        public PluginBean setApk_url(String apk_url) {
            this.apk_url = apk_url;
            return this;
        }

        public int getVer() {
            return ver;
        }

        public PluginBean setVer(int version) {
            ver = version;
            return this;
        }
    }
}
