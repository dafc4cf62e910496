/*
 * Integer priority levels for media folders, together with a setter and getter. PRIORITY_CAMERA
 * and PRIORITY_OTHER share the value 4.
 */
package com.zensavan.videoandsetting.picker.entity;

public interface Priority {
    int PRIORITY_RM_SCREENSHOTS = 0; // 录屏大师截屏
    int PRIORITY_RM_EDITS = 1; // 录屏大师后期
    int PRIORITY_SCREENSHOTS = 2; // 手机截屏
    int PRIORITY_CAMERA = 4; // 相机拍摄
    int PRIORITY_VIDEO_RECORDMASTER = 5; // 录屏大师视频
    // 其他目录优先级相同
    int PRIORITY_OTHER = 4;
    int PRIORITY_VIDEO_OTHER = 6;

    void setPriority(int priority);
    int getPriority();

}
