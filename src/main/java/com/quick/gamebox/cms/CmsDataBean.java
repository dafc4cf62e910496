/*
 * Result bean with display fields; maxHours defaults to 24 and retryCount to 3.
 */
package com.quick.gamebox.cms;

public class CmsDataBean extends CmsResult {
   public String title;
   public String iconUrl;
   public String pkgName;
   public int type;
   public int maxHours = 24;
   public int retryCount = 3;
}
