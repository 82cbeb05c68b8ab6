/*
 * A vertical view that shows one journey result as a header, with the time to departure on the
 * left and text on the right, followed by one child view per trip section and per visible transfer
 * section. setJourney walks the sections and reuses the child at the matching position when its
 * holder tag is of the right kind, otherwise takes a holder from the FjResultJourneyViewCache,
 * then returns leftover children to the cache. Each section view carries its holder as its tag,
 * which is how the journey recognizes and recycles it. init must run before setJourney, because
 * setupSections uses the cache and gct. The accessibility description is built lazily: setters
 * mark it dirty and onPopulateAccessibilityEvent assembles it from the header and each holder.
 */
package com.bellenor.tt.transit.android.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.FjClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Stack;

public class FjResultJourney extends LinearLayout {
	public FjResultJourney(Context context) {
        this(context, null);
    }

    public FjResultJourney(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.fj_result_journey, this);
        
        setOrientation(LinearLayout.VERTICAL);
        this.headerTextLeft = (TimeToDepartureView)this.findViewById(R.id.header_text_left);
        this.headerTextRight = (TextView)this.findViewById(R.id.header_text_right);

        // Section views always sit after the header, so the first section slot is headerViewInd +
        // 1.
        this.headerViewInd = indexOfChild(this.findViewById(R.id.header));

        headerTextLeft.setText("");
        headerTextRight.setText("");

        // A single non-breaking space as content description replaces the header texts' own text
        // as their description; the row-level description built below covers them.
        headerTextLeft.setContentDescription("\u00a0");
        headerTextRight.setContentDescription("\u00a0");

