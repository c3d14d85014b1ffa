/*
 * Measures an ImageView so that its box follows the drawable's intrinsic aspect ratio, scaling the
 * width, the height or both from the size offered by the parent. The constructor reads attributes
 * once and fixes which dimensions adjust, plus an optional cap taken from a share of a named
 * ancestor's size. onMeasure first shrinks the available content size by that cap. It then turns
 * the drawable's proportions into EXACTLY measure specs and hands them to ImageView's own
 * measuring. With no drawable, no adjust bits or a non-positive intrinsic size, it passes the
 * incoming specs through unchanged.
 */
package com.elvezo.kpopmusiccollection;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Fractions of the ancestor's width and height used for the cap; if both stay at the default
	 * 1.0, the cap is off even when an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit mask: bit 1 lets the width follow the drawable, bit 2 the height;
		// both set fits the drawable inside the available box.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means no ancestor cap is used.
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSize = MeasureSpec.getSize(heightMeasureSpec);
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// The spec mode is ignored, so an AT_MOST or UNSPECIFIED size is treated like an exact
		// one, and heavy padding can make these values zero or negative.
		double drawableW = wSize - horizontalPadding;
		double drawableH = hSize - verticalPadding;

		// limit the available size by a share of the ancestor view with the configured id
		if(ratioViewId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			// Walks up until an ancestor with the configured id is found; if none matches, the
			// loop ends at the top view (whose parent is the window's, not a View) and the size is
			// left as given.
			View parent = getParent() instanceof View ? (View)getParent() : null;
			while(parent != null) {
				if(parent.getId() == ratioViewId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if(params != null) {
						double wWeight = 0;
						// A fixed layout width in pixels is used directly, while MATCH_PARENT and
						// WRAP_CONTENT are negative constants and fall back to the ancestor's last
						// measured width, which can still be 0 before its first measure.
						if(params.width > 0) {
							wWeight = params.width * widthRatio;
						}
						else {
							wWeight = parent.getMeasuredWidth() * widthRatio;
						}
						wWeight -= horizontalPadding;
						double hWeight = 0;
						if(params.height > 0) {
							hWeight = params.height * heightRatio;
						}
						else {
							hWeight = parent.getMeasuredHeight() * heightRatio;
						}
						hWeight -= verticalPadding;

						// The cap only shrinks the size: a non-positive share is ignored and a
						// larger share leaves the size alone; for example, an ancestor 1000 px
						// wide with widthRatio 0.5 and 20 px padding caps the width at 480.
						if(wWeight > 0 && drawableW > wWeight) {
							drawableW = wWeight;
						}
						if(hWeight > 0 && drawableH > hWeight) {
							drawableH = hWeight;
						}
					}
					break;
				}
				else {
					parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
				}
			}
		}

		final Drawable drawable = getDrawable();

		if(drawable != null) {
			if (adjustWidth && adjustHeight) {
				double drawableRatio;
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();

				if(dWidth <= 0 || dHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// The smaller scale wins so the drawable fits both limits; a 400x300 content box
				// and a 200x100 drawable give min(2.0, 3.0) = 2.0, so the view is 400x200 plus
				// padding.
				drawableRatio = Math.min(
						Math.abs(drawableW / dWidth),
						Math.abs(drawableH / dHeight)
				);

				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (dWidth * drawableRatio + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (dHeight * drawableRatio + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
			}
			else if (adjustWidth) {
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();

				if(dWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// Height follows the content width while the width spec passes through unchanged;
				// a 600x300 drawable in 300 px gives 150, rounded by adding 0.5 before truncation.
				final double scaledH = (dHeight * drawableW) / dWidth;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(scaledH + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
			}
			else if (adjustHeight) {
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();

				if(dHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// The mirror of the width case: a 300x600 drawable in 300 px of content height
				// gives a width of 150 plus horizontal padding.
				final double scaledW = (dWidth * drawableH) / dHeight;
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaledW + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
