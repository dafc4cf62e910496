/*
 * Reads the VIP figures that VipModuleRequest.getUserStates stores in the default MMKV store and
 * turns the remaining-day count into a level: a positive count gives LEVEL_SLIVER, zero or less
 * gives LEVEL_NORMAL. updateVipStates separately fetches a network timestamp on a ThreadUtils
 * worker and only logs it.
 */
package com.quick.gamebox.vip;

import android.content.Context;

import com.quick.gamebox.utils.DeviceUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ThreadUtils;
import com.tencent.mmkv.MMKV;

import java.net.URL;
import java.net.URLConnection;

public class Vipmanager {
    private String TAG = "Vipmanager";
    private Context mContext;
    private static volatile Vipmanager sInstance = null;
    public static final int LEVEL_NORMAL = 0;
    public static final int LEVEL_SLIVER = 1;

    private Vipmanager(Context context) {
        this.mContext = context;
    }

    /**
     * Only the first caller's Context is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static Vipmanager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (Vipmanager.class) {
                if (sInstance == null) {
                    sInstance = new Vipmanager(context);
                }
            }
        }
        return sInstance;
    }

    public int getInviteCount() {
        int inviteCount = MMKV.defaultMMKV().decodeInt("vip_invite_count", 0);
        return inviteCount;
    }

    /**
     * Like getInviteCount, this returns 0 until getUserStates has stored a value.
     */
    public int getLeftDay() {
        int leftDay = MMKV.defaultMMKV().decodeInt("vip_left_day", 0);
        return leftDay;
    }

    public int getVIPLevel() {
        int vipLevel = LEVEL_NORMAL;
        //判断有效期天数
        int leftDay = getLeftDay();
        if (leftDay > 0) {
            //判断有效期时间,0表示有效期结束
            vipLevel = LEVEL_SLIVER;
        }
        return vipLevel;
    }

    /**
     * Opens a connection to a public website and reads its Date response header, which
     * URLConnection.getDate gives as epoch milliseconds or 0 when absent. The value is logged but
     * not stored, and any failure is caught and printed.
     */
    public void updateVipStates(){
        ThreadUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("https://www.baidu.com");
                    URLConnection uc= url.openConnection();//生成连接对象
                    uc.connect(); //发出连接
                    long ld=uc.getDate(); //取得网站日期时间（时间戳）
                    Logger.logError(TAG, "getNetWorkTime: nowTime is == " +ld);
                    Logger.logError(TAG, "getNetWorkTime: now date is == " +DeviceUtils.formatDateTime(ld));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public interface DataChangeListener {
        void onDataChange(int contentCode);
    }

}
