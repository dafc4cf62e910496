/*
 * Plain data holder for one extension slot: callers fill the public fields directly, and the
 * nested action carries a single jump target. Both toString methods build one-line debug text and
 * still work when the action or its jump is null.
 */
package com.zensavan.scene.result.extinfo.data;

import com.zensavan.util.ExtraJump;

public class ExtraInfoData {
    public String type;        // 信息类型英文标识
    public String name;        // 信息类型英文标识全称
    public String icon;
    public String imgSrc;
    public int maxShow;        // 最多显示拓展位个数
    public int priority;       // 展示优先级
    public boolean forceShow;  // 是否强制显示
    public boolean showAdMark;
    public String title;       // 拓展位标题
    public String shortDesc;   // 拓展位描述
    public String description; // 拓展位详细描述
    public String pkgName;
    public ExtraInfoAction action; // 拓展位事件

    /**
     * 拓展位内容对应的事件，使用一个跳转 Action
     */
    public static class ExtraInfoAction {
        public ExtraJump.JumpTarget jump; // 跳转目标

        @Override
        public String toString() {
            // With no jump target this prints "Action jump:jump null".
            return "Action jump:" + ((jump != null) ? jump.toString() : "jump null");
        }
    }

    @Override
    public String toString() {
        // Every field is appended in a fixed order as label:value followed by a space.
        // StringBuilder writes null strings as the text null, and the action text always comes
        // last with no trailing space.
        final String TAG = "ExtraInfoData ";
        StringBuilder sb = new StringBuilder();
        sb.append(TAG).append("name:").append(name).append(" ");
        sb.append("type:").append(type).append(" ");
        sb.append("icon:").append(icon).append(" ");
        sb.append("imgSrc:").append(imgSrc).append(" ");
        sb.append("maxShow:").append(maxShow).append(" ");
        sb.append("priority:").append(priority).append(" ");
        sb.append("forceShow:").append(forceShow).append(" ");
        sb.append("title:").append(title).append(" ");
        sb.append("shortDesc:").append(shortDesc).append(" ");
        sb.append("description:").append(description).append(" ");
        sb.append("showAdMark:").append(showAdMark).append(" ");
        sb.append("pkgName:").append(pkgName).append(" ");
        sb.append((action != null) ? action.toString() : "action null");
        return sb.toString();
    }
}
