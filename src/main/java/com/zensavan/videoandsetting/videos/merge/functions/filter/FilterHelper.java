/*
 * Declares an empty helper class with no members.
 */
package com.zensavan.videoandsetting.videos.merge.functions.filter;

public class FilterHelper {
}
