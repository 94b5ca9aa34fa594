/*
 * An empty FileProvider subclass through which UpdateManager builds content URIs for downloaded
 * APKs.
 */
package com.melvatix.app;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {
}
