/*
 * A ViewPager that shows one coach question page per entry of a QuestionSet, getting each page
 * view from CoachActivity and optionally blocking swipes. init or refresh must supply a non-null
 * set; both install a fresh Adapter that reads the shared questionSet field, then jump to the
 * set's stored position. A null set is logged and the activity is finished.
 * currentQuestionFragment finds the visible page by the tag questionSet.Current().
 */
package com.lorvotro.theo2.presentation.learning.coach;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorvotro.theo2.Core.QuestionSet;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

public class QuestionPager extends ViewPager {

	private CoachActivity coachActivity;
	private QuestionSet questionSet;
	/**
	 * When false, onTouchEvent drops ACTION_MOVE events, so dragging cannot change pages while
	 * other touch actions still reach ViewPager.
	 */
	private boolean canSwipe = true;
	

	public QuestionPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuestionPager(Context context) {
		super(context);
	}


	public void init(CoachActivity parent, QuestionSet qs) {
		TheoLog.debug(Log_Channel.CONTROL_PAGER,"");
		coachActivity = parent;
		// coachActivity is assigned before this check so that finish can be called; a null set
		// returns before any adapter is installed.
		if(qs == null) {
			TheoLog.error("no question set for " + Theo.getinfo());
			coachActivity.finish();
			return;
		}
		questionSet = qs;
		setAdapter(new Adapter());
		// The activity itself receives page-change callbacks.
		addOnPageChangeListener(parent);
		setCurrentItem(qs.getPosition());
	}


	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if ( !canSwipe && ev.getAction() == MotionEvent.ACTION_MOVE) {
	        return false;
	    } else {
	        return super.onTouchEvent(ev);
	    }
	}

	public void allowSwipe(boolean b) {
        canSwipe = b;
    }

    public CoachContentFragment currentQuestionFragment() {
		if(questionSet == null) {
			TheoLog.error("no question set for " + Theo.getinfo());
			coachActivity.finish();
			return null;
		}
		TheoLog.debug(Log_Channel.CONTROL_PAGER,"questionSet = " + questionSet);

		// Returns null when no view carries the current question's tag or when the tagged view is
		// not a CoachContentFragment.
		View v = findViewWithTag(questionSet.Current());
		if(v != null && v instanceof CoachContentFragment) {
			return (CoachContentFragment)v;
		}
		return null;
	}


    
    private class Adapter extends PagerAdapter {

		public Adapter() {
		}
		/**
		 * Page keys are the page views themselves, as returned by instantiateItem.
		 */
		@Override public boolean isViewFromObject(View view, Object object) { return view == object; }
		@Override public int getCount() { 
			if(questionSet == null) {
				TheoLog.error("no question set for " + Theo.getinfo());
				coachActivity.finish();
			}
			return questionSet.size(); 
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)  {
			TheoLog.debug(Log_Channel.CONTROL_PAGER,"position =" + position);
			if(questionSet == null) {
				TheoLog.error("no question set for " + Theo.getinfo());
				coachActivity.finish();
			}
			// getQuestionIndex maps positions one to one, so page n shows questionSet.get(n).
			ViewGroup itemview = coachActivity.getQuestionFragment(questionSet.get(getQuestionIndex(position)));
			container.addView(itemview);
			return itemview;
		}
                      
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		
		private int getQuestionIndex(int position){
			return position;
		}

		
	}

    public void refresh(QuestionSet qs) {
		if(qs == null) {
			TheoLog.error("no question set for " + Theo.getinfo());
			coachActivity.finish();
			return;
		}
        TheoLog.debug(Log_Channel.CONTROL_PAGER,"in");
        // Clearing the adapter first makes ViewPager drop its existing pages before the new
        // adapter builds pages for the new set.
        setAdapter(null);
        questionSet = qs;
        setAdapter(new Adapter());
		TheoLog.debug(Log_Channel.CONTROL_PAGER,"questionSet = " + questionSet);
		setCurrentItem(qs.getPosition());
		TheoLog.debug(Log_Channel.CONTROL_PAGER,"out");
	}

	public boolean onLastPage() {
		// With 5 questions, item 4 gives 4+1 >= 5, so it counts as the last page.
		return getCurrentItem()+1 >= getAdapter().getCount();
	}
}
