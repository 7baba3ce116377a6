/*
 * Builds a row-shaped button in code: a narrow colored strip, an icon frame holding either an
 * image or a glyph, a label, and an optional info glyph. onCreate creates and adds the children.
 * The attribute constructor then styles them from the MainFragment_IconButton styleable. The info
 * glyph is shown only when ib_tutorial is set. After setInfoListener, tapping it hands that text
 * to the parent MainFragment and shows the tutorial.
 */
package com.lorvotro.theo2.presentation.main;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.CustomView.IconTextView;

public class MainFragment_IconButton extends LinearLayout  implements View.OnClickListener{

    /**
     * Creates the children but reads no attributes, so infoText stays null and info clicks do
     * nothing.
     */
    public MainFragment_IconButton(Context context) {
        super(context);
        onCreate();
    }

    private View view;

    private String infoText;
    private ImageView iconimage;
    private IconTextView iconTextView;
    private IconTextView infoTextView;
    private TextView textView;
    public MainFragment_IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        onCreate();

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MainFragment_IconButton);

        // attribute indices within R.styleable.MainFragment_IconButton
        Float tsize =(float) a.getDimensionPixelSize(R.styleable.MainFragment_IconButton_ib_textSize, 20);
        // tsize defaults to 20 px when ib_textSize is absent and sets both the label and glyph
        // size in pixels.
        textView.setTextColor(a.getColor(R.styleable.MainFragment_IconButton_ib_textColor, 0));
        textView.setText(a.getString(R.styleable.MainFragment_IconButton_ib_text));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,tsize);
        TheoLog.debug(Log_Channel.INIT,"Textstyle="+a.getString(R.styleable.MainFragment_IconButton_ib_textStyle));
        // Only the value "bold", in any letter case, changes the typeface; other values keep the
        // default.
        if( "bold".equalsIgnoreCase(a.getString(R.styleable.MainFragment_IconButton_ib_textStyle)))
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));



        iconTextView.setText(a.getString(R.styleable.MainFragment_IconButton_ib_iconGlyph));
        iconTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,tsize);
        iconTextView.setTextColor(a.getColor(R.styleable.MainFragment_IconButton_ib_iconColor, 0));

        Drawable tdraw =  a.getDrawable(R.styleable.MainFragment_IconButton_ib_iconImage);
        String infotext = a.getString(R.styleable.MainFragment_IconButton_ib_tutorial);
        // Without a tutorial the info glyph is removed and 10dp of right padding replaces it, for
        // example 20 px at density 2.
        if(infotext!=null) {
            infoTextView.setVisibility(VISIBLE);
            setPadding(0,0,0,0);
            infoText = infotext;
        }else{
            infoTextView.setVisibility(GONE);
            setPadding(0,0,dp(10),0);
            infoText=null;
        }
        // An image drawable takes priority, so only one of the two icon children stays visible.
        if(tdraw!=null){
            iconimage.setImageDrawable(tdraw);
            iconTextView.setVisibility(GONE);
        }else
            iconimage.setVisibility(GONE);
        // The strip takes the icon color. The TypedArray must be recycled once all reads are done.
        view.setBackgroundColor(a.getColor(R.styleable.MainFragment_IconButton_ib_iconColor, 0));
        a.recycle();
    }

    /**
     * Converts dp to pixels with the system density and truncates, so 10dp at density 2.625 gives
     * 26 px.
     */
    private int dp(float d) {
        return (int) (d * Resources.getSystem().getDisplayMetrics().density);
    }

    protected void onCreate(){
        view = new View(getContext());
        FrameLayout iconframe = new FrameLayout(getContext());
        iconimage = new ImageView(getContext());
        iconTextView =  new IconTextView(getContext());
        infoTextView = new IconTextView(getContext());

        textView = new TextView(getContext());


        view.setLayoutParams(new LayoutParams( dp(10) , LayoutParams.MATCH_PARENT));


        LayoutParams iconFrame_layout = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        iconframe.setLayoutParams(iconFrame_layout);
        iconframe.setForegroundGravity(Gravity.CENTER);
        // iconFrame_layout is the object already set on the frame, so the 20dp left margin still
        // applies.
        iconFrame_layout.setMargins(dp(20),0,0,0);



        // getDimension already returns pixels: a 40dp dimension at density 2 gives 80 px.
        int iconsize = (int) getResources().getDimension(R.dimen.start_main_icon);
        LayoutParams iconLayout = new LayoutParams(iconsize,iconsize);
        iconimage.setLayoutParams(iconLayout);
        iconimage.setScaleType(ImageView.ScaleType.FIT_XY);


        LayoutParams iconTvLayout = new LayoutParams(iconsize,iconsize);
        iconTextView.setLayoutParams(iconTvLayout);
        iconTextView.setGravity(Gravity.CENTER);


        // Zero width with weights: the label and info glyph share the width left after the strip
        // and icon frame in an 85:15 ratio.
        LayoutParams infoTvLayout = new LayoutParams(0,LayoutParams.MATCH_PARENT);
        infoTvLayout.weight = 1.5F;

        infoTextView.setLayoutParams(infoTvLayout);
        infoTextView.setGravity(Gravity.CENTER);
        infoTextView.setText(R.string.icon_info);
        infoTextView.setPadding(dp(5),0,dp(5),0);
        infoTextView.setClickable(true);
        infoTextView.setBackground(getResources().getDrawable(R.drawable.highlight_tranparent_button));


        LayoutParams textLayout = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
        textLayout.setMargins(dp(20), 0,0,0);
        textLayout.weight = 8.5f;
        textView.setLayoutParams(textLayout);
        // The order of addView calls sets the left-to-right order. In the frame the image is drawn
        // above the glyph, but the constructor hides one of them.
        addView(view);
        iconframe.addView(iconTextView);
        iconframe.addView(iconimage);
        addView(iconframe);
        addView(textView);

        addView(infoTextView);

        parent=null;

    }


    private MainFragment parent;
    /**
     * The info glyph only gets a click listener here, so it stays inert until this is called.
     */
    public void setInfoListener(MainFragment parent){
        infoTextView.setOnClickListener(this);
        this.parent = parent;
    }
    public void setText(String text){
        textView.setText(text);
    }

    @Override
    public void onClick(View v) {
        // Both the tutorial text and a parent are needed before the overlay is shown.
        if(infoText != null&& parent != null){

            parent.setOverlaytext(infoText);
            parent.showTutorial();
        }

    }
}
