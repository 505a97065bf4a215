/*
 * Draws the drawer icon, vertically centred, with the logo anchored at the bottom. When the count
 * is positive it adds a filled oval badge holding the count at the top-right corner. setCount
 * measures the text once and caches the padded oval, which draw and the intrinsic-size methods
 * reuse. Alpha and colour filter are passed to both paints and both inner drawables. draw is fully
 * replaced and never calls the parent's drawing.
 */
package com.solvebex.lasosalon.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

import com.solvebex.lasosalon.R;

public class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {

    /**
     * The logo, placed at mLeftMargin from the left with its bottom on the bottom of the bounds.
     */
    private final Drawable mBackground;
    private final Drawable mDrawer;
    private final int mTopSpacing;
    private final int mLeftSpacing;
    private final int mLeftMargin;

    private final Paint mBackPaint;
    private final Paint mTextPaint;
    private final Rect mTextBounds;
    /**
     * Badge oval in local coordinates. setCount sizes it and draw moves it to the right edge.
     */
    private final RectF mBounds;

    private final float mHPadding;
    private final float mVPadding;

    private String mText;
    private int mCount;

    /**
     * The closing setCount(0) fills mText and mBounds, so the intrinsic size is defined from the
     * start. At zero the badge is hidden but its size still counts.
     */
    public BadgeDrawerArrowDrawable(Context context) {
        super(context);
        Resources res = context.getResources();

        mBackground = res.getDrawable(R.drawable.ic_logo_tab);
        mDrawer = res.getDrawable(R.drawable.ic_drawer);
        mTopSpacing = res.getDimensionPixelOffset(R.dimen.badge_top_spacing);
        mLeftSpacing = res.getDimensionPixelOffset(R.dimen.badge_left_spacing);

        mLeftMargin = res.getDimensionPixelOffset(R.dimen.badge_logo_left_margin);

        mBackPaint = new Paint();
        mBackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mBackPaint.setAntiAlias(true);
        mBackPaint.setColor(res.getColor(R.color.badge_background));

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(Typeface.SANS_SERIF);
        mTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.badge_font_size));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mTextBounds = new Rect();
        mBounds = new RectF();

        mHPadding = res.getDimension(R.dimen.badge_padding_h);
        mVPadding = res.getDimension(R.dimen.badge_padding_v);

        setCount(0);
    }

    public void setCount(int count) {
        mCount = count;
        mText = String.valueOf(mCount);

        // Gives the tight glyph box relative to the baseline, so its top is negative.
        mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);

        mBounds.set(mTextBounds);
        // Widening to at least the height keeps short numbers round. For example, text 10 wide and
        // 14 tall becomes 14 by 14.
        mBounds.right = mBounds.left + Math.max(mBounds.width(), mBounds.height());
        // The negative inset grows each side by twice the padding. With padding 2 on both axes, 14
        // by 14 becomes 22 by 22.
        mBounds.inset(-mHPadding * 2, -mVPadding * 2);

        invalidateSelf();
    }

    @Override
    public void draw(Canvas c) {
        c.save();

        final Rect bounds = getBounds();
        // Later drawing uses local coordinates starting at 0,0. restore undoes this translation.
        c.translate(bounds.left, bounds.top);

        // Centres the icon vertically. With bounds 48 tall and an icon 24 tall, the offset is 12.
        int offset = (bounds.height() - mDrawer.getIntrinsicHeight()) / 2;
        mDrawer.setBounds(0, offset, mDrawer.getIntrinsicWidth(),
                mDrawer.getIntrinsicHeight() + offset);
        mDrawer.draw(c);

        mBackground.setBounds(mLeftMargin, bounds.height() - mBackground.getIntrinsicHeight(),
                mLeftMargin + mBackground.getIntrinsicWidth(), bounds.height());
        mBackground.draw(c);

        if (mCount > 0) {
            // Puts the oval's right edge on the right edge of the bounds and its top at 0. This
            // moves the cached rect but keeps its size.
            mBounds.offsetTo(bounds.width() - mBounds.width(), 0);
            c.drawOval(mBounds, mBackPaint);
            // The baseline is centerY - height/2 - top, which puts the middle of the glyph box on
            // the oval's centre. top is negative, so subtracting it lowers the baseline.
            c.drawText(mText, mBounds.centerX(),
                    mBounds.centerY() - mTextBounds.height() / 2 - mTextBounds.top, mTextPaint);
        }

        c.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mBackPaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        mBackground.setAlpha(alpha);
        mDrawer.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mBackPaint.setColorFilter(cf);
        mTextPaint.setColorFilter(cf);
        mBackground.setColorFilter(cf);
        mDrawer.setColorFilter(cf);

        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        // Logo width, rounded-up badge width, spacing and margin, whether or not the badge is
        // visible.
        return mBackground.getIntrinsicWidth() + (int) Math.ceil(mBounds.width()) + mLeftSpacing
                + mLeftMargin;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBackground.getIntrinsicHeight() + (int) Math.ceil(mBounds.height()) + mTopSpacing;
    }

    /**
     * newDrawable returns this very instance, so any drawable made from the state shares its
     * count, bounds and paints.
     */
    private final ConstantState mConstantState = new ConstantState() {

        @Override
        public Drawable newDrawable() {
            return BadgeDrawerArrowDrawable.this;
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }
    };

    @Override
    public ConstantState getConstantState() {
        return mConstantState;
    }
}
