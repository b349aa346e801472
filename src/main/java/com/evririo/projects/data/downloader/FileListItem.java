package com.evririo.projects.data.downloader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the file list (files.php, filelist.txt). An entry without path or url throws.
 * resultCode: 0 pending, 1 downloaded, -1 retry, -2 failed.
 */
public class FileListItem {

    public final String path;
    public final String url;
    public final String md5;
    public final long size;
    public int resultCode;

    public FileListItem(JSONObject obj) throws JSONException {
        path = obj.getString("path");
        url = obj.getString("url");
        md5 = obj.optString("md5");
        size = obj.optLong("size");
    }
}
