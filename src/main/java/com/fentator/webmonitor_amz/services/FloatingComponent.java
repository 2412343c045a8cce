/*
 * A floating view for the service: the builder carries the layout and icon ids, createContentView
 * inflates that layout, and the icon found in it becomes the drag handle. Each time the view is
 * shown it hides itself five seconds later. A restored position whose x is 0 is placed at the
 * right edge, vertically centred.
 */
package com.fentator.webmonitor_amz.services;

import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.com.fentator.commons.floating.AbstractFloatingComponent;

import com.fentator.webmonitor_amz.R;

public class FloatingComponent extends AbstractFloatingComponent {

    /**
     * build links the new component to this builder, and the component reads both ids from it in
     * createContentView and onViewCreated.
     */
    public static class FloatingComponentBuilder{
        private int layoutId= R.layout.floating_component;
        private int iconId= R.id.floating_component_image ;

        public FloatingComponent build() {
            FloatingComponent floatingComponent=new FloatingComponent();
            floatingComponent.builder=this;
            return floatingComponent;
        }

    }
    protected FloatingComponent() {
        super();
    }

    public FloatingComponentBuilder builder;



    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(builder.layoutId, null);
    }

    @Override
    public void onViewCreated() {
        ImageView imageView = floatView.findViewById(builder.iconId);
        // If the inflated layout has no view with the icon id, no drag target is set.
        if (imageView != null) {
            setDragTarget(imageView);
        }
    }

    @Override
    public void onShow() {
        floatView.postDelayed(new Runnable() {

            @Override
            public void run() {
                hide();
            }
        }, 5000);
    }
    @Override
    public void restorePosition(WindowManager.LayoutParams params) {
        super.restorePosition(params);
        if (params.x == 0) {
            applyGravity(params, RelativeLayout.ALIGN_RIGHT, RelativeLayout.CENTER_VERTICAL);
        }
    }
    @Override
    public void onHide() {


    }
}
