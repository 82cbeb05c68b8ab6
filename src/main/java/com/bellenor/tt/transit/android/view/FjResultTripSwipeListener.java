/*
 * Lets the user drag a trip row sideways to switch to the previous or next section of the same
 * trip. The listener sits on the journey view as its touch listener. ACTION_DOWN hit-tests a child
 * tagged with a ViewHolderTrip. ACTION_MOVE starts a swipe once the drag is clearly horizontal,
 * then scrolls a shared horizontal container that holds the current and sibling views. ACTION_UP
 * or ACTION_CANCEL settles the swipe with an animation. On finish, endSwipe puts the kept view
 * back where the container sat, returns the other holder to the view cache and reports through
 * TripSwipeCallbacks; resetSwipe then clears the per-gesture state.
 */
package com.bellenor.tt.transit.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.transit.android.common.FjClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;

public class FjResultTripSwipeListener implements View.OnTouchListener {
	private static final String TAG = "FjResultTripSwipeListener";
	
	/**
	 * Notifications to the owner: onSwipeStart gets the sibling section before its view is loaded,
	 * and onSwipeCanceled or onSwipeConfirmed follows when a started swipe ends.
	 */
	public interface TripSwipeCallbacks {
		public void onSwipeStart(FjClasses.FjTripSectionWtState tripSiblingToShow);
		
		public void onSwipeCanceled(FjClasses.FjJourneySectionTripWrp tripWrp);
		public void onSwipeConfirmed(FjClasses.FjJourneySectionTripWrp tripWrp);	
	}
	
	/**
	 * Gets a synthetic cancel when a swipe starts, so its own gesture handling stops.
	 */
	private SwipeRefreshLayout swipeRefreshLayout;
	
	/**
	 * Horizontal container reused by every swipe; while swiping it takes the trip view's place in
	 * the parent, holds the current and sibling views side by side, and its scrollX picks which
	 * one is visible.
	 */
	private LinearLayout mScrollCont;
	/**
	 * The running settle animation, or null; while it is set ACTION_MOVE is ignored, and an
	 * ACTION_DOWN on the container ends it at once.
	 */
	private Animator currAnim;
	private FjResultJourney.FjResultJourneyViewCache cache;
	private FjClasses.FjTripSectionDrawDataCache tripSectionDrawDataCache;	
	
	private long mAnimationTime;
	private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    /**
     * Touch slop with the sign of the initial drag; it is subtracted from deltaX so the content
     * starts moving from zero instead of jumping by the slop.
     */
    private int mSwipingSlop;
    /**
     * scrollX values that show the current view (start) and the sibling (end); each is 0 or the
     * trip view width, depending on which side the sibling sits.
     */
    private int mScrollOffsetStart;
    private int mScrollOffsetEnd;
    private float mDownX;
    private float mDownY;
    private View mDownView;
    private boolean mPaused;
    private boolean mSwiping;
    /**
     * True when dragging left, which reveals the next section; false for dragging right and the
     * previous section.
     */
    private boolean mSwipeNext;
    private GlobalContext gct = GlobalContext.get();
    private final Rect tmpRect = new Rect();
    
    /**
     * Holders for the swiped view and its loaded sibling; a non-null mTripSibling marks a swipe in
     * progress until endSwipe.
     */
    private FjResultJourney.ViewHolderTrip mTripCurr;
    private FjResultJourney.ViewHolderTrip mTripSibling;
    
