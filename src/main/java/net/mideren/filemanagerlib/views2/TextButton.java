/*
 * Shows a single text label in a ViewGroup whose child text view is inflated from a layout when
 * the view is attached. The constructor and setters only store the text, tag, color, click
 * listener and clickable flag. They are copied onto the text view in onAttachedToWindow, so a
 * change made while attached appears only after the next attach. Measuring and layout size the
 * group to the text view.
 */
package net.mideren.filemanagerlib.views2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.mideren.filemanagerlib.R;

public class TextButton extends ViewGroup {
	
	private String text;
	private int textColor;
	private View.OnClickListener clickListener;
	private Object tag;
	/**
	 * True by default; when false, the text view's background is cleared on attach.
	 */
	private boolean clickable = true;
	
	public TextButton (Context context, String text, Object tag) {
		super(context);
		
		this.text = text;
		this.tag = tag;
	}
	
	public String getText() {
		return text;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// The text view is inflated on the first attach only; a later attach reuses it.
		LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (getChildCount() == 0)
			layoutInflater.inflate(R.layout.textbutton, this, true);
		
		TextView buttonText = (TextView) findViewById(R.id.ButtonText);
				
		buttonText.setText(text);
		// The tag is set on the inner text view, which is also the view the click listener
		// receives, so the listener can read the tag from its argument.
		buttonText.setTag(tag);
		
		// textColor stays 0, which is fully transparent, unless setTextColor ran before the
		// attach.
		buttonText.setTextColor(textColor);
		buttonText.setEllipsize(TextUtils.TruncateAt.END);
		buttonText.setSingleLine();

		if (!clickable)
			buttonText.setBackgroundColor(0x00000000);
		
		if (clickListener != null)
			buttonText.setOnClickListener(clickListener);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		TextView buttonText = (TextView) findViewById(R.id.ButtonText);
		
		buttonText.measure(
				MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

		// Centres the text view vertically in the group's height.
		int top = (getHeight() - buttonText.getMeasuredHeight()) / 2;

		buttonText.layout(0, top, 0 + buttonText.getMeasuredWidth(), top + buttonText.getMeasuredHeight());
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Needs the child inflated in onAttachedToWindow. The group then takes the text view's
		// measured size as its own.
		TextView buttonText = (TextView) findViewById(R.id.ButtonText);
		buttonText.measure(widthMeasureSpec, heightMeasureSpec);

		int width = buttonText.getMeasuredWidth();
		int height = buttonText.getMeasuredHeight();
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	public void setClickable(boolean value){
		super.setClickable(value);
		this.clickable = value;
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener){
		// Registers the listener on this group and keeps it, so the next attach can put it on the
		// text view too.
		super.setOnClickListener(listener);
		this.clickListener = listener;
	}

	public void setTextColor(int color){
		this.textColor = color;
	}

}
