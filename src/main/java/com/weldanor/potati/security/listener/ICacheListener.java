/*
 * Cache loading callbacks: success passes the ImageInfoVO with its Bitmap, and failure passes the
 * Throwable with the same ImageInfoVO.
 */
package com.weldanor.potati.security.listener;

import android.graphics.Bitmap;

import com.weldanor.potati.security.data.model.ImageInfoVO;

/**
 * Listener for LocalCacheTask
 */
public interface ICacheListener {
    void onCacheLoadingSuccess(ImageInfoVO imageInfo, Bitmap bitmap);

    void onCacheLoadingFailure(Throwable e, ImageInfoVO imageInfo);
}
