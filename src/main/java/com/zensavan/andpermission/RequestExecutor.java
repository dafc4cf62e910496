/*
 * Single-method interface: execute takes no arguments and returns nothing.
 */
package com.zensavan.andpermission;

public interface RequestExecutor {

    void execute();
}
