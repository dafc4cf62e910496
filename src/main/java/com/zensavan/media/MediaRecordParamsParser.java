/*
 * Reads the recorder's supported resolutions, bit rates, frame rates and automatic parameter
 * profiles from four bundled XML resources, each through its own static method that walks the
 * document once with a pull parser. Each method opens the resource from the app context, steps
 * over the start of the document, then loops event by event until END_DOCUMENT. It reads the text
 * of known child tags and, for the grouped forms, saves an entry when the enclosing tag closes.
 * Values parsed so far carry across groups in locals. An XML or I/O error is printed, and the
 * partly filled result is returned. No state is shared between calls.
 */
package com.zensavan.media;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.zensavan.R;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.RecorderLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Event types: 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG
public class MediaRecordParamsParser {
    private static final String TAG = "MediaRecordParamsParser";

    public static List<Pair<Integer, Integer>> parseSupportResolutions() {
        RecorderLog.logInfo(TAG, "parse support resolutions");
        List<Pair<Integer, Integer>> resolutions = new ArrayList();
        XmlResourceParser pullParser = AppContextHolder.getAppContext().getResources().getXml(R.xml.mrp_support_resolutions);
        try {
            int eventType;
            // Moves off START_DOCUMENT onto the first real event so the loop starts on the root
            // tag.
            pullParser.next();
            int width = 0;
            int height = 0;
            for (eventType = pullParser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = pullParser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = pullParser.getName();
                        RecorderLog.logInfo(TAG, "start_tag:" + tagName);
                        if (TextUtils.equals(tagName, "Width")) {
                            // nextText reads the element's text and leaves the parser on its
                            // END_TAG, so the loop's next() moves past the Width element; a value
                            // that is not an integer throws NumberFormatException out of the
                            // method because only XML and I/O errors are caught.
                            width = Integer.parseInt(pullParser.nextText().trim());
                            break;
                        } else if (TextUtils.equals(tagName, "Height")) {
                            height = Integer.parseInt(pullParser.nextText().trim());
                            break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A pair is stored only when a Resolution element closes, pairing the
                        // latest Width and Height; they are not reset, so a Resolution with only a
                        // Height of 720 after one of 1280 by 1080 yields 1280 by 720.
                        if (!TextUtils.equals(pullParser.getName(), "Resolution")) {
                            break;
                        }
                        RecorderLog.logInfo(TAG, "Resolution :" + width + " * " + height);
                        resolutions.add(new Pair(Integer.valueOf(width), Integer.valueOf(height)));
                        break;
                    default:
                        break;
                }
                RecorderLog.logInfo(TAG, "\n");
            }
            pullParser.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resolutions;
    }

    /**
     * Collects the integer text of every BitRate tag in document order, wherever it sits; other
     * tags are skipped and duplicates are kept.
     */
    public static List<Integer> parseSupportBitrates() {
        List<Integer> bitrates = new ArrayList();
        XmlResourceParser pullParser = AppContextHolder.getAppContext().getResources().getXml(R.xml.mrp_support_bitrates);
        try {
            int eventType;
            pullParser.next();
            for (eventType = pullParser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = pullParser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = pullParser.getName();
                        RecorderLog.logInfo(TAG, "start_tag:" + tagName);
                        if (!TextUtils.equals(tagName, "BitRate")) {
                            break;
                        }
                        bitrates.add(Integer.valueOf(Integer.parseInt(pullParser.nextText().trim())));
                        break;
                    default:
                        break;
                }
                RecorderLog.logInfo(TAG, "\n");
            }
            pullParser.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitrates;
    }

    /**
     * Same walk as for bit rates, collecting every FrameRate value, so <FrameRate>30</FrameRate>
     * adds 30.
     */
    public static List<Integer> parseSupportFrameRates() {
        List<Integer> frameRates = new ArrayList();
        XmlResourceParser pullParser = AppContextHolder.getAppContext().getResources().getXml(R.xml.mrp_support_framerates);
        try {
            int eventType;
            pullParser.next();
            for (eventType = pullParser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = pullParser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = pullParser.getName();
                        RecorderLog.logInfo(TAG, "start_tag:" + tagName);
                        if (!TextUtils.equals(tagName, "FrameRate")) {
                            break;
                        }
                        frameRates.add(Integer.valueOf(Integer.parseInt(pullParser.nextText().trim())));
                        break;
                    default:
                        break;
                }
                RecorderLog.logInfo(TAG, "\n");
            }
            pullParser.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return frameRates;
    }

    /**
     * Builds one profile per Param element, keyed by the id read from that element; a later Param
     * with the same id replaces the earlier one in the map.
     */
    public static Map<Integer, MediaRecordParams.ProfileEntry> parseAutoParams() {
        Map<Integer, MediaRecordParams.ProfileEntry> map = new HashMap();
        XmlResourceParser pullParser = AppContextHolder.getAppContext().getResources().getXml(R.xml.mrp_auto_params);
        try {
            int eventType;
            int frameRate;
            int bitRate;
            int height;
            int width;
            pullParser.next();
            eventType = pullParser.getEventType();
            // Fields of the current profile; as in the resolution parser, they keep their last
            // values into the next Param, so a Param that omits BitRate inherits the previous
            // one's.
            int id = 0;
            frameRate = 0;
            bitRate = 0;
            height = 0;
            width = 0;
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = pullParser.getName();
                        RecorderLog.logInfo(TAG, "start_tag:" + tagName);
                        if (TextUtils.equals(tagName, "Width")) {
                            width = Integer.parseInt(pullParser.nextText().trim());
                            break;
                        } else if (TextUtils.equals(tagName, "Height")) {
                            height = Integer.parseInt(pullParser.nextText().trim());
                            break;
                        } else if (TextUtils.equals(tagName, "BitRate")) {
                            bitRate = Integer.parseInt(pullParser.nextText().trim());
                            break;
                        } else if (TextUtils.equals(tagName, "FrameRate")) {
                            frameRate = Integer.parseInt(pullParser.nextText().trim());
                            break;
                        } else if (TextUtils.equals(tagName, "Param")) {
                            // The id is taken from the first attribute whatever its name, so
                            // <Param id="2"> gives key 2; a non-numeric value throws
                            // NumberFormatException out of the method.
                            id = Integer.parseInt(pullParser.getAttributeValue(0));
                            RecorderLog.logInfo(TAG, "id:" + id);
                            break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (!TextUtils.equals(pullParser.getName(), "Param")) {
                            break;
                        }
                        RecorderLog.logInfo(TAG, "resolution:" + width + " * " + height + " ,bitRate:" + bitRate + " frameRate:" + frameRate);
                        // For example Width 1920, Height 1080, BitRate 8000000 and FrameRate 30
                        // inside Param 1 map key 1 to a profile of (1920, 1080), 8000000 and 30.
                        // The case then falls into default, which only breaks.
                        map.put(Integer.valueOf(id), new MediaRecordParams.ProfileEntry(new Pair(Integer.valueOf(width), Integer.valueOf(height)), bitRate, frameRate));
                    default:
                        break;
                }
                RecorderLog.logInfo(TAG, "\n");
                eventType = pullParser.next();
            }
            pullParser.close();
            RecorderLog.logInfo(TAG, "auto params size:" + map.size());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }
}
