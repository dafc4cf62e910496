/*
 * Translates H.264 profile_idc and level_idc numbers into MediaCodecInfo.CodecProfileLevel flags.
 * It also tests whether two level flags fall in the same band. The bands are 1b to 1.3, 2 to 2.2,
 * 3 to 3.2, 4 to 4.2, and 5 to 5.2, and each band test compares only against AVC level constants.
 * Both mappers return -1 for numbers outside their tables. CodecFormatUtil searches them in
 * reverse to turn flags back into numbers.
 */
package com.pelvalix.recorder.media.util;

import android.media.MediaCodecInfo;

public class AvcProfileUtil {
    /**
     * True only when both flags are in the same band: AVCLevel31 and AVCLevel3 match, AVCLevel31
     * and AVCLevel4 don't. A value matching none of the listed constants, such as -1 from
     * levelToFlag, gives false even when both arguments are equal.
     */
    public static boolean areFlagsCompatible(int flagA, int flagB){
        if(isBaseGroupFlag(flagA) && isBaseGroupFlag(flagB)){
            return true;
        }
        if(isMainGroupFlag(flagA) && isMainGroupFlag(flagB)){
            return true;
        }
        if(isHighGroupFlag(flagA) && isHighGroupFlag(flagB)){
            return true;
        }
        if(isHigh10GroupFlag(flagA) && isHigh10GroupFlag(flagB)){
            return true;
        }
        if(isHigh422GroupFlag(flagA) && isHigh422GroupFlag(flagB)){
            return true;
        }
        return false;
    }

    /**
     * Each band test is a plain equality check against its listed constants; a level listed in no
     * band is compatible with nothing.
     */
    private static boolean isBaseGroupFlag(int flag){
        return (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel1b)
                || (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel1)
                || (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel11)
                || (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel12)
                || (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel13)
                ;
    }

    private static boolean isMainGroupFlag(int flag){
        return (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel2)
                || (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel21)
                || (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel22)
                ;
    }

    private static boolean isHighGroupFlag(int flag){
        return (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel3)
                || (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel31)
                || (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel32)
                ;
    }

    private static boolean isHigh10GroupFlag(int flag){
        return (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel4)
                || (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel41)
                || (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel42)
                ;
    }

    private static boolean isHigh422GroupFlag(int flag){
        return (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel51)
                || (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel52)
                || (flag == MediaCodecInfo.CodecProfileLevel.AVCLevel5)
                ;
    }

    // profile is the H.264 profile_idc value
    public static int profileToFlag(int profile){
        // Example: 100 gives AVCProfileHigh, while an unlisted number such as 0 gives -1, which
        // callers must treat as unknown.
        int flag = -1;
        if(profile == 66){
            flag =  MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        }else if(profile == 77){
            flag = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
        }else if(profile == 88){
            flag = MediaCodecInfo.CodecProfileLevel.AVCProfileExtended;
        }else if(profile == 100){
            flag = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        }else if(profile == 110){
            flag = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10;
        }else if(profile == 122){
            flag = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422;
        }else if(profile == 244){
            flag = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444;
        }
        return flag;
    }

    // level is the H.264 level_idc value
    public static int levelToFlag(int level){
        // 9 maps to AVCLevel1b and 10 to AVCLevel1; the rest pair digit for digit, e.g. 31 gives
        // AVCLevel31. Unlisted numbers such as 60 give -1.
        int flag = -1;
        if(level == 9){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel1b;
        }else if(level == 10){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
        }else if(level == 11){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel11;
        }else if(level == 12){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel12;
        }else if(level == 13){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel13;
        }else if(level == 20){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel2;
        }else if(level == 21){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel21;
        }else if(level == 22){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel22;
        }else if(level == 30){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
        }else if(level == 31){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        }else if(level == 32){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel32;
        }else if(level == 40){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        }else if(level == 41){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        }else if(level == 42){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        }else if(level == 50){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel5;
        }else if(level == 51){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        }else if(level == 52){
            flag = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        }
        return flag;
    }
}
