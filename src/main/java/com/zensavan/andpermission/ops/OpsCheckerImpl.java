package com.zensavan.andpermission.ops;

import com.zensavan.andpermission.PermissionRequestBuilder;

/** App-ops checks of API 26 and later. */
public class OpsCheckerImpl implements PermissionRequestBuilder.OpsChecker {
}
