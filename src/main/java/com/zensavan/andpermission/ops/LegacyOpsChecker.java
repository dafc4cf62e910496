package com.zensavan.andpermission.ops;

import com.zensavan.andpermission.PermissionRequestBuilder;

/** App-ops checks before API 26. */
public class LegacyOpsChecker implements PermissionRequestBuilder.OpsChecker {
}
