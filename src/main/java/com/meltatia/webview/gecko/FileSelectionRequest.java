package com.meltatia.webview.gecko;

/**
 * Plain holder: every field starts null or false until assigned.
 */
public class FileSelectionRequest {
    public String[] acceptFilters;
    public boolean multipleAllowed;
    public Consumer continueCallback;
    public Runnable cancelCallback;
    public FileSelectionRequest() {
    }
}
