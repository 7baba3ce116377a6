/*
 * Summary row made of a label, a count and a bar whose width is proportional to count over total.
 * onFinishInflate finds the child views, and init sets the texts, the width fraction and the bar
 * colour. onLayout then gives the label half the row width and sizes the bar frame to match the
 * label's height.
 */
package com.lorvotro.theo2.presentation.learning.coach;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotro.theo2.R;

public class CTRL_SummaryProgressView extends LinearLayout {

	private TextView label;
	private TextView count;
	private View bar;
	private View barframe;

	public CTRL_SummaryProgressView(Context context, String label, String count) {
		super(context);
	}

	public CTRL_SummaryProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		label = (TextView) findViewById(R.id.summary_progress_label);
		count = (TextView) findViewById(R.id.summary_progress_cnt);
		bar = findViewById(R.id.summary_progress_bar);
		barframe = findViewById(R.id.summary_progress_barframe);

	}

	float barlength;

	LinearLayout.LayoutParams llp;
	LinearLayout.LayoutParams blp;
	LinearLayout.LayoutParams clp;

	public void init(float count, float total, int color, String label) {
		this.label.setText(label);
		this.count.setText("" + (int) count);
		// The fraction is scaled by 0.75: count 3 of 12 gives 0.1875, which on an 800-pixel row is
		// 0.1875 × 400 = 75 pixels.
		barlength = (count / total) * 0.75f;
		llp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		blp = new LinearLayout.LayoutParams(0, 0);
		bar.setBackgroundColor(getResources().getColor(color));
	}


	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// llp and blp are created in init, so init must run before the first layout pass.
		llp.width = getWidth()/2;
		label.setLayoutParams(llp);

		float length = barlength * (getWidth() / 2);
		// A bar shorter than 10 pixels, such as for a count of zero, is widened to 10 so it stays
		// visible.
		if (length < 10.0f) {
			length = 10.0f;
		}
		blp.width = (int) (length);
		blp.height = label.getHeight();
		barframe.setLayoutParams(blp);

	}
}
