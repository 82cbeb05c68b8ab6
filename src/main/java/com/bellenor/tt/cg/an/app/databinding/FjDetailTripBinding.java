/*
 * Binds the trip-detail layout fj_detail_trip to typed view references, so callers reach its child
 * views through final fields instead of repeated lookups. Both inflate overloads build the view
 * tree from the layout and hand it to bind, which looks up eighteen child IDs in a fixed order
 * under the root. If every lookup succeeds, bind casts the root to FjDetailTrip and passes the
 * root and children to the private constructor. The first ID that comes back null ends the build
 * with a NullPointerException naming that resource. Once built, the object only holds the
 * references and never queries the tree again.
 */
package com.bellenor.tt.cg.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.view.FjDetailTrip;
import com.bellenor.tt.transit.android.view.TimeToDepartureView;

/**
 * Instances come only from bind, because the constructor is private, so every field is non-null
 * once an object is returned.
 */
public final class FjDetailTripBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, so the root has the narrower FjDetailTrip type
   * rather than plain View.
   */
  @NonNull
  private final FjDetailTrip rootView;

  @NonNull
  public final TimeToDepartureView headerTextLeft;

  @NonNull
  public final TextView headerTextRight;

  @NonNull
  public final ImageButton iconExpand;

  @NonNull
  public final ImageView imgTrainExitArrow;

  @NonNull
  public final LinearLayout rootTrainExits;

  @NonNull
  public final LinearLayout rootTripHeader;

  @NonNull
  public final LinearLayout stopArrParent;

  @NonNull
  public final LinearLayout stopDepParent;

  @NonNull
  public final TextView stopNameArr;

  @NonNull
  public final TextView stopNameDep;

  @NonNull
  public final TextView stopNameFinal;

  @NonNull
  public final TextView stopTimeArr;

  @NonNull
  public final TextView stopTimeDep;

  @NonNull
  public final TextView stopTimeNotesArr;

  @NonNull
  public final TextView stopTimeNotesDep;

  @NonNull
  public final TextView tripName;

  @NonNull
  public final TextView txtAgency;

  @NonNull
  public final TextView txtDelay;

  /**
   * Only stores the references; bind, its sole caller, has already checked each one for null.
   */
  private FjDetailTripBinding(@NonNull FjDetailTrip rootView,
      @NonNull TimeToDepartureView headerTextLeft, @NonNull TextView headerTextRight,
      @NonNull ImageButton iconExpand, @NonNull ImageView imgTrainExitArrow,
      @NonNull LinearLayout rootTrainExits, @NonNull LinearLayout rootTripHeader,
      @NonNull LinearLayout stopArrParent, @NonNull LinearLayout stopDepParent,
      @NonNull TextView stopNameArr, @NonNull TextView stopNameDep, @NonNull TextView stopNameFinal,
      @NonNull TextView stopTimeArr, @NonNull TextView stopTimeDep,
      @NonNull TextView stopTimeNotesArr, @NonNull TextView stopTimeNotesDep,
      @NonNull TextView tripName, @NonNull TextView txtAgency, @NonNull TextView txtDelay) {
    this.rootView = rootView;
    this.headerTextLeft = headerTextLeft;
    this.headerTextRight = headerTextRight;
    this.iconExpand = iconExpand;
    this.imgTrainExitArrow = imgTrainExitArrow;
    this.rootTrainExits = rootTrainExits;
    this.rootTripHeader = rootTripHeader;
    this.stopArrParent = stopArrParent;
    this.stopDepParent = stopDepParent;
    this.stopNameArr = stopNameArr;
    this.stopNameDep = stopNameDep;
    this.stopNameFinal = stopNameFinal;
    this.stopTimeArr = stopTimeArr;
    this.stopTimeDep = stopTimeDep;
    this.stopTimeNotesArr = stopTimeNotesArr;
    this.stopTimeNotesDep = stopTimeNotesDep;
    this.tripName = tripName;
    this.txtAgency = txtAgency;
    this.txtDelay = txtDelay;
  }

  @Override
  @NonNull
  public FjDetailTrip getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and stays
   * detached until the caller adds it somewhere.
   */
  @NonNull
  public static FjDetailTripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Calling with attachToParent true and a null parent fails with a NullPointerException at
   * addView, so a parent is required whenever attachment is asked for.
   */
  @NonNull
  public static FjDetailTripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so inflation can build layout parameters that fit it. Attaching is
    // kept out of inflate because with true the inflater would return the parent rather than the
    // layout root, and bind needs the root.
    View root = inflater.inflate(R.layout.fj_detail_trip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view already inflated from this layout. The root must be an FjDetailTrip, or the
   * final cast throws ClassCastException.
   */
  @NonNull
  public static FjDetailTripBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block, skipping the constructor call and
    // falling through to the exception code below, with id still holding the ID that failed.
    missingId: {
      // Lookups run in this order, so when several views are absent the error names the first one;
      // with both txt_agency and txt_delay missing, for example, the message names txt_agency.
      id = R.id.header_text_left;
      // findChildViewById searches below the root, not the root itself, and returns null rather
      // than throwing when nothing matches.
      TimeToDepartureView headerTextLeft = ViewBindings.findChildViewById(rootView, id);
      if (headerTextLeft == null) {
        break missingId;
      }

      id = R.id.header_text_right;
      TextView headerTextRight = ViewBindings.findChildViewById(rootView, id);
      if (headerTextRight == null) {
        break missingId;
      }

      id = R.id.icon_expand;
      ImageButton iconExpand = ViewBindings.findChildViewById(rootView, id);
      if (iconExpand == null) {
        break missingId;
      }

      id = R.id.img_train_exit_arrow;
      ImageView imgTrainExitArrow = ViewBindings.findChildViewById(rootView, id);
      if (imgTrainExitArrow == null) {
        break missingId;
      }

      id = R.id.root_train_exits;
      LinearLayout rootTrainExits = ViewBindings.findChildViewById(rootView, id);
      if (rootTrainExits == null) {
        break missingId;
      }

      id = R.id.root_trip_header;
      LinearLayout rootTripHeader = ViewBindings.findChildViewById(rootView, id);
      if (rootTripHeader == null) {
        break missingId;
      }

      id = R.id.stop_arr_parent;
      LinearLayout stopArrParent = ViewBindings.findChildViewById(rootView, id);
      if (stopArrParent == null) {
        break missingId;
      }

      id = R.id.stop_dep_parent;
      LinearLayout stopDepParent = ViewBindings.findChildViewById(rootView, id);
      if (stopDepParent == null) {
        break missingId;
      }

      id = R.id.stop_name_arr;
      TextView stopNameArr = ViewBindings.findChildViewById(rootView, id);
      if (stopNameArr == null) {
        break missingId;
      }

      id = R.id.stop_name_dep;
      TextView stopNameDep = ViewBindings.findChildViewById(rootView, id);
      if (stopNameDep == null) {
        break missingId;
      }

      id = R.id.stop_name_final;
      TextView stopNameFinal = ViewBindings.findChildViewById(rootView, id);
      if (stopNameFinal == null) {
        break missingId;
      }

      id = R.id.stop_time_arr;
      TextView stopTimeArr = ViewBindings.findChildViewById(rootView, id);
      if (stopTimeArr == null) {
        break missingId;
      }

      id = R.id.stop_time_dep;
      TextView stopTimeDep = ViewBindings.findChildViewById(rootView, id);
      if (stopTimeDep == null) {
        break missingId;
      }

      id = R.id.stop_time_notes_arr;
      TextView stopTimeNotesArr = ViewBindings.findChildViewById(rootView, id);
      if (stopTimeNotesArr == null) {
        break missingId;
      }

      id = R.id.stop_time_notes_dep;
      TextView stopTimeNotesDep = ViewBindings.findChildViewById(rootView, id);
      if (stopTimeNotesDep == null) {
        break missingId;
      }

      id = R.id.trip_name;
      TextView tripName = ViewBindings.findChildViewById(rootView, id);
      if (tripName == null) {
        break missingId;
      }

      id = R.id.txt_agency;
      TextView txtAgency = ViewBindings.findChildViewById(rootView, id);
      if (txtAgency == null) {
        break missingId;
      }

      id = R.id.txt_delay;
      TextView txtDelay = ViewBindings.findChildViewById(rootView, id);
      if (txtDelay == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups found a view.
      return new FjDetailTripBinding((FjDetailTrip) rootView, headerTextLeft, headerTextRight,
          iconExpand, imgTrainExitArrow, rootTrainExits, rootTripHeader, stopArrParent,
          stopDepParent, stopNameArr, stopNameDep, stopNameFinal, stopTimeArr, stopTimeDep,
          stopTimeNotesArr, stopTimeNotesDep, tripName, txtAgency, txtDelay);
    }
    // getResourceName turns the numeric ID into its full resource name, so the message ends in
    // something like id/txt_delay instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