    private VelocityTracker mVelocityTracker;	
    private TripSwipeCallbacks mCallbacks;
    
    
    public FjResultTripSwipeListener(Context context, SwipeRefreshLayout swipeRefreshLayout, FjResultJourney.FjResultJourneyViewCache cache, TripSwipeCallbacks callbacks) {
    	this.swipeRefreshLayout = swipeRefreshLayout;
    	this.cache = cache;	
    	
    	ViewConfiguration vc = ViewConfiguration.get(context);
    	mSlop = vc.getScaledTouchSlop();
    	// The fling threshold is 16 times the platform minimum, so only fast flings confirm;
    	// slower releases depend on the half-width distance rule.
    	mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
    	mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    	// Duration of both settle animations.
    	mAnimationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    	
    	mCallbacks = callbacks;    	
    	
    	// Created once; LinearLayout's default horizontal orientation is what puts the two trip
    	// views side by side.
    	mScrollCont = new LinearLayout(context);
    	mScrollCont.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));    	
    }

	public void setEnabled(boolean enabled) {
		// Pausing blocks only new ACTION_DOWN and ACTION_MOVE handling; an ACTION_UP of a gesture
		// already tracked is still settled.
		mPaused = !enabled;
	}		
	
	public void setTripSectionDrawDataCache(FjClasses.FjTripSectionDrawDataCache val) {
		tripSectionDrawDataCache = val;
	}
	
	
	public RecyclerView.OnScrollListener makeScrollListener() {
		return new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
				super.onScrollStateChanged(recyclerView, scrollState);
				// Swiping is off while the list is being dragged and comes back on idle or
				// settling, so a vertical list drag does not start a swipe.
				setEnabled(scrollState != RecyclerView.SCROLL_STATE_DRAGGING);
			}
		};
	}
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {  	
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            if (mPaused) {
                return false;
            }
            
            // Find the child view that was touched (perform a hit test)
            Rect rect = tmpRect;        	
            ViewGroup parentView = (ViewGroup)view;
            int downX = (int)event.getX();
            int downY = (int)event.getY();
            int childCount = parentView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parentView.getChildAt(i);
                child.getHitRect(rect);
                
                // Only the first child containing the touch point is considered, because the loop
                // breaks after it.
                if (rect.contains(downX, downY)) {
                	if (child == mScrollCont) {                        
                        // The touch landed on the container during a settle animation. end() runs
                        // the end listener synchronously, which calls endSwipe and puts the kept
                        // trip view back at the same index, so the child is fetched again.
                        if (currAnim != null) {
                        	currAnim.end();
                        	currAnim = null;
                        	child = parentView.getChildAt(i);
                	    }                        
                	}

                    // Only a child tagged with a ViewHolderTrip becomes the swipe candidate.
                    if (child.getTag() instanceof FjResultJourney.ViewHolderTrip)
                    	mDownView = child;              
                    break;
                }
            }

            // Raw screen coordinates are stored so the deltas stay correct while the touched view
            // moves; a fresh tracker replaces any left from an earlier gesture.
            if (mDownView != null) {
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                if (mVelocityTracker != null)
                    mVelocityTracker.recycle();
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
            }
            // Returning false lets the view handle the down normally, so taps and links still work
            // until a swipe starts.
            return false;
        } 

        case MotionEvent.ACTION_UP: {
            // No tracker means no trip was touched or the gesture was already reset, so there is
            // nothing to settle.
            if (mVelocityTracker == null) {
                break;
            }

            float deltaX = event.getRawX() - mDownX;              
            mVelocityTracker.addMovement(event);
            // Velocity in pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocityX = mVelocityTracker.getXVelocity();
            float absVelocityX = Math.abs(velocityX);
            float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());                

            // Both confirm branches also require mSwiping; any other release goes to cancelSwipe.
            boolean dismiss = false;
            // A drag beyond half the view width confirms regardless of speed; for a 1080 px wide
            // view that means more than 540 px.
            if (Math.abs(deltaX) > view.getWidth() / 2 && mSwiping) {
                dismiss = true;
            } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                    && absVelocityY < absVelocityX && mSwiping) {
                // dismiss only if flinging in the same direction as dragging
                dismiss = (velocityX < 0) == (deltaX < 0);
            }

            // cancelSwipe also covers a plain tap: with no sibling loaded it only resets tracking
            // state.
            if (dismiss) {
                confirmSwipe();
            } else {
                cancelSwipe();
            }
            break;
        }

        case MotionEvent.ACTION_MOVE: {
        	// Moves are ignored without a tracked down, while paused, or while a settle animation
        	// runs.
        	if (mVelocityTracker == null || mPaused || currAnim != null)
                break;

            mVelocityTracker.addMovement(event);
            float deltaX = event.getRawX() - mDownX;
            float deltaY = event.getRawY() - mDownY;

            // Starts only once the horizontal drag exceeds the slop and the vertical drift is
            // under half of it; with dx = 20 px, dy = 9 passes and dy = 10 does not. This is
            // checked only until a swipe starts or the gesture is reset.
            if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {                	
            	FjResultJourney.ViewHolderTrip swipedTrip = (FjResultJourney.ViewHolderTrip)mDownView.getTag();
            	FjClasses.FjTripSectionWtState swipedTripSectionWt = swipedTrip.getTrip();
            	FjClasses.FjJourneySectionTripWrp swipedTripWrp = swipedTripSectionWt.getTripWrp();
            	
            	mSwipeNext = deltaX < 0;
            	
            	// Zruš ťuknutí (aby nebol kliknutý link (hlavne pri preĺnkaní))
        		MotionEvent obtain = MotionEvent.obtain(event);
        		// The cancel keeps the pointer index bits of the current event; the same copy goes
        		// to the view and the refresh layout, and is then recycled.
        		obtain.setAction(MotionEvent.ACTION_CANCEL | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        		view.onTouchEvent(obtain);
        		swipeRefreshLayout.onTouchEvent(obtain);
        		obtain.recycle();                    	
            	
            	// A sibling must exist in the drag direction and draw data must be available; for
            	// example, with 3 sections, index 0 can go next (1 < 3) but not previous, and
            	// index 2 can only go previous.
            	if (((mSwipeNext && swipedTripSectionWt.getIndInTripWrp() + 1 < swipedTripWrp.getTripSections().size()) || (!mSwipeNext && swipedTripSectionWt.getIndInTripWrp() - 1 >= 0)) && tripSectionDrawDataCache != null) {
            		// Začni preĺnač
            		mTripCurr = swipedTrip;            		
	                mSwiping = true;
	                mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);

	                // Disallow scroll of list
	                view.getParent().requestDisallowInterceptTouchEvent(true);

	                // Create the sibling trip view and put both into the scroll container
	                View tripCurrView = mTripCurr.getView();
	                // Next starts at 0 showing the current view and ends at its width showing the
	                // sibling on the right; previous is the reverse, because the sibling is placed
	                // on the left.
	                mScrollOffsetStart = mSwipeNext ? 0 : tripCurrView.getWidth();
	                mScrollOffsetEnd = mSwipeNext ? tripCurrView.getWidth() : 0;
	                
	                mTripSibling = initSwipe(gct, mTripCurr, mSwipeNext, mScrollCont, mCallbacks, cache, tripSectionDrawDataCache);
	                
	            } else {
	            	// No sibling in that direction or no draw cache: tracking is dropped, so the
	            	// rest of the gesture is ignored, including ACTION_UP.
	            	resetSwipe();	            	
	            }
            }

            if (mSwiping) {
                // scrollX = start - (deltaX - signed slop). For next with slop 8, deltaX -58 gives
                // 0 - (-58 + 8) = 50, bringing the sibling in from the right; for previous with
                // width 1080, deltaX 58 gives 1080 - 50 = 1030.
                mScrollCont.scrollTo(-1 * ((int)(deltaX - mSwipingSlop)) + mScrollOffsetStart, 0);
                // Consuming the move keeps the view from treating it as a scroll or tap.
                return true;
            }
            break;
        }   
        
        case MotionEvent.ACTION_CANCEL: {
        	// A cancelled gesture animates back to the current section.
        	cancelSwipe();
        	break;
        }
    }
    
    return false;
	}
	
	public boolean isSwipeInProgress() {
		// True from initSwipe until endSwipe, including during the settle animation.
		return mTripSibling != null ? true : false;
	}
	
	public void cancelSwipeNowIfAny() {
		// Restores the current view immediately, without animation; with no swipe in progress it
		// only clears tracking state.
		endSwipe(true);		
	}
	
	public FjResultJourney.ViewHolderTrip getCurrTripSiblingIfAny() {
		return mTripSibling;
	}    
	
	/**
	 * Preconditions: the holder's view is attached to a ViewGroup, the sibling index in the
	 * swipeNext direction is valid, and scrollCont has layout params. The current view is detached
	 * and re-added to scrollCont together with the sibling, scrollCont takes the view's old index
	 * in the parent, and the sibling holder is returned.
	 */
	public static FjResultJourney.ViewHolderTrip initSwipe(GlobalContext gct, FjResultJourney.ViewHolderTrip viewHolderTrip, boolean swipeNext, LinearLayout scrollCont, TripSwipeCallbacks callbacks, FjResultJourney.FjResultJourneyViewCache cache, FjClasses.FjTripSectionDrawDataCache drawDataCache) {
		LogUtils.d(TAG, "initSwipe");
		
		View tripCurrView = viewHolderTrip.getView();
        int tripCurrViewWidth = tripCurrView.getWidth();
        int tripCurrViewHeight = tripCurrView.getHeight();
        
        FjClasses.FjTripSectionWtState swipedTripSectionWt = viewHolderTrip.getTrip();
    	FjClasses.FjJourneySectionTripWrp swipedTripWrp = swipedTripSectionWt.getTripWrp();
    	
        // The container takes the current view's height, so the row keeps its size when swapped
        // in.
        scrollCont.getLayoutParams().height = tripCurrViewHeight;
        scrollCont.removeAllViews();

        ViewGroup tripCurrViewParent = (ViewGroup)tripCurrView.getParent();
        int tripCurrViewInd = tripCurrViewParent.indexOfChild(tripCurrView);
        tripCurrViewParent.removeView(tripCurrView);	                
        // Pinned to its measured pixel width so both children keep the full row width side by
        // side; endSwipe sets MATCH_PARENT back.
        tripCurrView.getLayoutParams().width = tripCurrViewWidth;
        
        // Index of the neighbouring section; for example, index 1 gives 2 for next and 0 for
        // previous.
        int tripSiblingInd = swipedTripSectionWt.getIndInTripWrp() + (swipeNext ? 1 : -1);
        FjClasses.FjTripSectionWtState tripSiblingSectionWt = swipedTripWrp.getTripSections().get(tripSiblingInd);
        // Cached draw data is attached to the sibling, and the owner is told before the sibling's
        // view is loaded.
        tripSiblingSectionWt.setOptDrawData(drawDataCache.get(tripSiblingSectionWt.getTrip()));
        callbacks.onSwipeStart(tripSiblingSectionWt);     	                
        
        FjResultJourney.ViewHolderTrip tripSibling = cache.loadTrip(scrollCont, tripSiblingSectionWt, viewHolderTrip.getJourneyView());  	                
        tripSibling.getView().getLayoutParams().width = tripCurrViewWidth;
        
        // Pridaj view-y do kontajnera na scroll
        if (swipeNext) {
	        // Child order matches the scroll offsets: current on the left for next, sibling on the
	        // left for previous.
	        scrollCont.addView(tripCurrView);	        
	        scrollCont.addView(tripSibling.getView());
        } else {
        	scrollCont.addView(tripSibling.getView());
	        scrollCont.addView(tripCurrView);
        }
	                
        // Pridaj kontajner na miesto pôvodného view-u
        LogUtils.d(TAG, "mScrollCont added to parent");
        // The container takes the detached view's index, so the order of the list is unchanged.
        tripCurrViewParent.addView(scrollCont, tripCurrViewInd);
        return tripSibling;
	}
	
	/**
	 * Animates scrollX back to the start offset, then endSwipe(true) restores the current view;
	 * without a sibling it only resets tracking.
	 */
	private void cancelSwipe() {
		LogUtils.d(TAG, "cancelSwipe: mTripSibling " + ((mTripSibling != null) ? "!=" : "==") + " null");
		
		// Animuj mScrollCont, a potom ho odstráň pôvodný trip späť na svoje miesto
		if (mTripSibling != null) {
			ObjectAnimator animator = ObjectAnimator.ofInt(mScrollCont, "scrollX", mScrollCont.getScrollX(), mScrollOffsetStart).setDuration(mAnimationTime);
			animator.addListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationCancel(Animator animation) {
	            	// Cancel is treated like end, so the view is restored either way.
	            	onAnimationEnd(animation);
	            }
	
	            @Override
	            public void onAnimationEnd(Animator animation) {
	            	super.onAnimationEnd(animation);
	            	
	                // Vráť všetko do pôvodného stavu
	                currAnim = null;	                
	        		endSwipe(true);	                
	            }
	        });
	
			animator.start();
			// Stored after start so moves are ignored and a new down on the container can end the
			// animation.
			currAnim = animator;
		} else
			resetSwipe();
	}
	
	/**
	 * Slides to the sibling first; if the row heights differ, it then animates the container's
	 * height to the sibling's. endSwipe(false) then keeps the sibling.
	 */
	private void confirmSwipe() {
		LogUtils.d(TAG, "confirmSwipe: mTripSibling " + ((mTripSibling != null) ? "!=" : "==") + " null");
		
		// Animuj mScrollCont, a potom ho odstráň nový trip späť na svoje miesto
		if (mTripSibling != null) {			
			AnimatorSet animatorSet = new AnimatorSet();
			
			ObjectAnimator xAnimation = ObjectAnimator.ofInt(mScrollCont, "scrollX", mScrollCont.getScrollX(), mScrollOffsetEnd).setDuration(mAnimationTime);
			if (mTripCurr.getView().getHeight() != mTripSibling.getView().getHeight()) {
				// Runs after the slide, so the row resizes only once the sibling is fully shown.
				ValueAnimator heightAnimation = ValueAnimator.ofInt(mTripCurr.getView().getHeight(), mTripSibling.getView().getHeight());
				heightAnimation.setDuration(mAnimationTime);
				heightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						Integer value = (Integer) animator.getAnimatedValue();
						// Layout params are changed in place, and requestLayout applies them on
						// each frame.
						mScrollCont.getLayoutParams().height = value;            	
						mScrollCont.requestLayout();
					}
				});
				animatorSet.playSequentially(xAnimation, heightAnimation);
			} else
				animatorSet.play(xAnimation);

			animatorSet.addListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationCancel(Animator animation) {
	            	onAnimationEnd(animation);
	            }
	
	            @Override
	            public void onAnimationEnd(Animator animation) {
	            	super.onAnimationEnd(animation);
	            	
					currAnim = null;
					endSwipe(false);
	            }
	        });
			
			animatorSet.start();
			currAnim = animatorSet;
		} else {
			resetSwipe();
		}
	}
	
	/**
	 * On cancel the current view, otherwise the sibling, goes back into the container's place in
	 * its parent, which must be an FjResultJourney; the other holder is saved to the view cache.
	 * Callbacks fire last, after all state is reset.
	 */
	private void endSwipe(boolean isCanceled) {
		LogUtils.d(TAG, "endSwipe: isCanceled: " + isCanceled + ", mTripSibling " + ((mTripSibling != null) ? "!=" : "==") + " null");
		
		// resetSwipe clears the field, the callbacks below still need it
		FjResultJourney.ViewHolderTrip tripSiblingBeforeReset = mTripSibling;
				
		if (mTripSibling != null) {
			// Undoes the pixel widths set in initSwipe before the views leave the container.
			mTripCurr.getView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			mTripSibling.getView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;			
			mScrollCont.removeAllViews();
			
	    	FjResultJourney journeyView = (FjResultJourney)mScrollCont.getParent();
	    	if (journeyView == null)
	    		LogUtils.d(TAG, "mScrollCont parent == NULL !!!");
	    	// The index is read before removal so the kept view returns to the same position.
	    	int indexOfChild = journeyView.indexOfChild(mScrollCont);
	        
			LogUtils.d(TAG, "mScrollCont removing from parent");
			journeyView.removeView(mScrollCont);
			journeyView.addView(isCanceled ? mTripCurr.getView() : mTripSibling.getView(), indexOfChild);	
			

			// The holder that is no longer shown goes back to the cache.
			cache.save(isCanceled ? mTripSibling : mTripCurr);
			
			if (!isCanceled) {
				// nastav novú zastávku pre neskoré použitie (napr. pri rotacii)				
				FjClasses.FjTripSectionWtState tripSibling = mTripSibling.getTrip();
				// A confirmed swipe stores the sibling's index as the trip's current section, and
				// the journey view is then asked to update for the new section.
				tripSibling.getTripWrp().setCurrTripSectionInd(mScrollCont.getContext(), mTripSibling.getTrip().getIndInTripWrp());
				journeyView.repairAfterTripChange();
			}	
		}

        // Clears mTripSibling, so isSwipeInProgress is already false when the callbacks run.
        resetSwipe();
        
		if (tripSiblingBeforeReset != null)
			if (isCanceled)
				mCallbacks.onSwipeCanceled(tripSiblingBeforeReset.getTrip().getTripWrp());
			else
				mCallbacks.onSwipeConfirmed(tripSiblingBeforeReset.getTrip().getTripWrp());            
    }
    
	/**
	 * Clears only per-gesture state; mScrollCont, currAnim and mPaused are left as they are.
	 */
	private void resetSwipe() {
		LogUtils.d(TAG, "resetSwipe");

		if (mVelocityTracker != null)
			mVelocityTracker.recycle();
		mVelocityTracker = null;
		mDownX = 0;
		mDownY = 0;
		mDownView = null;
		mSwiping = false;
		mTripCurr = null;
        mTripSibling = null;
    }
}
