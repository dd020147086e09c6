/*
 * Masks the field's input. Once the field holds any text, it shows an eye icon at its end side
 * (right in LTR, left in RTL), and touching that icon switches between masked and plain text. The
 * constructors hand off to loadAttributes, which reads style attributes, loads and dims the two
 * icons, and installs a text watcher. The watcher shows the icon when text appears, removes it and
 * re-masks when the text becomes empty, and puts the icon back after an error has been set.
 * onTouchEvent tests the touch x against a zone built from the show icon's bounds and calls
 * togglePasswordVisible, which flips passwordVisible, reapplies the transformation and redraws the
 * icon. iconShown and passwordVisible are carried across instance-state saving by SavedState.
 */
package com.talreto.light.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talreto.light.R;

public class PasswordEditText extends TextInputEditText
{
	/**
	 * Default icon resources; loadAttributes may replace them from attributes before it turns them
	 * into drawables, so the drawables always come from the final ids.
	 */
	private int showIconRes = R.drawable.ic_visibility_24dp;
	private int hideIconRes = R.drawable.ic_visibility_off_24dp;

	private Drawable showIcon;
	private Drawable hideIcon;
	/**
	 * Read once in loadAttributes; it decides which side the icon is placed on and which side of
	 * the view counts as the touch zone.
	 */
	private boolean rtl;
	private boolean iconShown;
	private boolean passwordVisible;
	private boolean tapToggles;
	/**
	 * Set when a down in the zone has already toggled with tapToggles on, so the matching up
	 * toggles again wherever it lands and then clears the flag.
	 */
	private boolean pressedToggle;
	private boolean useDefaultTypeface;
	private boolean keepIconAlpha;
	/**
	 * Set by both setError overloads and cleared by the text watcher on the next non-empty change,
	 * which then rebuilds the drawables.
	 */
	private boolean errorSet;

	public PasswordEditText(Context context) {
		this(context, null);
	}

	public PasswordEditText(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		loadAttributes(attributeSet, 0);
	}

