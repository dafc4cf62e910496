/*
 * Registers an app-level Glide module with no custom configuration.
 */
package com.quick.gamebox;

import com.bumptech.glide.module.AppGlideModule;

public class MyAppGlideModule extends AppGlideModule {
}
