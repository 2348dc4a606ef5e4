/*
 * Shares app files by content URI through androidx FileProvider, unchanged.
 */
package app.sydator.mobile.engine;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
