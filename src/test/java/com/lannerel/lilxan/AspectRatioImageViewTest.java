/*
 * Robolectric tests of how AspectRatioImageView measures. Each test builds the view from an
 * attribute set as inflation would, pads it 10px on every side and sets a drawable of known
 * intrinsic size. It then measures under chosen MeasureSpecs and checks the width and height. The
 * cases cover width-, height- and both-driven sizing, a width limit taken from an ancestor, and
 * the fallback to plain ImageView measuring.
 */
package com.lannerel.lilxan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/**
 * AspectRatioImageView made from layout attributes, as the layout inflater makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Gives the views a real themed context, which the attribute set and the ratio-parent lookup
     * need.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * ShapeDrawable lets the test set the intrinsic size the view scales from.
     */
    private static Drawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * A view with 10px padding on each side, so 20 across and 20 down.
     */
    private AspectRatioImageView view(String driven, Drawable drawable, String... ratios) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (driven != null) {
            builder.addAttribute(R.attr.driven, driven);
        }
        // ratios holds name-value pairs. Any name other than "ratioParent" is taken as widthRatio.
        for (int i = 0; i < ratios.length; i += 2) {
            builder.addAttribute(ratios[i].equals("ratioParent") ? R.attr.ratioParent : R.attr.widthRatio, ratios[i + 1]);
        }
        AttributeSet attributes = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        // Padding is set after construction, so every expected size below adds 20 to the content
        // size.
        view.setPadding(10, 10, 10, 10);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(ImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void widthDrivenSetsTheHeight() {
        // An exact width of 320 leaves 300 for content. The 2:1 drawable then needs 150 in height,
        // plus 20 of padding gives 170.
        int[] size = measure(view("width", drawable(200, 100)), 320, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        assertEquals(320, size[0]);
        assertEquals(150 + 20, size[1]);
    }

    @Test
    public void heightDrivenSetsTheWidth() {
        // An exact height of 170 leaves 150 for content. The 2:1 drawable then needs 300 in width,
        // plus 20 of padding gives 320.
        int[] size = measure(view("height", drawable(200, 100)), 1000, MeasureSpec.AT_MOST, 170, MeasureSpec.EXACTLY);
        assertEquals(300 + 20, size[0]);
        assertEquals(170, size[1]);
        // In a vertical scroll the height is unspecified, so the drawable keeps its own size.
        assertArrayEquals(new int[]{200 + 20, 100 + 20},
                measure(view("height", drawable(200, 100)), 1000, MeasureSpec.AT_MOST, 0, MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void bothFitTheDrawableInsideBothBounds() {
        // The bounds leave 300 by 200 for content. A square drawable fits both at 200 by 200, so
        // the tighter height decides.
        int[] size = measure(view("both", drawable(100, 100)), 320, MeasureSpec.AT_MOST, 220, MeasureSpec.AT_MOST);
        assertEquals(200 + 20, size[0]);
        assertEquals(200 + 20, size[1]);
    }

    @Test
    public void aRatioParentLimitsTheSize() {
        FrameLayout parent = new FrameLayout(activity);
        // The view sits one layout below this parent, so the id names an ancestor rather than the
        // direct parent.
        parent.setId(R.id.recycler);
        AspectRatioImageView view = view("both", drawable(200, 100), "ratioParent", "@com.lannerel.lilxan:id/recycler",
                "widthRatio", "0.5");
        FrameLayout middle = new FrameLayout(activity);
        middle.addView(view);
        parent.addView(middle);
        activity.setContentView(parent, new FrameLayout.LayoutParams(400, FrameLayout.LayoutParams.MATCH_PARENT));
        // The limit is half the parent's 400, so 200 across, which leaves 180 for content after
        // padding. The 2:1 drawable then gives 90 down, even though the specs allow 1000.
        int[] size = measure(view, 1000, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST);
        assertEquals(180 + 20, size[0]);
        assertEquals(90 + 20, size[1]);
    }

    @Test
    public void withoutFlagsDrawableOrIntrinsicSizeItMeasuresAsAPlainImageView() {
        // The three cases are no driven flag, no drawable, and a ColorDrawable, which has no
        // intrinsic size.
        for (AspectRatioImageView view : new AspectRatioImageView[]{view(null, drawable(200, 100)),
                view("width", null), view("both", new ColorDrawable())}) {
            ImageView plain = new ImageView(activity);
            plain.setPadding(10, 10, 10, 10);
            plain.setImageDrawable(view.getDrawable());
            // Each view must match a plain ImageView with the same padding and drawable under
            // identical specs.
            assertArrayEquals(measure(plain, 320, MeasureSpec.AT_MOST, 320, MeasureSpec.AT_MOST),
                    measure(view, 320, MeasureSpec.AT_MOST, 320, MeasureSpec.AT_MOST));
        }
    }
}
