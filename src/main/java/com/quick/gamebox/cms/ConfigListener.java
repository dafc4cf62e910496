/*
 * Receives a CMS result together with the key it was loaded for.
 */
package com.quick.gamebox.cms;

public interface ConfigListener {

    void onConfigResult(String key, CmsResult result);

}
