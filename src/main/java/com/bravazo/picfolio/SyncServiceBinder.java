/*
 * Contract for a bound sync service: callers attach upload, upload-service and download-service
 * listeners, query running state, queued upload data and last status, and cancel one or all
 * uploads.
 */
package com.bravazo.picfolio;

import com.bravazo.picfolio.data.UploadData;

import java.util.List;

//--------------------------------------------------------------------
public interface SyncServiceBinder
{
    void setListener(UploadData data, UploadListener uploadListener);
    void setUploadServiceListener(UploadServiceListener uploadServiceListener);
    void clear();
    void cancel(UploadData data);
    void cancel();
    boolean isRunning();
    List<UploadData> getUploadData();
    String getLastStatus();
    void removeDownloadServiceListener();
    void setDownloadServiceListener(DownloadServiceListener downloadServiceListener);

}