        headerTextLeft.setOnTimeToDepartureChangedListener(new TimeToDepartureView.OnTimeToDepartureChangedListener() {
            @Override
            public void onTimeToDepartureChanged(String time) {
                // A changed departure countdown changes the header text, so the description must
                // be rebuilt on the next accessibility event.
                dirtyContentDesc = true;
            }
        });
    }
	
	@Override
	public void onPopulateAccessibilityEvent(final AccessibilityEvent event) {
		super.onPopulateAccessibilityEvent(event);
		// The description is rebuilt only when dirty: the header text, then ", \n", then each
		// holder's part in section order, where transfer holders add their text plus ", \n" and
		// trip holders add their trip's own description.
		if(dirtyContentDesc) {
			dirtyContentDesc = false;
			StringBuilder builder = new StringBuilder();
			builder.append(headerTextLeft.getText()).append(", \n");

			for(ViewHolderBase holder: journeySectionHolders) {
				builder.append(holder.createContentDescription());
			}

			setContentDescription(builder);
		}
	}

	public void init(FjResultJourneyViewCache cache) {
		this.cache = cache;
		this.gct = cache.getGct();
	}
	public void setJourney(FjClasses.FjResultJourneyData journey) {
		this.journey = journey;
		setupSections();
		headerTextLeft.setTimeToDeparture(journey.getDepDateTime(), journey.getFirstTripDelaySeconds());
		headerTextRight.setText(journey.getHeaderTextRight());
		dirtyContentDesc = true;
	}
	/**
	 * Updates the existing section views in place without rebuilding them: the journey repairs its
	 * data, trip views redraw, and the header is refreshed; the cast relies on ViewHolderTrip
	 * being the only non-transfer holder built here.
	 */
	public void repairAfterTripChange() {
		journey.repairAfterTripSiblingChanged(getContext());
		for(ViewHolderBase vh: journeySectionHolders) {
			if(!vh.isTransfer()) ((ViewHolderTrip)vh).refreshStopTimeDep();
		}
		headerTextLeft.setTimeToDeparture(journey.getDepDateTime(), journey.getFirstTripDelaySeconds());
		headerTextRight.setText(journey.getHeaderTextRight());
		dirtyContentDesc = true;
	}

	public void setDelayFlashingForTutorial(boolean on) {
		for(ViewHolderBase vh : journeySectionHolders) {
			if(vh instanceof ViewHolderTrip) {
				((ViewHolderTrip)vh).setDelayFlashingForTutorial(on);
			}
		}
	}
	private void setupSections() {
		ImmutableList<FjClasses.FjJourneySectionBase> journeySections = journey.getSections();
		int journeySectionsCount = journeySections.size();

		// currInd is the next child slot to fill; it advances once per section that gets a view.
		int currInd = headerViewInd + 1;
		
		ImmutableList<FjClasses.FjJourneySectionBase> tmpSections = journeySections;

		// The holder list is rebuilt in section order and is what repairAfterTripChange and the
		// accessibility description walk.
		this.journeySectionHolders.clear();
		this.journeySectionHolders.ensureCapacity(journeySections.size());

		for(int i = 0; i < journeySectionsCount; i++) {
			FjClasses.FjJourneySectionBase journeySection = tmpSections.get(i);

			if(journeySection instanceof FjClasses.FjJourneySectionTripWrp) {
				FjClasses.FjTripSectionWtState trip = ((FjClasses.FjJourneySectionTripWrp) journeySection).getCurrTripSection();

				ViewHolderTrip tripData;

				// If the child at this slot already holds a trip holder it is rebound; otherwise
				// whatever sits there goes back to the cache and a cached or new trip view is
				// inserted in its place.
				View tripV = tryGetFjViewAt(currInd);
				if(tripV != null && tripV.getTag() instanceof ViewHolderTrip) {
					tripData = (ViewHolderTrip)tripV.getTag();
					tripData.setupTrip(trip, this);

					currInd++;
				}
				else {
					tryRemoveFjViewAt(currInd);
					tripData = cache.loadTrip(this, trip, this);
					addView(tripData.getView(), currInd);
					currInd++;
				}

				journeySectionHolders.add(tripData);
			} else {
				FjClasses.FjJourneySectionTransfer transfer = (FjClasses.FjJourneySectionTransfer)journeySection;
				// Hidden transfers get no view or holder, but i still counts them, so isFirst and
				// isLast follow section position: for sections [hidden transfer, trip, transfer]
				// the last transfer gets isLast true and no view gets isFirst.
				if(!transfer.getIsVisible()) continue;

				ViewHolderTransfer transferData;

				View transferV = tryGetFjViewAt(currInd);
				if(transferV != null && transferV.getTag() instanceof ViewHolderTransfer) {
					transferData = (ViewHolderTransfer)transferV.getTag();
					transferData.setupTransfer(gct, transfer, i == 0, i + 1 == journeySectionsCount);

					currInd++;
				}
				else {
					transferData = cache.loadTransfer(this, transfer, i == 0, i + 1 == journeySectionsCount);
					addView(transferData.getView(), currInd);
					currInd++;
				}

				journeySectionHolders.add(transferData);
			}
		}

		// Children past the last filled slot are collected before removeViews, since they can no
		// longer be reached by index afterwards, and their holders go back to the cache; with 6
		// children and currInd 4, two views are removed and saved.
		if(currInd < getChildCountWithoutBtnDetail()) {
			int removeViewsCnt = getChildCountWithoutBtnDetail() - currInd;

			View[] removedViews = new View[removeViewsCnt];
			for(int i = 0; i < removeViewsCnt; i++) removedViews[i] = getChildAt(currInd + i);
			removeViews(currInd, removeViewsCnt);

			for(int i = 0; i < removeViewsCnt; i++) {
				cache.save((ViewHolderBase)removedViews[i].getTag());
		    }
		}
	}
	/**
	 * Counts all children, so section slots run up to the end of the child list.
	 */
	private int getChildCountWithoutBtnDetail() {
		return getChildCount();
	}
	private View tryGetFjViewAt(int ind) {
		return ind < getChildCountWithoutBtnDetail() ? getChildAt(ind) : null;
	}
	private void tryRemoveFjViewAt(int ind) {
		if(ind < getChildCountWithoutBtnDetail()) {
			removeFjViewAt(ind);
		}
	}
	private void removeFjViewAt(int ind) {
		View v = getChildAt(ind);
		removeViewAt(ind);
		cache.save((ViewHolderBase)v.getTag());
	}
	

	private GlobalContext gct;
	private boolean dirtyContentDesc = false;
	private final TimeToDepartureView headerTextLeft;
	private final TextView headerTextRight;
	private final int headerViewInd;

	private final ArrayList<ViewHolderBase> journeySectionHolders = new ArrayList<ViewHolderBase>();
	private FjResultJourneyViewCache cache;

	private FjClasses.FjResultJourneyData journey;

	/**
	 * Each concrete holder owns one section view and is stored as that view's tag.
	 */
	static abstract class ViewHolderBase {
		public abstract String createContentDescription();
		public abstract View getView();
		public abstract boolean isTransfer();
	}

	public static class ViewHolderTrip extends  ViewHolderBase {
		private final FjResultTrip trip;
		private static int idCounter = 0;
		/**
		 * Each trip holder takes the next number from a counter shared by all trip holders.
		 */
		private final int id = idCounter++;
		private FjResultJourney journeyView;

		public ViewHolderTrip(Context ctx, LayoutInflater inflater, ViewGroup parent) {
			// Inflating with the parent but without attaching gives the view layout params from
			// the parent; the journey adds it itself.
			this.trip = (FjResultTrip)inflater.inflate(R.layout.fj_result_trip, parent, false);
			this.trip.setTag(this);
		}

		private ObjectAnimator delayTutorialFlashingAnimator = null;
		public void setDelayFlashingForTutorial(boolean on) {
		}

		@Override
		public FjResultTrip getView() {
			return this.trip;
		}

		@Override
		public String createContentDescription() {
			// The trip stays null until setupTrip runs, and the description is then empty.
			if (trip.getTrip() != null) {
				return trip.getTrip().createContentDescription();
			} else {
				return "";
			}
		}

		public FjClasses.FjTripSectionWtState getTrip() { return trip.getTrip(); }
		public FjResultJourney getJourneyView() { return journeyView; }

		public void setupTrip(FjClasses.FjTripSectionWtState trip, FjResultJourney journeyView) {
			this.trip.setTrip(trip);

			this.journeyView = journeyView;
		}

		/**
		 * Redraws with the trip's current draw data without changing the view's size.
		 */
		public void refreshStopTimeDep() {
			trip.invalidate();
		}

		@Override
		public boolean isTransfer() {
			return false;
		}
	}
	static class ViewHolderTransfer extends  ViewHolderBase {
		private final View view;
		private final TextView text;
		private CmnFindJourneysAlg.FjTransfer transfer;
		private boolean isFirst = false, isLast = false;

		private final int paddingNormal, paddingFirst, paddingLast;

		public ViewHolderTransfer(Context ctx, LayoutInflater inflater, ViewGroup parent) {
			this.view = inflater.inflate(R.layout.fj_result_transfer, parent, false);
			this.view.setTag(this);

			this.text = (TextView)view.findViewById(R.id.text);

			this.paddingNormal = ViewUtils.getPixelsFromDp(ctx, 4f);
			this.paddingFirst = ViewUtils.getPixelsFromDp(ctx, 16f);
			this.paddingLast = ViewUtils.getPixelsFromDp(ctx, 16f);

			this.text.setContentDescription("\u00a0");
		}

		@Override
		public View getView() {
			return view;
		}

		@Override
		public String createContentDescription() {
			return text.getText().toString() + ", \n";
		}

		public CmnFindJourneysAlg.FjTransfer getTransfer() {
			return transfer;
		}

		public void setupTransfer(GlobalContext gct, FjClasses.FjJourneySectionTransfer transfer, boolean isFirst, boolean isLast) {
			CmnFindJourneysAlg.FjTransfer prevTransfer = this.transfer;
			CmnFindJourneysAlg.FjTransfer newTransfer = transfer.getTransfer();
			// The padding and text change only when the first or last flag changes, or when the
			// transfer is a different object that differs in time span, distance, or, at the first
			// or last position, the in or out place name; the same object skips the update.
			if(this.isFirst != isFirst ||
					this.isLast != isLast ||
					(prevTransfer != newTransfer && (
					prevTransfer == null ||
							newTransfer == null ||
							!prevTransfer.getTimeSpan().equals(newTransfer.getTimeSpan()) ||
							prevTransfer.getDistance() != newTransfer.getDistance() ||
							isFirst && !prevTransfer.getInPlace().getName(gct).equals(newTransfer.getInPlace().getName(gct)) ||
							isLast && !prevTransfer.getOutPlace().getName(gct).equals(newTransfer.getOutPlace().getName(gct))))) {

				this.isFirst = isFirst;
				this.isLast = isLast;
				// The first and last transfers get 16dp of outer padding, the rest 4dp on top and
				// bottom.
				this.view.setPadding(0, isFirst ? paddingFirst : paddingNormal, 0, isLast ? paddingLast : paddingNormal);
				this.text.setText(transfer.getTransfer().timeSpan.getStandardMinutes() + " min");
			}
			// The transfer is stored even when nothing was redrawn, so the next call compares
			// against the latest one.
			this.transfer = transfer.getTransfer();
		}

		@Override
		public boolean isTransfer() {
			return true;
		}
	}
	/**
	 * Pools of detached holders shared by every journey view that was given this cache through
	 * init; trip holders sit in a list and transfer holders on a stack.
	 */
	public static class FjResultJourneyViewCache {
  	  private final GlobalContext gct;
  	  private final Context context;
  	  private final LayoutInflater inflater;
  	  private final ArrayList<ViewHolderTrip> trips = new ArrayList<ViewHolderTrip>();
  	  private final Stack<ViewHolderTransfer> transfers = new Stack<ViewHolderTransfer>();
  	  
  	  public FjResultJourneyViewCache(GlobalContext gct, Context context) {
  		  this.gct = gct;
  		  this.context = context;
  		  this.inflater = LayoutInflater.from(context);
  	  }
  	  
  	  public GlobalContext getGct() { return gct; }
  	  public void save(ViewHolderBase v) {
  		  if(v instanceof ViewHolderTrip) trips.add((ViewHolderTrip)v);
  		  else transfers.push((ViewHolderTransfer)v);
  	  }
  	  public ViewHolderTrip loadTrip(ViewGroup parent, FjClasses.FjTripSectionWtState trip, FjResultJourney journeyView) {
  		  ViewHolderTrip handle = null;
  		  // prefer a cached view that already has the required height
  		  if(trip.getOptDrawData() != null) {
  			  for(int i = trips.size() - 1; i >= 0; i--) {
  				  if(trips.get(i).getView().getHeight() == trip.getOptDrawData().getHeight()) {
  					  handle = trips.get(i);
  					  trips.remove(i);
  					  break;
  				  }
  			  }
  		  }  		  
  		  if(handle == null && trips.size() > 0) {
  			  handle = trips.get(trips.size() - 1);
  			  trips.remove(trips.size() - 1);
  		  }
  		  if(handle == null) {
  			  handle = new ViewHolderTrip(context, inflater, parent);
  		  }
  		  handle.setupTrip(trip, journeyView);
  		  return handle;
  	  }
  	  public ViewHolderTransfer loadTransfer(ViewGroup parent, FjClasses.FjJourneySectionTransfer transfer, boolean isFirst, boolean isLast) {
  		  ViewHolderTransfer handle = null;
  		  // Transfer holders are reused last in, first out, and a new one is built only when the
  		  // stack is empty.
  		  if(transfers.size() > 0) {
  			  handle = transfers.pop();
  		  }
  		  if(handle == null) {
  			  handle = new ViewHolderTransfer(context, inflater, parent);
  		  }
  		  handle.setupTransfer(gct, transfer, isFirst, isLast);
  		  return handle;
  	  }
    }
}
