/*
 * Builds and starts explicit ACTION_SEND intents aimed at one chosen activity, for a video, one or
 * more images or plain text, and builds a text description of stored attachment data for shared
 * files. From Android N on, file paths become Uris through ShareIntentHelper; before that they
 * become file Uris. Start failures are caught and ignored, so these methods return normally even
 * when the target cannot be launched.
 */
package com.zensavan.scene.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zensavan.R;
import com.zensavan.fileinfo.FileAttachInfoManager;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.LanguageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

    public static void shareVideo(Context context, ShareTarget target, String videoPath) {
        // An empty title is left as is by the isEmpty check, so no blank lines are added.
        shareVideoWithText(context, target, videoPath, "");
    }

    public static void shareVideoWithText(Context context, ShareTarget target, String videoPath, String title) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // The explicit component sends the intent only to the tapped activity, not to a chooser.
        intent.setComponent(new ComponentName(target.packageName, target.activityName));
        intent.setType("video/*");
        // NEW_TASK lets a non-Activity context start the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android N a file Uri in an intent raises FileUriExposedException, so a provider Uri
        // with read and write grants is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = ShareIntentHelper.getFileUri(context, target.packageName, new File(videoPath));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(videoPath));
        }

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        Resources resources = context.getResources();
        String appName = resources.getString(R.string.app_name);
        String desc = DeviceInfo.getDeviceInfoHeader(context);
        // A non-empty title gains a blank line to set it apart from what follows; only the YouTube
        // branch uses the title.
        if (!TextUtils.isEmpty(title)) {
            title = title + "\n\n";
        }
        String shareText = resources.getString(R.string.durec_share_record_video_message, appName, desc);
        // YouTube gets title, hashtags and message in the subject and only the app name as text;
        // Facebook gets its own message; every other app gets the standard message.
        if (TextUtils.equals(target.packageName, "com.google.android.youtube")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title + buildTagline(resources) + shareText);
            intent.putExtra(Intent.EXTRA_TEXT, appName);
        } else if(TextUtils.equals(target.packageName, "com.facebook.katana")) {
            String facebookShareText = resources.getString(R.string.durec_share_video_content, appName);
            intent.putExtra(Intent.EXTRA_TEXT, facebookShareText);
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    private static String buildTagline(Resources resources) {
        // Gives one hashtag line such as #Name followed by a newline, or #Name #Local when the
        // language check passes.
        StringBuilder builder = new StringBuilder();
        builder.append("#").append(resources.getString(R.string.durec_no_translate_app_name));
        // The second hashtag with the localized app name is added only when the current language
        // name equals this literal.
        if (TextUtils.equals(LanguageUtil.currentLanguageName(), "\u7b80\u4f53\u4e2d\u6587")) {
            builder.append(" ");
            builder.append("#").append(resources.getString(R.string.app_name));
        }
        builder.append("\n");
        return builder.toString();
    }

    public static void shareImage(Context context, ShareTarget target, String path) {
        List<String> imagePaths = new ArrayList<>(1);
        imagePaths.add(path);
        shareImages(context, target, imagePaths);
    }

    public static void shareImages(Context context, ShareTarget target, List<String> imagePaths) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(target.packageName, target.activityName));
        intent.setType("image/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // More than one path, or an empty list, uses ACTION_SEND_MULTIPLE with a Uri list, except
        // for Twitter, which gets a single ACTION_SEND with the first image; one path always uses
        // a single ACTION_SEND.
        if (imagePaths.size() != 1 && !target.packageName.contains("com.twitter.android")) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                for (String path : imagePaths) {
                    uris.add(ShareIntentHelper.getImageUri(context, target.packageName, new File(path)));
                }
            } else {
                for (String path : imagePaths) {
                    uris.add(Uri.fromFile(new File(path)));
                }

            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = ShareIntentHelper.getImageUri(context, target.packageName, new File(imagePaths.get(0)));
            } else {
                uri = Uri.fromFile(new File(imagePaths.get(0)));
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        // Set after the branch so both single and multiple sends carry the read and write grants.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * videoPath carries the text to send, placed in EXTRA_TEXT.
     */
    public static void shareText(Context context, ShareTarget target, String videoPath) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(target.packageName, target.activityName));
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra(Intent.EXTRA_TEXT, videoPath);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Wraps one path in a list so it gets the same brace format as buildAttachments.
     */
    public static String buildAttachment(String videoPath) {
        List<String> videoPathList = new ArrayList<>();
        videoPathList.add(videoPath);
        return buildAttachments(videoPathList);
    }

    /**
     * Each path gives one brace group joining the stored class name, package name, app name and
     * first value with '#' and ending with the last value, skipping missing ones; e.g. only
     * package p and app a stored gives {p#a#}, nothing stored gives {}, and a null list gives an
     * empty string.
     */
    public static String buildAttachments(List<String> videosPathListAb) {
        StringBuilder builder = new StringBuilder();
        if (videosPathListAb != null) {
            Context context = AppContextHolder.getAppContext();
            for (String path : videosPathListAb) {
                builder.append("{");

                String classname = FileAttachInfoManager.getInstance(context).getInfo(path, "attach_classname_", null);
                if (classname != null) {
                    builder.append(classname).append("#");
                }

                String packageName = FileAttachInfoManager.getInstance(context).getInfo(path, "attach_pkgname_", null);
                if (packageName != null) {
                    builder.append(packageName).append("#");
                }

                String appName = FileAttachInfoManager.getInstance(context).getInfo(path, "attach_appname_", null);
                if (appName != null) {
                    builder.append(appName).append("#");
                }
                String extra = FileAttachInfoManager.getInstance(context).getInfo(path, "attach_app_first", null);
                if (extra != null) {
                    builder.append(extra).append("#");
                }
                extra = FileAttachInfoManager.getInstance(context).getInfo(path, "attach_app_last", null);
                if (extra != null) {
                    builder.append(extra);
                }
                builder.append("}");
            }
        }

        return builder.toString();
    }
}
