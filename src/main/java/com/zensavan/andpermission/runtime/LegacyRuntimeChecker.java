package com.zensavan.andpermission.runtime;

import com.zensavan.andpermission.PermissionRequestBuilder;

/** Before API 23 permissions are granted at install. */
public class LegacyRuntimeChecker implements PermissionRequestBuilder.RuntimeChecker {
}
