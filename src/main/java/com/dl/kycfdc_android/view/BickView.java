/*
 * Collects a fixed number of digits into text and draws them as boxes. Digits from hardware keys
 * (onKeyDown) and from the soft keyboard (commitText) both go through addDigit, which caps the
 * count and calls the listener when the last box fills. Soft-keyboard deletes are turned into DEL
 * key events, so every delete passes through onKeyDown. onMeasure makes the view one box high, and
 * onDraw paints the boxes with either a digit or a dot in each.
 */
package com.dl.kycfdc_android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Bike-number entry: one box per digit, filled from the soft keyboard or key events. Once all
 * boxes hold a digit the listener gets the number. A delete removes the last digit and is not
 * consumed, so the activity sees it as well.
 */
public class BickView extends View {

	public interface OnTextFinishListener {
		void onFinish(String str);
	}

	private final StringBuilder text = new StringBuilder();
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Six boxes until initStyle changes the count. It divides the width in onMeasure and onDraw,
	 * so it must stay above zero.
	 */
	private int length = 6;
	private boolean showPwd;
	private OnTextFinishListener listener;

	public BickView(Context context) {
		this(context, null);
	}

	public BickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * strokeWidth is in dp and textSizeSp in sp; both are converted to pixels here. The two color
	 * arguments are resource ids. requestLayout is needed because a new length changes the
	 * measured height.
	 */
	public void initStyle(int bgDrawable, int length, float strokeWidth, int strokeColorRes, int textColorRes, int textSizeSp) {
		setBackgroundResource(bgDrawable);
		this.length = length;
		strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, getResources().getDisplayMetrics()));
		strokePaint.setColor(ContextCompat.getColor(getContext(), strokeColorRes));
		textPaint.setColor(ContextCompat.getColor(getContext(), textColorRes));
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics()));
		requestLayout();
		invalidate();
	}

	public void setShowPwd(boolean showPwd) {
		this.showPwd = showPwd;
		invalidate();
	}

	public void setOnTextFinishListener(OnTextFinishListener listener) {
		this.listener = listener;
	}

	private void addDigit(char c) {
		// Once all boxes are full, further digits are dropped, so the listener fires again only
		// after a delete.
		if (text.length() >= length) {
			return;
		}
		text.append(c);
		invalidate();
		// Fires at the moment the count reaches length, for example on the sixth digit when length
		// is 6.
		if (text.length() == length && listener != null) {
			listener.onFinish(text.toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// Key codes 0 to 9 are consecutive. Example: KEYCODE_7 minus KEYCODE_0 is 7, which
			// gives '7'.
			addDigit((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
			return true;
		}
		// A delete on empty text changes nothing.
		if (keyCode == KeyEvent.KEYCODE_DEL && text.length() > 0) {
			text.deleteCharAt(text.length() - 1);
			invalidate();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
		}
		// Returning true keeps the whole gesture here, so ACTION_UP arrives to request focus and
		// open the keyboard.
		return true;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// Tells the input method that this view accepts text, so showSoftInput can attach a
		// keyboard to it.
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
		// fullEditor false means there is no editable buffer, so input arrives only through
		// commitText and the key events.
		return new BaseInputConnection(this, false) {
			@Override
			public boolean commitText(CharSequence str, int newCursorPosition) {
				for (int i = 0; i < str.length(); i++) {
					// Non-digits are skipped, so a commit of "12a3" adds 1, 2 and 3.
					if (Character.isDigit(str.charAt(i))) {
						addDigit(str.charAt(i));
					}
				}
				return true;
			}

			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				// Sent as a key so that it reaches the activity like a hardware delete.
				sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
				return true;
			}
		};
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height asks for one box width, which makes square boxes. Example: width 600 with
		// length 6 asks for 100, within the parent's limits.
		setMeasuredDimension(width, resolveSize(width / length, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float box = getWidth() / (float) length;
		float half = strokePaint.getStrokeWidth() / 2;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// The ascent is negative, so subtracting the average of ascent and descent centres the
		// glyphs vertically.
		float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2;
		for (int i = 0; i < length; i++) {
			// Each box is inset by half the stroke width, so the stroke stays inside its box and
			// inside the view.
			canvas.drawRect(i * box + half, half, (i + 1) * box - half, getHeight() - half, strokePaint);
			if (i < text.length()) {
				float cx = i * box + box / 2;
				if (showPwd) {
					// showPwd hides the digits behind a dot with a radius of a sixth of the box
					// width.
					canvas.drawCircle(cx, getHeight() / 2f, box / 6, textPaint);
				} else {
					canvas.drawText(String.valueOf(text.charAt(i)), cx, baseline, textPaint);
				}
			}
		}
	}
}
