package com.lannerel.lilxan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A class that extends the ImageView class to maintain the aspect ratio of image
 * views, optionally limited by the size of an ancestor view.
 *
 */
public class AspectRatioImageView extends ImageView {

    /**
     * widthDriven and heightDriven come from one flags attribute: the value 1 sets widthDriven, 2
     * sets heightDriven, and 3 sets both, which fits the drawable inside both bounds.
     */
    private final boolean widthDriven;
    private final boolean heightDriven;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // The driven attribute is read twice as a bit set. The default 0 sets neither flag, so
        // the view then measures like a plain ImageView.
        this.widthDriven = (attr.getInt(R.styleable.AspectRatioImageView_driven, 0) & 1) == 1;
        this.heightDriven = (attr.getInt(R.styleable.AspectRatioImageView_driven, 0) & 2) == 2;
        // View.NO_ID means no ancestor limit. With both ratios at their default of 1.0, the
        // ancestor search below is skipped as well.
        this.ratioParentId = attr.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        this.widthRatio = attr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = attr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        attr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

        // Sizes are worked out inside the padding, and padding is added back after scaling. A side
        // whose mode is UNSPECIFIED has no limit.
        double maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = heightMode == MeasureSpec.UNSPECIFIED
                ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Limit the available size to the given ratios of the ancestor with ratioParentId.
        if (this.ratioParentId != View.NO_ID && (this.widthRatio != 1.0f || this.heightRatio != 1.0f)) {
            // Walks up from the direct parent and stops at the first ancestor with the matching
            // id. A positive layout width or height takes priority over the measured size.
            // Example: parent width 400, widthRatio 0.5, padding 20 gives availableWidth 180. The
            // limit can only shrink maxWidth, and a non-positive result is ignored.
            View parent = (View) this.getParent();
            while (parent != null) {
                if (parent.getId() == this.ratioParentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double parentWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
                        double availableWidth = parentWidth * this.widthRatio - horizontalPadding;
                        double parentHeight = params.height > 0 ? params.height : parent.getMeasuredHeight();
                        double availableHeight = parentHeight * this.heightRatio - verticalPadding;
                        if (availableWidth > 0 && maxWidth > availableWidth) {
                            maxWidth = availableWidth;
                        }
                        if (availableHeight > 0 && maxHeight > availableHeight) {
                            maxHeight = availableHeight;
                        }
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (this.widthDriven && this.heightDriven) {
                double sourceWidth = drawable.getIntrinsicWidth();
                double sourceHeight = drawable.getIntrinsicHeight();

                if (sourceWidth > 0 && sourceHeight > 0
                        && (maxWidth < Double.POSITIVE_INFINITY || maxHeight < Double.POSITIVE_INFINITY)) {
                    // The smaller scale factor is used, so the drawable fits both bounds. Example:
                    // max 300x200 with a 100x100 source gives ratio 2, so 200x200 plus padding.
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    double ratio = Math.min(Math.abs(maxWidth / sourceWidth), Math.abs(maxHeight / sourceHeight));
                    widthSpecSize = ((int) (0.5 + (sourceWidth * ratio))) + horizontalPadding;
                    heightSpecSize = ((int) (0.5 + (sourceHeight * ratio))) + verticalPadding;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
                } else {
                    // Drawables with no intrinsic size report -1, and with neither side limited
                    // there is nothing to fit, so scaling is skipped and ImageView measures normally.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (this.widthDriven) {
                double sourceWidth = drawable.getIntrinsicWidth();
                if (sourceWidth > 0 && maxWidth < Double.POSITIVE_INFINITY) {
                    double sourceHeight = drawable.getIntrinsicHeight();
                    // Width keeps its incoming spec and only height is forced. Example: maxWidth
                    // 300 with a 200x100 source gives height 150 plus vertical padding.
                    heightSpecSize = (int) (maxWidth * sourceHeight / sourceWidth + 0.5) + verticalPadding;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (this.heightDriven) {
                double sourceHeight = drawable.getIntrinsicHeight();
                if (sourceHeight > 0 && maxHeight < Double.POSITIVE_INFINITY) {
                    double sourceWidth = drawable.getIntrinsicWidth();
                    // This mirrors the width-driven case. Example: maxHeight 150 with a 200x100
                    // source gives width 300 plus horizontal padding.
                    widthSpecSize = (int) (maxHeight * sourceWidth / sourceHeight + 0.5) + horizontalPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                // With neither flag set, the view behaves as a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // ImageView measures again with the forced EXACTLY specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
