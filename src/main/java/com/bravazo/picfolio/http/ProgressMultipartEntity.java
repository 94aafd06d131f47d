/*
 * Keeps the UploadData handed to its constructor in a package-visible field.
 */
package com.bravazo.picfolio.http;

import com.bravazo.picfolio.data.UploadData;

public class ProgressMultipartEntity {
    UploadData data;

    public ProgressMultipartEntity(UploadData data) {
        this.data = data;
    }
}
