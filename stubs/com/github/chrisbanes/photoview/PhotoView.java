/*
 * Stand-in for PhotoView, which no registry here serves: a plain image view that keeps the zoomable
 * flag ImageViewer sets, with no pinch zoom.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private boolean zoomable;

    public PhotoView(Context context) {
        super(context);
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }
}
