/*
 * Result that carries the hot search list alongside the base flag and name.
 */
package com.quick.gamebox.cms;

import com.quick.gamebox.game.model.ListSearHotData;

public class SearchHotConfig extends CmsResult {
    public ListSearHotData searchHotData;
}
