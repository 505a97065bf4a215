/*
 * Draws the logo anchored at the bottom-left of its bounds. When the count is positive it adds an
 * oval badge with the count at the top-right corner. setCount measures the text and caches the
 * padded oval, which draw and the intrinsic-size methods reuse. Alpha and colour filter are passed
 * to both paints and to the logo.
 */
package com.solvebex.lasosalon.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.solvebex.lasosalon.R;

public class BadgeLogo extends Drawable {

    private final Drawable mBackground;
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
     * The closing setCount(0) sets the text and oval size before first use. A zero count draws no
     * badge.
     */
    public BadgeLogo(Context context) {
        Resources res = context.getResources();

        mBackground = res.getDrawable(R.drawable.ic_logo_tab);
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

        // Tight glyph box relative to the baseline, with a negative top.
        mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);

        mBounds.set(mTextBounds);
        // Makes the box at least as wide as it is tall. A "7" 8 wide and 14 tall becomes 14 by 14.
        mBounds.right = mBounds.left + Math.max(mBounds.width(), mBounds.height());
        // Grows each side by twice the padding. A padding of 2 turns 14 by 14 into 22 by 22.
        mBounds.inset(-mHPadding * 2, -mVPadding * 2);

        invalidateSelf();
    }

    @Override
    public void draw(Canvas c) {
        c.save();

        final Rect bounds = getBounds();
        c.translate(bounds.left, bounds.top);

        // The logo's bottom sits on the bottom of the bounds, so extra height goes above it, where
        // the badge is drawn.
        mBackground.setBounds(mLeftMargin, bounds.height() - mBackground.getIntrinsicHeight(),
                mLeftMargin + mBackground.getIntrinsicWidth(), bounds.height());
        mBackground.draw(c);

        if (mCount > 0) {
            // Aligns the oval's right edge with the bounds and its top with 0, keeping its size.
            mBounds.offsetTo(bounds.width() - mBounds.width(), 0);
            c.drawOval(mBounds, mBackPaint);
            // top is negative, so centerY - height/2 - top is the baseline that centres the glyph
            // box vertically on the oval.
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
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mBackPaint.setColorFilter(cf);
        mTextPaint.setColorFilter(cf);
        mBackground.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reports translucency because the oval and the logo leave transparent areas.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Sums the logo width, rounded-up badge width, spacing and margin. The result is the same
        // for a zero count.
        return mBackground.getIntrinsicWidth() + (int) Math.ceil(mBounds.width()) + mLeftSpacing
                + mLeftMargin;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBackground.getIntrinsicHeight() + (int) Math.ceil(mBounds.height()) + mTopSpacing;
    }

    /**
     * newDrawable hands back this same instance, so drawables built from the state share all of
     * its fields.
     */
    private final ConstantState mConstantState = new ConstantState() {

        @Override
        public Drawable newDrawable() {
            return BadgeLogo.this;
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
