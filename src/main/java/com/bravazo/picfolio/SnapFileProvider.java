package com.bravazo.picfolio;

import androidx.core.content.FileProvider;

/**
 * The app's content provider for files it shares (authority com.bravazo.photos2.fileprovider,
 * paths in res/xml/file_paths.xml).
 */
public class SnapFileProvider extends FileProvider {
}
