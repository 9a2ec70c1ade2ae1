package com.mellatec.common.lib.cache.imagecache;

/**
 * What one load asks for: the source url (null for a local file), the folder and file name the
 * image is cached under, and the size it is decoded for. The load tasks may halve the size in
 * place when a decode runs out of memory.
 */
public class ImageLoadTaskInfo {
    private String url;
    private String cacheDir;
    private String fileName;
    private int width;
    private int height;

    public ImageLoadTaskInfo(String url, String cacheDir, String fileName,
            int width, int height) {
        this.url = url;
        this.cacheDir = cacheDir;
        this.fileName = fileName;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The file under cacheDir, named by fileName or, without one, by the hash of the url.
     */
    public String getFilePath() {
        return ImageCache.buildFilePath(url, cacheDir, fileName);
    }
}
