package com.zensavan.andpermission.runtime;

import com.zensavan.andpermission.PermissionRequestBuilder;

/** Runtime permission checks of API 23 and later. */
public class RuntimeCheckerImpl implements PermissionRequestBuilder.RuntimeChecker {
}
