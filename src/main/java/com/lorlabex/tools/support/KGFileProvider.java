package com.lorlabex.tools.support;

import androidx.core.content.FileProvider;

/**
 * The SDK's own file provider (authority {@code <package>.kg.tools.fileprovider}, paths in
 * res/xml/kg_tools_file_paths.xml), so its content URIs never clash with the game's provider.
 */
public class KGFileProvider extends FileProvider {
}