	public PasswordEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
		loadAttributes(attributeSet, defStyleAttr);
	}

	/**
	 * Swapping the transformation redraws the text, so the selection read beforehand is put back
	 * to keep the caret or highlighted range where the user left it.
	 */
	private void refreshTransformation() {
		final int selStart = getSelectionStart();
		final int selEnd = getSelectionEnd();
		// A null method shows the raw characters; the password transformation shows each character
		// as a mask dot.
		setTransformationMethod(passwordVisible ? null : PasswordTransformationMethod.getInstance());
		setSelection(selStart, selEnd);
	}

	private void setIconVisible(boolean visible) {
		if (visible) {
			// The hide icon is shown while the text is visible and the show icon while it is
			// masked, so the icon always offers the opposite state.
			final Drawable drawable = passwordVisible ? hideIcon : showIcon;
			iconShown = true;
			// Intrinsic bounds give the drawable its natural size, and onTouchEvent later reads
			// that size from showIcon.getBounds().
			setCompoundDrawablesWithIntrinsicBounds(rtl ? drawable : null, null, rtl ? null : drawable, null);
		} else {
			// Removes every compound drawable on all four sides, not only the toggle icon.
			setCompoundDrawables(null, null, null, null);
			iconShown = false;
		}
	}

	private boolean isRtlLayout() {
		// Layout direction only exists from API 17; older devices are treated as left-to-right.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return false;
		}
		final Configuration cfg = getResources().getConfiguration();
		return cfg.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}

	private void togglePasswordVisible() {
		passwordVisible = !passwordVisible;
		refreshTransformation();
		setIconVisible(true);
	}

	/**
	 * The attribute indices 0 to 4 must match the attribute order in R.styleable.PasswordEditText.
	 * Without attributes, the fields keep their defaults.
	 */
	public void loadAttributes(AttributeSet attrs, int defStyleAttr) {
		if (attrs != null) {
			TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PasswordEditText, defStyleAttr, 0);
			try {
				showIconRes = a.getResourceId(3, showIconRes);
				hideIconRes = a.getResourceId(2, hideIconRes);
				tapToggles = a.getBoolean(1, false);
				useDefaultTypeface = a.getBoolean(4, false);
				keepIconAlpha = a.getBoolean(0, false);
			} finally {
				a.recycle();
			}
		}

		// mutate gives these drawables their own state, so the setAlpha calls below do not change
		// other users of the same resource.
		hideIcon = android.support.v4.content.ContextCompat.getDrawable(getContext(), hideIconRes).mutate();
		showIcon = android.support.v4.content.ContextCompat.getDrawable(getContext(), showIconRes).mutate();

		if (!keepIconAlpha) {
			// Alpha runs from 0 to 255, so 137 is about 54 percent opacity and 96 about 38
			// percent.
			hideIcon.setAlpha(137);
			showIcon.setAlpha(96);
		}

		if (useDefaultTypeface) {
			setTypeface(Typeface.DEFAULT);
		}

		rtl = isRtlLayout();
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					if (errorSet) {
						setCompoundDrawables(null, null, null, null);
						errorSet = false;
						// setIconVisible sets iconShown, so the check just below is skipped on
						// this pass.
						setIconVisible(true);
					}
					if (!iconShown) {
						setIconVisible(true);
					}
				} else {
					// Clearing the field always re-masks, so newly typed text starts hidden, and
					// removes the icon until text appears again.
					passwordVisible = false;
					refreshTransformation();
					setIconVisible(false);
				}
			}
		});
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast expects the state produced by onSaveInstanceState here; the superclass gets its
		// own part back first.
		final SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		iconShown = ss.getShown();
		passwordVisible = ss.getPasswordVisible();
		// The transformation is applied before the icon, because setIconVisible picks its drawable
		// from passwordVisible.
		refreshTransformation();
		setIconVisible(iconShown);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		return new SavedState(superState, iconShown, passwordVisible);
	}

	/**
	 * The hit zone is the icon width plus 50 px of slack from the view's edge, in the view's own
	 * coordinates, as event.getX() is. For example, with getWidth() 1000 and a 72 px icon,
	 * lowerBound is 878, so x >= 878 hits in LTR.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Without a visible icon, touches get the normal editing behaviour.
		if (!iconShown) {
			return super.onTouchEvent(event);
		}

		final Rect iconBounds = showIcon.getBounds();
		final int x = (int) event.getX();
		final int lowerBound;

		if (rtl) {
			lowerBound = iconBounds.width() + 50;
		} else {
			int fuzz = 50;
			lowerBound = getWidth() - iconBounds.width() - fuzz;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (tapToggles && (rtl ? x <= lowerBound : x >= lowerBound)) {
				togglePasswordVisible();
				// Turning the event into a cancel before passing it on makes the superclass end
				// the gesture, instead of handling it as a tap at that spot.
				event.setAction(MotionEvent.ACTION_CANCEL);
				pressedToggle = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Without tapToggles, this is the only place a toggle happens: when the finger is
			// lifted inside the zone.
			if (pressedToggle || (rtl ? x <= lowerBound : x >= lowerBound)) {
				togglePasswordVisible();
				event.setAction(MotionEvent.ACTION_CANCEL);
				pressedToggle = false;
			}
			break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setError(CharSequence error) {
		super.setError(error);
		errorSet = true;
	}

	@Override
	public void setError(CharSequence error, Drawable icon) {
		super.setError(error, icon);
		errorSet = true;
	}

	/**
	 * Parcelable state holding iconShown and passwordVisible after the superclass state.
	 */
	protected static class SavedState extends BaseSavedState {

		private final boolean shown;
		private final boolean passwordVisible;

		public boolean getPasswordVisible() {
			return passwordVisible;
		}

		public boolean getShown() {
			return shown;
		}

		/**
		 * Constructor called from {@link PasswordEditText#onSaveInstanceState()}
		 */
		private SavedState(Parcelable superState, boolean shown, boolean passwordVisible) {
			super(superState);
			this.shown = shown;
			this.passwordVisible = passwordVisible;
		}

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in) {
			super(in);
			// Each boolean takes one byte, and any nonzero byte reads as true; the read order must
			// match writeToParcel.
			this.shown = in.readByte() != 0;
			this.passwordVisible = in.readByte() != 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeByte((byte) (shown ? 1 : 0));
			dest.writeByte((byte) (passwordVisible ? 1 : 0));
		}

		/**
		 * Parcelable needs this creator to rebuild SavedState instances when state is restored.
		 */
		public static final Creator<PasswordEditText.SavedState> CREATOR = new Creator<PasswordEditText.SavedState>() {
			@Override
			public PasswordEditText.SavedState createFromParcel(Parcel in) {
				return new PasswordEditText.SavedState(in);
			}

			@Override
			public PasswordEditText.SavedState[] newArray(int size) {
				return new PasswordEditText.SavedState[size];
			}
		};
	}
}
