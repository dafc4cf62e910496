/*
 * Lists the actions a message can name; MessageCodec.buildMessage writes a constant's name() into
 * the "action" field, and parseMessage hands that name back as a plain string rather than as an
 * ActionType.
 */
package elvetia.gamebox;

public enum ActionType {
    /**
     * 云应用登录
     */
    CLOUD_LOGIN,
    /**
     * 云应用登出
     */
    CLOUD_LOGOUT,
    /**
     * 更新客户端ip
     */
    CLOUD_UPDATE_CLIENT_IP,
    /**
     * 客户端支付
     */
    CLIENT_PAY,
    /**
     * 客户端鉴权
     */
    CLIENT_AUTH,
    AUTOBOX,
    START_RECORD,
    PAUSE_RECORD,
    RESUME_RECORD,
    STOP_RECORD,
    START_CAPTURE,
    UPLOAD_VIDEO,
    UPLOAD_IMAGE,
    RECORD_RESULT,
    CAPTURE_RESULT,
    UPLOAD_VIDEO_RESULT,
    UPLOAD_IMAGE_RESULT,
    UPLOAD_VIDEO_THUMB,
    VIDEO_THUMB_RESULT,
    INIT_RECORDER,
    CUSTOM_DATA;

    ActionType() {
    }


}
