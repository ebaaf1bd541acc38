package com.yw.util;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Listener for the installation photos; the default handling is enough.
 */
public class ImageLoadListener extends SimpleImageLoadingListener {
}
