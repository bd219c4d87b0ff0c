/*
 * Subclass of AndroidX FileProvider that adds no behaviour of its own.
 */
package com.telvetro.ace;

import androidx.core.content.FileProvider;

public class AceFileProvider extends FileProvider {

}
