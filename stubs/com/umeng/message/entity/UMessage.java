// Stand-in for Umeng push's message (not served).
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
    public String title;
    public String text;
    public String ticker;
    public int builder_id;
    public Map<String, String> extra;
}
