/*
 * Holds one file download's details as mutable public fields, defaulting to empty strings and zero
 * size.
 */
package com.angcyo.rtbs;

public class DownloadFileBean {
    public String url = "";//资源路径
    public String userAgent = "";
    public String fileName = "";
    public long fileSize = 0;
    public String fileType = "";
    public String contentDisposition = "";
}
