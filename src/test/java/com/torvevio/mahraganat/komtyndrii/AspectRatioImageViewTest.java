/*
 * Checks how AspectRatioImageView measures itself under exact measure specs. view() sets the
 * adjust flags and, if asked, a width ratio with an anchor id, then gives the view a 200x100
 * drawable. measure() forces both sides and reports the result as "WxH". Every expected size
 * follows from that drawable's 2:1 ratio, the chosen mode and the anchor's size.
 */
package com.torvevio.mahraganat.komtyndrii;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/**
 * AspectRatioImageView's measuring rules, with the attributes a layout would give it.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * buildActivity(...).get() runs no lifecycle callbacks, so the activity only serves as a
     * Context for the views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * A null argument leaves that attribute out, so the view falls back to its defaults; a width
     * ratio always comes with an anchor naming android:id/content, the id the cap tests give an
     * ancestor.
     */
    private AspectRatioImageView view(String adjust, String widthRatio) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (adjust != null) {
            attrs.addAttribute(R.attr.arivAdjust, adjust);
        }
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.arivWidthRatio, widthRatio);
            attrs.addAttribute(R.attr.arivRatioAnchor, "@android:id/content");
        }
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs.build());
        // GradientDrawable.setSize fixes the intrinsic size at 200x100, the 2:1 ratio behind every
        // expected value.
        GradientDrawable d = new GradientDrawable();
        d.setSize(200, 100);
        v.setImageDrawable(d);
        return v;
    }

    private static String measure(AspectRatioImageView v, int w, int h) {
        // Both specs are EXACTLY, so a plain view would take w by h; any other result is the
        // view's own adjustment.
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void fitsOneSideToTheDrawableRatio() {
        AspectRatioImageView heightFromWidth = view("heightFromWidth", null);
        // 300 wide at 2:1 gives 150 high; in this mode the 999 height is ignored.
        assertEquals("300x150", measure(heightFromWidth, 300, 999));
        // Padding is left out of the ratio and added back: (300 - 20) / 2 + 20.
        heightFromWidth.setPadding(10, 10, 10, 10);
        assertEquals("300x160", measure(heightFromWidth, 300, 999));

        // 120 high times 2 gives 240 wide.
        assertEquals("240x120", measure(view("widthFromHeight", null), 999, 120));
    }

    @Test
    public void fitsInsideBothBoundsAtTheSmallerScale() {
        AspectRatioImageView v = view("heightFromWidth|widthFromHeight", null);
        // Width allows scale 300/200 = 1.5 and height allows 300/100 = 3; the smaller scale gives
        // 300x150.
        assertEquals("300x150", measure(v, 300, 300));
        // 101 / 2 = 50.5, which the view rounds to 51.
        assertEquals("101x51", measure(v, 101, 300));
        // Height allows 80/100 = 0.8 and width allows 1.5, so 0.8 wins: 160x80.
        assertEquals("160x80", measure(v, 300, 80));
    }

    @Test
    public void capsTheSpaceAtTheAnchorFraction() {
        AspectRatioImageView v = view("heightFromWidth|widthFromHeight", "0.5");
        FrameLayout anchor = new FrameLayout(activity);
        anchor.setId(android.R.id.content);
        anchor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        // The extra layer puts the anchor above the direct parent, so the lookup has to walk more
        // than one level.
        FrameLayout middle = new FrameLayout(activity);
        anchor.addView(middle);
        middle.addView(v);
        // Width capped to 400 * 0.5; the unmeasured anchor height sets no cap.
        assertEquals("200x100", measure(v, 300, 300));
        // The cap only shrinks.
        assertEquals("100x50", measure(v, 100, 300));

        // Without a ratio the anchor is ignored.
        AspectRatioImageView plain = view("heightFromWidth|widthFromHeight", "1");
        // The view is swapped into the same anchored tree, so only the ratio differs from the
        // capped case.
        middle.removeAllViews();
        middle.addView(plain);
        assertEquals("300x150", measure(plain, 300, 300));
    }

    @Test
    public void anAnchorThatNamesNoAncestorInAShownWindowSetsNoCap() {
        AspectRatioImageView v = view("heightFromWidth|widthFromHeight", "0.5");
        FrameLayout root = new FrameLayout(activity);
        root.addView(v);
        // Adding the root through the WindowManager shows it in a window whose ancestors carry no
        // android:id/content, so the anchor lookup finds nothing.
        activity.getSystemService(WindowManager.class).addView(root, new WindowManager.LayoutParams());
        assertEquals("300x150", measure(v, 300, 300));
    }

    @Test
    public void measuresPlainlyWithoutAModeOrAnIntrinsicSize() {
        // Without the adjust attribute the exact specs are taken as they are.
        assertEquals("300x300", measure(view(null, null), 300, 300));

        AspectRatioImageView noSize = view("heightFromWidth|widthFromHeight", null);
        // ColorDrawable has no intrinsic size, so there is no ratio to keep.
        noSize.setImageDrawable(new ColorDrawable(0xff000000));
        assertEquals("300x300", measure(noSize, 300, 300));
        noSize.setImageDrawable(null);
        assertEquals("300x300", measure(noSize, 300, 300));
    }
}
