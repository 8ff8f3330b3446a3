/*
 * Stand-in for PhotoView, which no registry here serves: a plain image view with no pinch zoom, so
 * the zoomable flag ImageViewer sets has nothing to turn on.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public void setZoomable(boolean zoomable) {
    }
}
