/*
 * A RelativeLayout that edits a journey as an ordered list of place groups: the fixed "from" group
 * at path index 0, runtime-inflated via groups in between, and the fixed "to" group at the last
 * index. Each group gets its own callbacks wrapper that adds the group's current path index to its
 * events. These events are forwarded to one FjParamPathCallbacks listener, if one is set. Via
 * views are chained with RelativeLayout BELOW rules, so adding or removing a via rewires the rule
 * of the view after it. The vias list, the expanded flag and a count of current-location
 * selections are shared by all groups; via ids and the expanded flag are kept in SavedState.
 */
package com.bellenor.tt.transit.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.customview.view.AbsSavedState;

import com.bellenor.liban.base.ApiDataIO.ApiParcelInputWrp;
import com.bellenor.liban.base.ApiDataIO.ApiParcelOutputWrp;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjPathInfo;
import com.bellenor.tt.transit.android.common.FjCommonClasses.PlaceGroup;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class FjParamPath extends RelativeLayout {

	/**
	 * Values for the selectType argument of onPlaceClick: 1 when the group says the click came
	 * from the map, otherwise 0.
	 */
	public static final int SELECT_PLACE_MODE_NORMAL = 0;
	public static final int SELECT_PLACE_MODE_ON_MAP = 1;
	
	/**
	 * Only addVia checks this limit; onRestoreInstanceState and setPathInfo add as many vias as
	 * their input asks for.
	 */
	private static final int MAX_VIAS = 6;
	
	private final View btnSwitchDir;
	private final FjParamPlaceGroup placeFrom;
	private final FjParamPlaceGroup placeTo;
	
	/**
	 * Kept in display order from top to bottom, so list index i is path index i + 1 (the first via
	 * is path index 1).
	 */
	private final ArrayList<FjParamPlaceGroup> vias = new ArrayList<>();
	private boolean expanded = false;
	/**
	 * Net number of current-location selections reported by all groups: +1 for each select and -1
	 * for each deselect.
	 */
	private int currentLocSelectedCount;
	
	private FjParamPathCallbacks fjParamPathCallbacks;

	public FjParamPath(Context context) {
		this(context, null);
	}
	
	public FjParamPath(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflating with this layout as root attaches the XML children directly to it, which is
		// why findViewById below can find them.
		LayoutInflater.from(context).inflate(R.layout.fj_param_path, this);
		
		// Clipping is off here and on ancestors during the switch animation, so translated views
		// can draw outside their own group's bounds.
		setClipToPadding(false);
		setClipChildren(false);

		placeFrom = (FjParamPlaceGroup)findViewById(R.id.place_from);
		placeTo = (FjParamPlaceGroup)findViewById(R.id.place_to);
		btnSwitchDir = findViewById(R.id.btn_switch_dir);
		
		placeFrom.setParamPlaceGroupCallbacks(new FjParamPlaceGroup.ParamPlaceGroupCallbacks() {
			
			@Override
			public void onGroupPlaceClick(ParamPlace pp, FjParamPlaceGroup group, int index, boolean fromMap, boolean isMultiSelect) {
				FjParamPath.this.onPlaceClick(pp, FjParamPath.this, 0, index, fromMap ? SELECT_PLACE_MODE_ON_MAP : SELECT_PLACE_MODE_NORMAL, isMultiSelect);
			}

			// The from and to groups are fixed, so remove requests from them are ignored.
			@Override
			public void onGroupPlaceRemove(FjParamPlaceGroup group) {
			}

			@Override
			public void onAltPlaceRemoved(FjParamPlaceGroup group, int altPlaceIndex) {
			}

			@Override
			public void onGroupPlaceCurrentLocSelectedChange(FjParamPlaceGroup group, boolean currentLocSelected) {
				FjParamPath.this.onCurrentLocSelectedChange(group, currentLocSelected);
			}
			
			@Override
			public void onGroupPlaceChanged(FjParamPlaceGroup group, int placeIndex, IPlaceDesc oldPlace, IPlaceDesc newPlace) {
				FjParamPath.this.onPathPlaceChanged(FjParamPath.this, 0, placeIndex, oldPlace, newPlace);
			}

			@Override
			public void sendGaEvent(FjParamPlaceGroup group, String typ, int placeIndex) {
				sendPathGaEvent(typ, "From", placeIndex);
			}
		});
		placeTo.setParamPlaceGroupCallbacks(new FjParamPlaceGroup.ParamPlaceGroupCallbacks() {
			
			@Override
			public void onGroupPlaceClick(ParamPlace pp, FjParamPlaceGroup group, int index, boolean fromMap, boolean isMultiSelect) {
				// The to index is computed at click time from the current via count; with two vias
				// it is 3.
				FjParamPath.this.onPlaceClick(pp, FjParamPath.this, getPlaceGroupCount() - 1, index, fromMap ? SELECT_PLACE_MODE_ON_MAP : SELECT_PLACE_MODE_NORMAL, isMultiSelect);
			}

			@Override
			public void onGroupPlaceRemove(FjParamPlaceGroup group) {
			}

			@Override
			public void onAltPlaceRemoved(FjParamPlaceGroup group, int altPlaceIndex) {
			}

			@Override
			public void onGroupPlaceCurrentLocSelectedChange(FjParamPlaceGroup group, boolean currentLocSelected) {
				FjParamPath.this.onCurrentLocSelectedChange(group, currentLocSelected);
			}
			
			@Override
			public void onGroupPlaceChanged(FjParamPlaceGroup group, int placeIndex, IPlaceDesc oldPlace, IPlaceDesc newPlace) {
				FjParamPath.this.onPathPlaceChanged(FjParamPath.this, FjParamPath.this.getPlaceGroupCount() - 1, placeIndex, oldPlace, newPlace);
			}

			@Override
			public void sendGaEvent(FjParamPlaceGroup group, String typ, int placeIndex) {
				sendPathGaEvent(typ, "To", placeIndex);
			}
		});
		
		btnSwitchDir.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The slide animation runs only in the plain case of no vias and one slot at each
				// end; every other case swaps the data at once.
				if (vias.size() == 0 && placeFrom.getPlaceSlotsCount() == 1 && placeTo.getPlaceSlotsCount() == 1) {
					AnimatorSet set = new AnimatorSet();
					
					final View[] views1 = placeFrom.getViewsToAnimateSwitchDir();
					final View[] views2 = placeTo.getViewsToAnimateSwitchDir();
					// Both ends move by the from group's height: from views slide down by it and
					// to views slide up by it, so they look as if they trade places.
					final int height = placeFrom.getHeight();
					int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
					
					ArrayList<Animator> animList = new ArrayList<>();
					for (View view : views1) {
						animList.add(ObjectAnimator.ofFloat(view, "translationY", 0, height).setDuration(animTime));
						// Clipping is turned off on each ancestor up to this layout so the moving
						// views are not cut off by their parent groups.
						setupClipping(view, false);
					}
					for (View view : views2) {
						animList.add(ObjectAnimator.ofFloat(view, "translationY", 0, -height).setDuration(animTime));
						setupClipping(view, false);
					}
					
					animList.add(ObjectAnimator.ofFloat(btnSwitchDir, "rotation", 0, 180).setDuration(animTime));
					
					set.playTogether(animList);
					
					set.addListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							
							// Translations and rotation are reset before the data swap, so the
							// views return to their usual places already showing the swapped
							// content.
							for (View v : views1) {
								v.setTranslationY(0);
								setupClipping(v, true);
							}
							for (View v : views2) {
								v.setTranslationY(0);
								setupClipping(v, true);
							}
							btnSwitchDir.setRotation(0);
							
							doSwitchDir();
						}
					});
					
					set.start();
				}
				else {
					doSwitchDir();
				}
			}
			
			// Sets clipping on all ancestors of the view below this FjParamPath
			void setupClipping(View view, boolean clipping) {
				// The current ancestor is toggled before the loop checks for this layout, so the
				// view's parent is always toggled. The walk stops when the next ancestor is this
				// layout, and it throws if the root is reached first.
				ViewParent parentToClip = view.getParent();
				while (true) {
					if (parentToClip == null) {
						throw new IllegalStateException("View is not a child of FjParamPath!");
					}
					else if (parentToClip instanceof ViewGroup) {
						((ViewGroup)parentToClip).setClipChildren(clipping);
					}
					
					parentToClip = parentToClip.getParent();
					if (parentToClip == FjParamPath.this) {
						break;
					}
				}
			}
		});
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// Only via ids and the expanded flag are saved; on restore, vias are recreated with these
		// ids so that child state keyed by view id can find them.
		int[] viaIds = new int[vias.size()];
		for (int i = 0; i < viaIds.length; i++) {
			viaIds[i] = vias.get(i).getId();
		}
		return new SavedState(super.onSaveInstanceState(), viaIds, expanded);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState ss = (SavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());
            
            // The via count is first trimmed from the end, then grown with the saved ids in order.
            // For example, with one current via and saved ids [a, b, c], vias are added with ids b
            // and c; the existing via keeps its own id.
            while (vias.size() > ss.viaIds.length) {
            	removeVia(vias.get(vias.size() - 1));
            }
            while (vias.size() < ss.viaIds.length) {
            	addNewVia(ss.viaIds[vias.size()]);
            }
            
            // Restoring never animates; the listener is told only if the flag really changes.
            setExpanded(ss.expanded, false);
        }
        else {
            super.onRestoreInstanceState(state);
        }
	}
	
	public int getPlaceGroupCount() {
		// The 2 stands for the from and to groups, which always exist.
		return 2 + vias.size();
	}	
	
	public int getPlaceCountAt(int placeIndex) {
		return getPlaceViewAt(placeIndex).getPlaceSlotsCount();
	}
	
	public ParamPlace getParamPlaceAt(int placeIndex, int subPlaceIndex) {
		return getPlaceViewAt(placeIndex).getParamPlaceAt(subPlaceIndex);
	}
	
	public IPlaceDesc getPlaceAt(int placeIndex, int subPlaceIndex) {
		return getPlaceViewAt(placeIndex).getPlaceAt(subPlaceIndex);
	}
	
	public IPlaceDesc getPlaceFrom(int subPlaceIndex) {
		return placeFrom.getPlaceAt(subPlaceIndex);
	}
	
	public IPlaceDesc getPlaceTo(int subPlaceIndex) {
		return placeTo.getPlaceAt(subPlaceIndex);
	}
	
	public boolean isPlaceOfInterchangeAt(int placeIndex) {
		return getPlaceViewAt(placeIndex).isPlaceOfInterchange();
	}
	
	public boolean containsCurrentLoc() {
		return currentLocSelectedCount > 0;
	}
	
	/**
	 * Via groups with no places are left out of the result, but from and to are always included,
	 * even when empty.
	 */
	public FjPathInfo createPathInfo() {
		ImmutableList.Builder<PlaceGroup> viaList = ImmutableList.builder();
		for (FjParamPlaceGroup fjPlaceGr : vias) {
			PlaceGroup via = fjPlaceGr.createPlaceGroup();
			if (via.getPlaces().size() > 0) {
				viaList.add(via);
			}
		}
			
		return new FjPathInfo(placeFrom.createPlaceGroup(), placeTo.createPlaceGroup(), viaList.build());
	}
	
	public boolean getExpanded() {
		return expanded;
	}

	public void setPlaceFrom(IPlaceDesc pd, int positionIndex, boolean times, boolean equalsCheck) {
		placeFrom.setPlaceAt(positionIndex, pd, times, equalsCheck);
	}
	
	public void setPlaceTo(IPlaceDesc pd, int positionIndex, boolean times, boolean equalsCheck) {
		placeTo.setPlaceAt(positionIndex, pd, times, equalsCheck);
	}
	
	public void setPlace(IPlaceDesc pd, int placeIndex, int subPlaceIndex, boolean isPlaceOfInterchange, boolean times, boolean equalsCheck) {
		getPlaceViewAt(placeIndex).setPlaceOfInterchange(isPlaceOfInterchange);
		getPlaceViewAt(placeIndex).setPlaceAt(subPlaceIndex, pd, times, equalsCheck);
	}
	
	public void setPlaceGroup(PlaceGroup placeGr, int placeIndex, boolean times, boolean equalsCheck) {
		getPlaceViewAt(placeIndex).setPlaceGroup(placeGr, times, equalsCheck);
	}
	
	public void addVia() {
		if (vias.size() >= MAX_VIAS) {
			// The "^d^" placeholder in the message is replaced by the limit, e.g. "6".
			Toast.makeText(getContext(), 
					getResources().getString(R.string.fj_params_too_many_vias).replace("^d^", Integer.toString(MAX_VIAS)),
					Toast.LENGTH_LONG).show();
		}
		else {
			// A freshly generated id is needed because BELOW rules and saved state refer to vias
			// by id.
			addNewVia(View.generateViewId());
		}
	}
	
	public void removeLastVia() {
		if (vias.size() > 0) {
			removeVia(vias.get(vias.size() - 1));
		}
	}
	
	/**
	 * Only vias are searched, in order; the search stops at the first via that reports it removed
	 * a place with this id.
	 */
	public void removeVia(IPlaceId id) {
		for (int i = 0; i < vias.size(); i++) {
			if (vias.get(i).removePlaceById(id))
				break;
		}
	}
	
	public void switchDir() {
		doSwitchDir();
	}

	public void setSuggestionsPlaceFrom(List<? extends IPlaceDesc> placeFromSuggestions) {
		// The first suggestion fills the first from slot, but only when that slot is empty.
		if (placeFrom.getPlaceAt(0) == null && placeFromSuggestions.size() > 0) {
			placeFrom.setPlaceAt(0, placeFromSuggestions.get(0), false);
		}
	}
	
	public void setSuggestionsPlaceTo(List<? extends IPlaceDesc> placeToSuggestions) {
		// If the top "to" suggestion is the same place as the current from place, the second
		// suggestion is used instead, or the slot is cleared if there is none. This runs even when
		// a to place is already set. For example, with from X and suggestions [X, Y], to becomes
		// Y.
		if (placeToSuggestions.size() > 0 && placeFrom.getPlaceAt(0) != null && EqualsUtils.equalsCheckNull(placeToSuggestions.get(0).getPlaceId(), placeFrom.getPlaceAt(0).getPlaceId())) {
			if (placeToSuggestions.size() > 1) {
				placeTo.setPlaceAt(0, placeToSuggestions.get(1), false);
			}
			else {
				placeTo.setPlaceAt(0, null, false);
			}
		}
		else if (placeTo.getPlaceAt(0) == null && placeToSuggestions.size() > 0) {
			placeTo.setPlaceAt(0, placeToSuggestions.get(0), false);
		}
	}
	
	public void fixUserPlaces(PlacesDb fe) {
		placeFrom.fixUserPlaces(fe);
		placeTo.fixUserPlaces(fe);
		for (FjParamPlaceGroup fjPlaceGr : vias) {
			fjPlaceGr.fixUserPlaces(fe);
		}
	}
	
	public void setPathInfo(FjPathInfo pathInfo, boolean asLastUsed) {
		// The via count is first made to match the path info, then groups are assigned by path
		// index: 0 to from, the middle ones to vias and the last one to to.
		while (vias.size() < pathInfo.getPlaceGroupsVia().size()) {
			addNewVia(View.generateViewId());
		}
		while (vias.size() > pathInfo.getPlaceGroupsVia().size()) {
        	removeVia(vias.get(vias.size() - 1));
		}
		
		for (int i = 0; i < pathInfo.getPlaceGroupCount(); i++) {
			// asLastUsed is passed through as the group's equalsCheck flag.
			setPlaceGroup(pathInfo.getPlaceGroupAt(i), i, false, asLastUsed);
		}
	}
	
	public void clearState() {
        // Vias are removed from the end so each removal relinks only the to group.
        while (vias.size() > 0) {
        	removeVia(vias.get(vias.size() - 1));
        }
        
		placeFrom.clearState();
		placeTo.clearState();
		setExpanded(false, false);
	}
	
	public void setExpanded(boolean expanded, boolean animate) {
		// The listener is called only on a real change, so calling this again with the same value
		// does nothing.
		if (this.expanded != expanded) {
			this.expanded = expanded;
			if (fjParamPathCallbacks != null) {
				fjParamPathCallbacks.onExpandedChanged(expanded, animate);
			}
		}
	}
	
	protected void onPlaceClick(ParamPlace pp, FjParamPath fjPlacesEnv, int placeIndex, int subPlaceIndex, int selectType, boolean isMultiSelect) {
		if (fjParamPathCallbacks != null) {
			fjParamPathCallbacks.onPlaceClick(pp, fjPlacesEnv, placeIndex, subPlaceIndex, selectType, isMultiSelect);
		}
	}
	
	protected void onPathPlaceChanged(FjParamPath fjPlacesEnv, int placeIndex, int subPlaceIndex, IPlaceDesc oldPlace, IPlaceDesc newPlace) {
		if (fjParamPathCallbacks != null) {
			fjParamPathCallbacks.onPathPlaceChanged(fjPlacesEnv, placeIndex, subPlaceIndex, oldPlace, newPlace);
		}
	}
	
	protected void onFjParamPathCurrentLocSelectedChange(FjParamPath fjPlacesEnv, boolean selected) {
		if (fjParamPathCallbacks != null) {
			fjParamPathCallbacks.onFjParamPathCurrentLocSelectedChange(fjPlacesEnv, selected);
		}
	}
	
	protected void onPlaceViaRemoved(FjParamPath path, FjParamPlaceGroup placeGr) {
		if (fjParamPathCallbacks != null) {
			fjParamPathCallbacks.onPlaceViaRemoved(path, placeGr);
		}
	}
	
	public void setFjParamPathCallbacks(FjParamPathCallbacks fjParamPathCallbacks) {
		this.fjParamPathCallbacks = fjParamPathCallbacks;
	}
	
	private void addNewVia(int viaId) {
		// Inflated without attaching, so the via can be inserted at a chosen child index with its
		// own layout params.
		FjParamPlaceGroup ret = (FjParamPlaceGroup)LayoutInflater.from(getContext()).inflate(R.layout.fj_param_path_via, this, false);
		ret.setId(viaId);
		ret.setParamPlaceGroupCallbacks(new FjParamPlaceGroup.ParamPlaceGroupCallbacks() {
			
			@Override
			public void onGroupPlaceClick(ParamPlace pp, FjParamPlaceGroup group, int index, boolean fromMap, boolean isMultiSelect) {
				// The index is found at click time with indexOf, because earlier vias may have
				// been removed since this via was created.
				FjParamPath.this.onPlaceClick(pp, FjParamPath.this, vias.indexOf(ret) + 1, index, fromMap ? SELECT_PLACE_MODE_ON_MAP : SELECT_PLACE_MODE_NORMAL, isMultiSelect);
			}

			@Override
			public void onGroupPlaceRemove(FjParamPlaceGroup group) {
				removeVia(group);
			}

			@Override
			public void onAltPlaceRemoved(FjParamPlaceGroup group, int altPlaceIndex) {
				onPlaceViaRemoved(FjParamPath.this, group);
			}

			@Override
			public void onGroupPlaceCurrentLocSelectedChange(FjParamPlaceGroup group, boolean currentLocSelected) {
				FjParamPath.this.onCurrentLocSelectedChange(group, currentLocSelected);
			}
			
			@Override
			public void onGroupPlaceChanged(FjParamPlaceGroup group, int placeIndex, IPlaceDesc oldPlace, IPlaceDesc newPlace) {
				FjParamPath.this.onPathPlaceChanged(FjParamPath.this, vias.indexOf(group) + 1, placeIndex, oldPlace, newPlace);
			}

			@Override
			public void sendGaEvent(FjParamPlaceGroup group, String typ, int placeIndex) {
				int index = vias.indexOf(group);
				// The analytics label uses the 0-based list index, one less than the path index:
				// the first via is sent as "Via0" but is path index 1.
				sendPathGaEvent(typ, "Via" + index, placeIndex);
			}
		});
		
		// The new via goes below the current last via, or below from if there is none, and then
		// the to group is set below the new via.
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int linkedViaId = vias.size() == 0 ? R.id.place_from : vias.get(vias.size() - 1).getId(); 
		lp.addRule(RelativeLayout.BELOW, linkedViaId);
		
		// The via is inserted where the to group is now, and its divider right after it, so both
		// come before to in child order.
		int nextPlaceIndex = indexOfChild(placeTo);
		vias.add(ret);
		addView(ret, nextPlaceIndex, lp);
		
		View div = new View(getContext());
		div.setBackgroundResource(R.color.divider);
		lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.divider_width));
		lp.addRule(RelativeLayout.BELOW, ret.getId());
		lp.leftMargin = getResources().getDimensionPixelOffset(R.dimen.keyline_hor_left_1);
		addView(div, nextPlaceIndex + 1, lp);
		
		((LayoutParams)placeTo.getLayoutParams()).addRule(RelativeLayout.BELOW, viaId);
	}
	
	private void removeVia(FjParamPlaceGroup via) {
		// Slots are emptied while the via is still in vias, so any callback this triggers can
		// still find its index with indexOf.
		for (int i = 0; i < via.getPlaceSlotsCount(); i++) {
			via.setPlaceAt(i, null, false);
		}
		
		// The index is taken before removal; after removal it points to the view that followed
		// this via, or past the end when it was the last one.
		int index = vias.indexOf(via);
		vias.remove(via);
        
		// removes the via view and the divider that follows it
        int vIndex = indexOfChild(via);
		removeViewAt(vIndex);
		removeViewAt(vIndex);
		
		// The view that followed (the next via, or to) is linked below whatever now comes before
		// it. For vias [A, B, C], removing B puts C at index 1, linked below A; removing A links B
		// below from.
		LayoutParams lp = (LayoutParams)(index < vias.size() ? vias.get(index) : placeTo).getLayoutParams();
		int linkId = index == 0 ? R.id.place_from : vias.get(index - 1).getId();
		lp.addRule(RelativeLayout.BELOW, linkId);
		
		onPlaceViaRemoved(this, via);
	}
	
	private void doSwitchDir() {
		int groupsCount = getPlaceGroupCount();
		// All groups are copied first and then written in reverse. Writing in place would
		// overwrite groups that are not yet read. With three groups: 0 gets copy 2, 1 keeps copy
		// 1, and 2 gets copy 0.
		PlaceGroup[] copy = new PlaceGroup[groupsCount];
		for (int i = 0; i < groupsCount; i++) {
			copy[i] = getPlaceViewAt(i).createPlaceGroup();
		}
		for (int i = 0; i < groupsCount; i++) {
			getPlaceViewAt(i).setPlaceGroup(copy[groupsCount - 1 - i], false, false);
		}
		
		if (fjParamPathCallbacks != null) {
			fjParamPathCallbacks.onDirSwitched(this);
		}
	}
	
	private void onCurrentLocSelectedChange(FjParamPlaceGroup group, boolean currentLocSelected) {
		// A deselect with no matching select would make the count negative, which throws.
		currentLocSelectedCount += currentLocSelected ? 1 : -1;
		
		if (currentLocSelectedCount < 0) {
			throw new RuntimeException();
		}
		// The listener hears only the first selection (0 to 1) and the last deselection (1 to 0);
		// changes such as 1 to 2 are not reported.
		if ((currentLocSelectedCount == 1 && currentLocSelected) || (currentLocSelectedCount == 0 && !currentLocSelected)) {
			onFjParamPathCurrentLocSelectedChange(this, currentLocSelected);
		}
	}
	
	/**
	 * Path index 0 maps to from, 1 to vias.size() map to vias, and any larger index maps to to.
	 * With two vias, both 3 and 5 return to.
	 */
	private FjParamPlaceGroup getPlaceViewAt(int positionIndex) {
		if (positionIndex == 0) {
			return placeFrom;
		}
		else if (positionIndex <= vias.size()) {
			return vias.get(positionIndex - 1);
		}
		else {
			return placeTo;
		}
	}
	
	private void sendPathGaEvent(String typ, String subType, int placeIndex) {
		// The label joins the group name and slot, e.g. "To|PlaceInd:0"; the value is always 0.
		GlobalContext.get().getAnalytics().sendEvent("ParamPlace", typ, subType + "|PlaceInd:" + placeIndex, 0);
	}
	
	
	
	/**
	 * Contract for the owner of this layout; placeIndex is the path index (0 = from, last = to)
	 * and subPlaceIndex is the slot within that group.
	 */
	public static interface FjParamPathCallbacks {
		void onPlaceClick(ParamPlace pp, FjParamPath fjParamPath, int placeIndex, int subPlaceIndex, int selectType, boolean isMultiSelect);
		void onPathPlaceChanged(FjParamPath fjParamPath, int placeIndex, int subPlaceIndex, IPlaceDesc oldPlace, IPlaceDesc newPlace);
		void onFjParamPathCurrentLocSelectedChange(FjParamPath fjParamPath, boolean currentLocSelected);
		void onPlaceViaRemoved(FjParamPath fjParamPath, FjParamPlaceGroup placeGr);
		void onDirSwitched(FjParamPath fjParamPath);
		void onExpandedChanged(boolean expanded, boolean animate);
	}
	
	/**
	 * Holds via ids and the expanded flag in a Parcel. writeToParcel writes them in the same order
	 * the Parcel constructor reads them: ids first, then the flag.
	 */
	private static class SavedState extends AbsSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        final int[] viaIds;
        final boolean expanded;

        public SavedState(Parcelable superState, int[] viaIds, boolean expanded) {
            super(superState);
            this.viaIds = viaIds;
            this.expanded = expanded;
        }

        @SuppressWarnings("WeakerAccess")
        private SavedState(Parcel in) {
			// The class's own loader is passed so the parent state can be read back from the
			// Parcel.
			super(in, SavedState.class.getClassLoader());

            ApiParcelInputWrp inWrap = new ApiParcelInputWrp(in);
			this.viaIds = inWrap.readIntArray();
			this.expanded = inWrap.readBoolean();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            
            ApiParcelOutputWrp outWrap = new ApiParcelOutputWrp(out);
            outWrap.write(viaIds);
            outWrap.write(expanded);
        }
    }
}
