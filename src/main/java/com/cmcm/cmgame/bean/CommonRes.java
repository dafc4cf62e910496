package com.cmcm.cmgame.bean;

import com.cmcm.cmgame.gamedata.response.BaseRes;

/** The resp_common block of account replies (ret, msg, payload). */
public class CommonRes extends BaseRes.RespCommonBean {
}
