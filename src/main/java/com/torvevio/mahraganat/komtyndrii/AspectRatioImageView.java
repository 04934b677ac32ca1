/*
 * Sizes an ImageView to its drawable's intrinsic aspect ratio, using options read once from XML
 * attributes in the constructor. onMeasure takes the offered size minus padding, optionally caps
 * it to a fraction of a chosen ancestor's size, and then, depending on the adjust bits, computes
 * an exact width, height or both from the drawable's ratio. Those are passed to
 * ImageView.onMeasure as EXACTLY specs; with no drawable, no adjust bit or an unknown intrinsic
 * size, the incoming specs pass through unchanged.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int ratioAnchorId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // arivAdjust is a bit set: 1 fits height to width, 2 fits width to height, and 3 fits
        // inside both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_arivAdjust, 0) & 0x01) == 0x01;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_arivAdjust, 0) & 0x02) == 0x02;
        // -1 means no anchor, and the ancestor search is skipped.
        ratioAnchorId = a.getResourceId(R.styleable.AspectRatioImageView_arivRatioAnchor, -1);
        // Both ratios default to 1; when both are 1 the anchor is ignored even if one is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arivWidthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arivHeightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hPadding = getPaddingLeft()+getPaddingRight();
        int vPadding = getPaddingTop()+getPaddingBottom();

        double w = MeasureSpec.getSize(widthMeasureSpec)-hPadding;
        double h = MeasureSpec.getSize(heightMeasureSpec)-vPadding;

        // Limit the available size to a fraction of the anchor ancestor's size
        if(ratioAnchorId!=-1 && (widthRatio!=1 || heightRatio!=1)) {
            View anchorView = this;
            // Walks up the parent chain and stops at the first ancestor whose id matches, or when
            // a parent is not a View.
            while(anchorView!=null) {
                anchorView = anchorView.getParent() instanceof View ? (View)anchorView.getParent() : null;
                if(anchorView!=null && anchorView.getId()==ratioAnchorId) {
                    ViewGroup.LayoutParams layoutParams = anchorView.getLayoutParams();
                    if(layoutParams!=null) {
                        // A fixed layout width wins; wrap or match constants are not positive, so
                        // the anchor's last measured width is used. Example: anchor 1000 wide,
                        // widthRatio 0.5, hPadding 20 gives a target of 480, so an offered width
                        // of 700 becomes 480.
                        double anchorWidth = layoutParams.width>0?layoutParams.width:anchorView.getMeasuredWidth();
                        double anchorWidthTarget = anchorWidth*widthRatio-hPadding;
                        double anchorHeight = layoutParams.height>0?layoutParams.height:anchorView.getMeasuredHeight();
                        double anchorHeightTarget = anchorHeight*heightRatio-vPadding;
                        // A target of zero or less, such as an anchor not yet measured, leaves the
                        // offered size unchanged.
                        if(anchorWidthTarget>0) {
                            if(w>anchorWidthTarget) {
                                w = anchorWidthTarget;
                            }
                        }
                        if(anchorHeightTarget>0) {
                            if(h>anchorHeightTarget) {
                                h = anchorHeightTarget;
                            }
                        }
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if(d!=null) {
            if(adjustWidth && adjustHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                // Drawables with no intrinsic size report non-positive values and fall back to the
                // incoming specs.
                if(dw>0 && dh>0) {
                    // Scaling by the smaller ratio makes the image fit inside both limits.
                    // Example: space 480x300, drawable 200x100: wr 2.4, hr 3.0, so mr 2.4 gives
                    // 480x240 plus padding.
                    double wr = Math.abs(w/dw);
                    double hr = Math.abs(h/dh);
                    double mr = Math.min(wr, hr);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dw*mr+0.5)+hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(dh*mr+0.5)+vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(adjustWidth) {
                double dw = d.getIntrinsicWidth();
                if(dw>0) {
                    double dh = d.getIntrinsicHeight();
                    // The width spec is kept and only the height follows. Example: width 480,
                    // drawable 200x100 gives a height of 240.
                    double dhNew = (dh*w/dw);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(dhNew+0.5)+vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(adjustHeight) {
                double dh = d.getIntrinsicHeight();
                if(dh>0) {
                    double dw = d.getIntrinsicWidth();
                    // The height spec is kept and only the width follows. Example: height 300,
                    // drawable 200x100 gives a width of 600.
                    double dwNew = dw*h/dh;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dwNew+0.5)+hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
