/*
 * Loads one bitmap for a file path and hands it to an ImageView, as a task for IconLoadQueue.
 * load() first reuses a cached bitmap that has not been recycled; otherwise it decodes the file
 * within the target size and stores the result in the shared BitmapCache. deliver() shows the
 * bitmap that load() left in the field, so it only has something to show after a successful
 * load(). isReady() always returns true.
 */
package com.velvador.minfo.main;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.phview.PhotoView;

import imagecache.BitmapCache;
import imagecache.IconLoadQueue;
import util.BitmapUtils;

/**
 * 专门用于异步加载ImageView的图标
 */
class ImageItem extends Domain implements IconLoadQueue.QueueTask {

    private ImageView imageView;

    /**
     * 文件路径
     */
    private String filePath;
    private Bitmap bitmap;
    private BitmapCache bitmapCache;
    /**
     * 加载的图片的大小
     */
    private int imageWidth = 256, imageHeight = 256;

    public ImageItem(String filePath, ImageView imageView,
                     BitmapCache bitmapCache) {
        this.filePath = filePath;
        this.imageView = imageView;
        this.bitmapCache = bitmapCache;
    }

    /**
     * PhotoView variant that sets its own decode size; the first constructor keeps the 256 x 256
     * default.
     */
    public ImageItem(String filePath, PhotoView imageView,
                     BitmapCache bitmapCache, int width, int height) {
        this.filePath = filePath;
        this.imageView = imageView;
        this.bitmapCache = bitmapCache;
        this.imageWidth = width;
        this.imageHeight = height;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void deliver() {
        Object tag = imageView.getTag();
        // Reference comparison: the view is updated only while its tag is this very String object,
        // so a view re-tagged with another path keeps its current image.
        if (filePath == tag) {
            Log.d("Minfo.Log","refresh filePath = "+filePath);
            imageView.setImageBitmap(bitmap);
        } else {
            Log.d("Minfo.Log","data has changed = "+filePath);
        }
    }

    @Override
    public boolean load() {
        // A cache hit that has been recycled is treated as a miss and decoded again, and the new
        // bitmap replaces it in the cache.
        Bitmap bitmap = bitmapCache.get(filePath);
        if (bitmap!=null&&!bitmap.isRecycled()){
            Log.d("Minfo.Log","has loaded imageVideoItem = " + filePath);
            this.bitmap = bitmap;
            return true;
        }else {
            this.bitmap = BitmapUtils.decodeFile(filePath, imageWidth,imageHeight);
            Log.d("Minfo.Log","bitmap = "+bitmap + " this.bitmap="+this.bitmap);
            // Returns false only when decoding yields null; nothing is cached in that case.
            if (this.bitmap != null) {
                bitmapCache.put(filePath, this.bitmap);
                return true;
            }
        }
        return false;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        // Two items are equal when they target the same ImageView instance, whatever their file
        // paths.
        if (o instanceof ImageItem) {
            if (((ImageItem) o).imageView == this.imageView)
                return true;
        } else
            return false;
        return false;
    }

    @Override
    public int hashCode() {
        // Hash comes from the path; a null filePath makes this throw NullPointerException.
        return this.filePath.hashCode();
    }

    @Override
    public String toString() {
        return "ImageItem{" +
                "filePath='" + filePath + '\'' +
                ", imageWidth=" + imageWidth +
                ", imageHeight=" + imageHeight +
                '}';
    }
}
