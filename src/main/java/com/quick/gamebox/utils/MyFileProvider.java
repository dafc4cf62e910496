/*
 * Uses the androidx FileProvider behaviour unchanged under this class name.
 */
package com.quick.gamebox.utils;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
