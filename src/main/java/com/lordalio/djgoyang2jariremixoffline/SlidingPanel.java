/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when it is built. It also holds a listener that hides the panel when an animation it
 * is attached to ends. SavedState carries one int of visibility through a Parcel, after the base
 * view state.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel,
                0, 0);

        // Falls back to 300 when the attribute is absent, the same value as the field initializer.
        this.animationDuration = typedArray.getInt(R.styleable.SlidingPanel_animationDuration, 300);

        // The TypedArray must be recycled once read; the int has already been copied into the
        // field.
        typedArray.recycle();

        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE hides the panel and drops it from layout, so it takes no space after the
            // animation finishes.
            setVisibility(GONE);
        }
    };

    static class SavedState extends View.BaseSavedState {
        int savedVisibility;

        private SavedState(Parcel in) {
            super(in);

            // Must read after super(in) and in the same order writeToParcel writes, or the int
            // would be taken from the base state's bytes.
            this.savedVisibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(this.savedVisibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public final Object createFromParcel(Parcel inPart) {
                return new SavedState(inPart);
            }

            @Override
            public final Object[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
