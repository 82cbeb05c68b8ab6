/*
 * Displays one section of a journey on a single vehicle: a header, the vehicle name, the boarding
 * stop, the intermediate stops (collapsed or expanded), the alighting stop, an optional final
 * destination, the agency and a delay line, with circles and a connecting line painted beside the
 * stops. onFinishInflate binds the child views and creates the paints, so it has to run before
 * setTrip. setTrip fills every part from a TripSectionDetail and has to run before setExpanded,
 * refreshOnlineInfo or addSymbolNotes, because those read the stored trip. onLayout turns the
 * laid-out children's positions into coordinates that onDraw paints with, and only the expanded
 * flag is saved and restored across instance-state changes.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.customview.view.AbsSavedState;

import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.FjClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class FjDetailTrip extends LinearLayout {

    /**
     * Largest number of intermediate stops shown in full while collapsed; with more, the collapsed
     * list shows the first, a "more stops" row and the last, and the expand icon appears.
     */
    private static final int MAX_INTERM_STOPS_COLLAPSED = 3;

    /**
     * Pairs the notes and time views of one fully shown intermediate row; the row's TripStop is
     * kept as the tag of txtStopTime so refreshOnlineInfo can redraw the time without rebuilding
     * rows.
     */
    private static class IntermStopTimeViewsWrp {
        public final TextView txtStopTimeNotes;
        public final TextView txtStopTime;

        public IntermStopTimeViewsWrp(TextView txtStopTimeNotes, TextView txtStopTime) {
            this.txtStopTimeNotes = txtStopTimeNotes;
            this.txtStopTime = txtStopTime;
        }
    }

    private ViewGroup rootTripHeader;
    private TimeToDepartureView headerTextLeft;
    private TextView headerTextRight;
    private TextView tripName;
    private View stopDepParent;
    private TextView stopNameDep;
    private TextView stopTimeNotesDep;
    private TextView stopTimeDep;
    private View stopArrParent;
    private TextView stopNameArr;
    private TextView stopTimeNotesArr;
    private TextView stopTimeArr;
    private TextView stopNameFinal;
    private ImageView iconExpand;
    private TextView txtDelay;
    /**
     * Always built from the normal, non-loading delay text, even while the visible line shows the
     * loading variant; null when there is no delay text.
     */
    private CharSequence optDelayTextToShare;
    private TextView txtAgency;
    /**
     * Holds only fully shown intermediate rows in stop order, never the "more stops" row; cleared
     * and refilled by setupIntermStops.
     */
    private final ArrayList<IntermStopTimeViewsWrp> intermStopTimes = new ArrayList<>();

    public boolean isTripHeaderVisible() {
        return rootTripHeader.getVisibility() == VISIBLE;
    }

    public CmnGroupFunc.TripSectionDetail getTrip() {
        return trip;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public CharSequence getTripNameText() {
        return tripName.getText();
    }

    public CharSequence getOptDelayTextToShare() {
        return optDelayTextToShare;
    }

    /**
     * Appends to the caller's list the trip's own symbol notes, then the boarding, intermediate
     * and alighting stop notes, without removing duplicates; the intermediate part covers only the
     * rows currently shown.
     */
    public void addSymbolNotes(ArrayList<CmnGroupFunc.Note> symbolNotes) {
        for (CmnGroupFunc.Note note : trip.notes) {
            if ((note.flags & CmnGroupFunc.Note.FLAG_SHOW_AS_SYMBOL) != 0) {
                symbolNotes.add(note);
            }
        }
        symbolNotes.addAll(pathSymbolNotesBegin);
        symbolNotes.addAll(pathSymbolNotesMiddle);
        symbolNotes.addAll(pathSymbolNotesEnd);
    }

    public void setTripHeaderVisible(boolean visible) {
        rootTripHeader.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Passes the time and offset straight to the header's TimeToDepartureView, which does the
     * formatting.
     */
    public void setTimeToDeparture(DateTime actualTime, int actualTimeOffset) {
        headerTextLeft.setTimeToDeparture(actualTime, actualTimeOffset);
    }

    public void setTripHeaderTextRight(CharSequence headerTextRight) {
        this.headerTextRight.setText(headerTextRight);
    }

    public FjDetailTrip(Context context) {
        super(context);
    }

    public FjDetailTrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FjDetailTrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every id looked up here must exist in the inflated layout, because the fields are used
        // later without null checks.
        rootTripHeader = (ViewGroup) findViewById(R.id.root_trip_header);
        headerTextLeft = (TimeToDepartureView) findViewById(R.id.header_text_left);
        headerTextRight = (TextView) findViewById(R.id.header_text_right);

        tripName = (TextView) findViewById(R.id.trip_name);

        stopDepParent = findViewById(R.id.stop_dep_parent);
        stopNameDep = (TextView) findViewById(R.id.stop_name_dep);
        stopTimeNotesDep = (TextView) findViewById(R.id.stop_time_notes_dep);
        stopTimeDep = (TextView) findViewById(R.id.stop_time_dep);

        stopArrParent = findViewById(R.id.stop_arr_parent);
        stopNameArr = (TextView) findViewById(R.id.stop_name_arr);
        stopTimeNotesArr = (TextView) findViewById(R.id.stop_time_notes_arr);
        stopTimeArr = (TextView) findViewById(R.id.stop_time_arr);

        stopNameFinal = (TextView) findViewById(R.id.stop_name_final);

        iconExpand = (ImageView) findViewById(R.id.icon_expand);

        txtDelay = (TextView) findViewById(R.id.txt_delay);
        txtAgency = (TextView) findViewById(R.id.txt_agency);

        rootTrainExits = (ViewGroup) findViewById(R.id.root_train_exits);

        // A non-empty content description replaces a TextView's own text for accessibility
        // services; a single non-breaking space keeps these views from reading their styled text,
        // while the spoken form is collected into the contentDesc strings instead.
        tripName.setContentDescription("\u00A0");

        stopNameDep.setContentDescription("\u00A0");
        stopTimeNotesDep.setContentDescription("\u00A0");
        stopTimeDep.setContentDescription("\u00A0");

        stopNameArr.setContentDescription("\u00A0");
        stopTimeNotesArr.setContentDescription("\u00A0");
        stopTimeArr.setContentDescription("\u00A0");

        stopNameFinal.setContentDescription("\u00A0");

        // The only built-in trigger for toggling; the icon is hidden in setTrip when there is
        // nothing to collapse.
        iconExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });

        // The trip line and circles use a 3sp anti-aliased stroke whose colour setTrip takes from
        // the trip's icon style.
        paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setDither(true);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(ViewUtils.getPixelsFromSp(getContext(), 3));

        // Copies keep the stroke settings; both final-stop paints get the fixed colour ic_color2,
        // and only the second is used in onDraw.
        paintFinalStopLineVert = new Paint(paintLine);
        paintFinalStopLineVert.setColor(getResources().getColor(R.color.ic_color2));

        paintFinalStopLineHor = new Paint(paintFinalStopLineVert);

        pathFinalStop = new Path();
        // Radius of the stop circles, 5dp; line ends are moved by this much so the line stops at
        // each circle's edge.
        circleRadius = ViewUtils.getPixelsFromDp(getContext(), 5);
        // A LinearLayout skips onDraw by default, so without this the line and circles would never
        // be painted.
        setWillNotDraw(false);
    }

    /**
     * Stores only the expanded flag; the trip must be set again by the owner after re-creation.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, expanded);
    }

    /**
     * Foreign states go straight to the superclass; setExpanded rebuilds the rows only when the
     * restored value differs from the current one.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        setExpanded(ss.expanded);
    }

    /**
     * Recomputes drawing coordinates in this view's own space after each layout, since the stop
     * rows may move when rows are added, removed or resized.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        tripName.getDrawingRect(tmpRect);
        offsetDescendantRectToMyCoords(tripName, tmpRect);
        // The line's x is tripName's left edge plus its left padding, plus 12dp, plus half the
        // train icon's intrinsic width; for example 0 + 16px + 24px + 18px = 58px.
        lineX = tmpRect.left + tripName.getPaddingLeft() + ViewUtils.getPixelsFromDp(getContext(), 12) + getResources().getDrawable(R.drawable.ic_train_white_18dp).getIntrinsicWidth()/2.0f;

        stopTimeDep.getDrawingRect(tmpRect);
        offsetDescendantRectToMyCoords(stopTimeDep, tmpRect);
        // Vertical centre of the boarding time text; adding top and bottom as floats before
        // halving keeps the half pixel, so 101 and 140 give 120.5.
        lineY1 = ((float)tmpRect.top + tmpRect.bottom) / 2;

        stopTimeArr.getDrawingRect(tmpRect);
        offsetDescendantRectToMyCoords(stopTimeArr, tmpRect);
        lineY2 = ((float)tmpRect.top + tmpRect.bottom) / 2;

        // With a visible destination row, a segment runs from the bottom of the alighting circle
        // to 1.5dp above the top of the destination circle.
        if (stopNameFinal.getVisibility() == View.VISIBLE) {
            stopNameFinal.getDrawingRect(tmpRect);
            offsetDescendantRectToMyCoords(stopNameFinal, tmpRect);
            lineYFinalStop =  ((float)tmpRect.top + tmpRect.bottom) / 2;

            pathFinalStop.rewind();
            pathFinalStop.moveTo(lineX, lineY2 + circleRadius);
            pathFinalStop.lineTo(lineX, lineYFinalStop - circleRadius - ViewUtils.getPixelsFromDp(getContext(), 1.5f));
        } else {
            // -1 is the sentinel onDraw checks to skip the destination segment and circle.
            lineYFinalStop = -1;
        }
    }

    /**
     * The destination part is painted first in its fixed colour, then the trip-coloured hollow
     * circles and the line between their edges, so the line never crosses inside a circle.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (lineYFinalStop >= 0) {
            canvas.drawPath(pathFinalStop, paintFinalStopLineHor);
            canvas.drawCircle(lineX, lineYFinalStop, circleRadius, paintFinalStopLineHor);
        }

        canvas.drawCircle(lineX, lineY1, circleRadius, paintLine);
        canvas.drawCircle(lineX, lineY2, circleRadius, paintLine);

        canvas.drawLine(lineX, lineY1 + circleRadius, lineX, lineY2 - circleRadius, paintLine);
    }

    /**
     * tripPossibleBoardTime is in epoch milliseconds, compared with the trip's boarding time to
     * mark a missed departure; delayInfoIsLoading only picks the loading variant of the delay
     * text.
     */
    public void setTrip(CmnGroupFunc.TripSectionDetail trip, long tripPossibleBoardTime, boolean delayInfoIsLoading) {
        this.trip = trip;
        this.possibleBoardTime = tripPossibleBoardTime;

        // Collects the spoken description: vehicle name, then boarding stop name and time; it is
        // copied into contentDescBegin right after the boarding stop is added.
        StringBuilder contentDescTrip = new StringBuilder();
        String baseName = trip.tripName.getBaseLongName();
        String restName = trip.tripName.getRestLongName();
        String notesText = CustomHtml.getNotesSymbols(trip.notes);
        // The base name tag is built once and reused both for the spoken text and for the visible
        // name, which also gets the rest of the name and note symbols after hard spaces.
        String baseNameTag = CustomHtml.getVehBaseNameTag(baseName, 0, "", false, false);
        contentDescTrip.append(baseNameTag);
        if (restName.length() > 0) {
            contentDescTrip.append(" ").append(restName);
        }
        contentDescTrip.append(", ");

        // Nastavim jmeno vlaku
        tripName.setText(CustomHtml.fromHtml(getContext(), baseNameTag +
                (restName.length() > 0 ? CustomHtml.getHardSpaces2(2) + restName : "") +
                (notesText.length() > 0 ? CustomHtml.getHardSpaces2(3) + notesText : ""), trip.styledIcon));

        // Local builders are filled first and stored in the fields only after all stops are set
        // up.
        ImmutableList.Builder<CmnGroupFunc.Note> pathSymbolNotesBegin = ImmutableList.builder();
        ImmutableList.Builder<CmnGroupFunc.Note> pathSymbolNotesEnd = ImmutableList.builder();

        // Nastavim odkud
        boolean departureMissed = tripPossibleBoardTime > trip.getInDateTime().getMillis();
        // When the earliest possible boarding is later than the departure, the boarding time is
        // drawn in the problem colour; inTrip false makes the stop show its departure time.
        setupTripStop(getContext(), trip.stops.get(trip.inTripStopInd), true, false, departureMissed, stopNameDep, stopTimeNotesDep, stopTimeDep, contentDescTrip, pathSymbolNotesBegin);
        contentDescBegin = contentDescTrip.toString();

        // Nastavim vsechny stopy
        setupIntermStops();

        // Check arrival
        StringBuilder contentDescEnd = new StringBuilder();

        // The alighting stop passes inTrip true, so its arrival time is shown; it is never
        // coloured as missed.
        setupTripStop(getContext(), trip.stops.get(trip.outTripStopInd), true, true, false, stopNameArr, stopTimeNotesArr, stopTimeArr, contentDescEnd, pathSymbolNotesEnd);

        // The intermediate notes were already stored by setupIntermStops, so only the boarding and
        // alighting lists are replaced here.
        this.pathSymbolNotesBegin = pathSymbolNotesBegin.build();
        this.pathSymbolNotesEnd = pathSymbolNotesEnd.build();

        // je tu zastavka pseudo Cil ???
        if (trip.outTripStopInd >= trip.stops.size() - 1) {
            // The alighting stop is the trip's last stop, so there is no further destination to
            // show.
            stopNameFinal.setVisibility(View.GONE);
        } else {
            // Otherwise the trip's last stop is shown as its direction; with 10 stops and
            // alighting at index 6, the stop at index 9 is used.
            stopNameFinal.setVisibility(View.VISIBLE);
            contentDescEnd.append(getContext().getString(R.string.direction)).append(": ");
            contentDescEnd.append(trip.stops.get(trip.stops.size() - 1).name);
            stopNameFinal.setText(trip.stops.get(trip.stops.size() - 1).name);
        }
        contentDescTrip.append(". ");
        this.contentDescEnd = contentDescEnd.toString();

        // Nastavim dopravce
        CmnGroupFunc.Note agencyNote = null;
        // The first note flagged as owner supplies the agency; later owner notes are ignored.
        for (CmnGroupFunc.Note note : trip.getNotes()) {
            if ((note.flags & CmnGroupFunc.Note.FLAG_OWNER) != 0) {
                agencyNote = note;
                break;
            }
        }

        // Only the text before the first ';' is shown, so "Name;details" gives "Name", and text
        // without ';' is shown whole.
        if (agencyNote != null) {
            int ind = agencyNote.text.indexOf(';');
            String tmpAgencyName = ind >= 0 ? agencyNote.text.substring(0, ind) : agencyNote.text;
            txtAgency.setVisibility(View.VISIBLE);
            txtAgency.setText(tmpAgencyName);
        } else {
            txtAgency.setVisibility(View.GONE);
        }

        // With boarding at 0 and alighting at 4 there are 3 intermediate stops and no icon;
        // alighting at 5 gives 4 and shows it.
        iconExpand.setVisibility(trip.outTripStopInd - trip.inTripStopInd - 1 <= MAX_INTERM_STOPS_COLLAPSED ? View.GONE : View.VISIBLE);

        // Barvy
        paintLine.setColor(trip.styledIcon.getDefaultColor(getContext()));

        // Check delay
        setupDelay(delayInfoIsLoading);

        // Remove train exits
        rootTrainExits.removeViews(1, rootTrainExits.getChildCount() - 1);
        // Only the first child of the exits container is kept; every other child is removed and
        // the container is hidden.
        rootTrainExits.setVisibility(View.GONE);

    }

    /**
     * Does nothing before setTrip. Redraws only the notes and times of the boarding stop, the
     * shown intermediate rows and the alighting stop from the current online cache, and rebuilds
     * all three path note lists; names, rows and spoken text stay as they are because a null
     * description is passed.
     */
    public void refreshOnlineInfo(boolean isLoading) {
        if (trip != null) {
            setupDelay(isLoading);

            ImmutableList.Builder<CmnGroupFunc.Note> pathSymbolNotesBegin = ImmutableList.builder();
            ImmutableList.Builder<CmnGroupFunc.Note> pathSymbolNotesMiddle = ImmutableList.builder();
            ImmutableList.Builder<CmnGroupFunc.Note> pathSymbolNotesEnd = ImmutableList.builder();

            // Nastavim odkud
            addPoiSymbolNotes(trip.stops.get(trip.inTripStopInd), pathSymbolNotesBegin);
            // Uses the boarding time stored by setTrip, so the missed-departure colouring matches
            // the first render.
            boolean departureMissed = possibleBoardTime > trip.getInDateTime().getMillis();
            setupTripStopTime(getContext(), trip.stops.get(trip.inTripStopInd), true, false, departureMissed, stopTimeNotesDep, stopTimeDep, null, pathSymbolNotesBegin);

            // Nastavim vsechny stopy
            for (IntermStopTimeViewsWrp isp : intermStopTimes) {
                // The stop comes from the tag set in setupIntermStops; the "more stops" row has no
                // entry here and is not refreshed.
                CmnGroupFunc.TripStop tripStop = (CmnGroupFunc.TripStop) isp.txtStopTime.getTag();
                addPoiSymbolNotes(tripStop, pathSymbolNotesMiddle);
                setupTripStopTime(getContext(), tripStop, false, true, false, isp.txtStopTimeNotes, isp.txtStopTime, null, pathSymbolNotesMiddle);
            }

            // Check arrival
            addPoiSymbolNotes(trip.stops.get(trip.outTripStopInd), pathSymbolNotesEnd);
            // Same arguments as in setTrip for the alighting stop, so bold arrival time without
            // problem colouring.
            setupTripStopTime(getContext(), trip.stops.get(trip.outTripStopInd), true, true, false, stopTimeNotesArr, stopTimeArr, null, pathSymbolNotesEnd);

            this.pathSymbolNotesBegin = pathSymbolNotesBegin.build();
            this.pathSymbolNotesMiddle = pathSymbolNotesMiddle.build();
            this.pathSymbolNotesEnd = pathSymbolNotesEnd.build();
        }
    }

    /**
     * No work when the state is unchanged; otherwise swaps the icon and rebuilds the intermediate
     * rows, which reads the trip set by setTrip.
     */
    public void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            iconExpand.setImageResource(expanded ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            setupIntermStops();
        }
    }

    public void setOnTripClickListener(View.OnClickListener onTripClickListener) {
        setOnClickListener(onTripClickListener);
    }

    /**
     * Rebuilds the rows between the boarding and alighting children, so both must be direct
     * children of this layout with boarding first.
     */
    private void setupIntermStops() {
        int indexDep = indexOfChild(stopDepParent);
        int indexArr = indexOfChild(stopArrParent);

        // Remove old intermediate stop views
        removeViews(indexDep + 1, indexArr - indexDep - 1);
        // All removed rows leave the list too, so refreshOnlineInfo only sees the new rows.
        intermStopTimes.clear();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        int tripStopsCount = trip.outTripStopInd - trip.inTripStopInd - 1;
        int indexInsertInterm = indexOfChild(stopArrParent);

        // Add interm stop views
        StringBuilder contentDescMiddle = new StringBuilder();
        // The intermediate notes and spoken text are rebuilt from scratch and stored at the end.
        ImmutableList.Builder<CmnGroupFunc.Note> pathSymbolNotesMiddle = ImmutableList.builder();

        // With boarding at 0 and alighting at 8, collapsed shows stop 1 in full, stop 2 as a "more
        // stops" row and stop 7 in full; stops 3 to 6 get no row.
        for (int i = trip.inTripStopInd + 1; i < trip.outTripStopInd; i++) {
            // Pokud je plne otevreno zobrazime, nebo pokud nejsou pouze dve mezi zastavky nebo pokud v trise jsou pouze dve mezi zastavky zobrazime
            if (expanded || i <= trip.inTripStopInd + 2 || i >= trip.outTripStopInd - 1) {
                View row;
                // The "more stops" row replaces the second intermediate stop only when collapsed
                // and there are more than 3 intermediate stops; with 3 or fewer every stop passes
                // the filter above and gets a full row.
                if (expanded || i != trip.inTripStopInd + 2 || tripStopsCount <= MAX_INTERM_STOPS_COLLAPSED) {
                    row = inflater.inflate(R.layout.fj_detail_trip_row, this, false);
                    TextView txtStopName = (TextView) row.findViewById(R.id.stop_name);
                    TextView txtStopTimeNotes = (TextView) row.findViewById(R.id.stop_time_notes);
                    TextView txtStopTime = (TextView) row.findViewById(R.id.stop_time);
                    CmnGroupFunc.TripStop ts = trip.stops.get(i);
                    txtStopTime.setTag(ts);
                    intermStopTimes.add(new IntermStopTimeViewsWrp(txtStopTimeNotes, txtStopTime));

                    setupTripStop(getContext(), ts, false, true, false, txtStopName, txtStopTimeNotes, txtStopTime, contentDescMiddle, pathSymbolNotesMiddle);

                } else {
                    row = inflater.inflate(R.layout.fj_detail_trip_row_dots, this, false);

                    // Nastavim pocet skrytych zastavek
                    TextView txtLabel = (TextView) row.findViewById(R.id.text);
                    // Hidden count is all intermediate stops minus the two shown in full; boarding
                    // 0 and alighting 8 give 7 - 2 = 5.
                    int tmpTripStopsCount = trip.outTripStopInd - trip.inTripStopInd - 3;
                    String txt = getResources().getQuantityString(R.plurals.fj_detail_more_intermediate_stops, tmpTripStopsCount, tmpTripStopsCount);
                    txtLabel.setText(txt);
                    contentDescMiddle.append(txt);
                }

                // Bez tohoto by accesibility bralo feedback misto nazvu, tak je tam tohle...
                row.setContentDescription("\u00A0");
                // Incrementing the insert index keeps the new rows in stop order just above the
                // alighting stop.
                addView(row, indexInsertInterm++);
            }
        }
        this.contentDescMiddle = contentDescMiddle.toString();
        this.pathSymbolNotesMiddle = pathSymbolNotesMiddle.build();
    }

    /**
     * multiTrip makes the name and time bold, inTrip selects arrival over departure time,
     * delayText colours the time; the note builder and the description are appended to, and the
     * description may be null.
     */
    private void setupTripStop(Context context, CmnGroupFunc.TripStop ts, boolean multiTrip, boolean inTrip, boolean delayText,
                               TextView stopName, TextView stopNotes, TextView stopTime,
                               StringBuilder contentDescription, ImmutableList.Builder<CmnGroupFunc.Note> outSymbolNotesList) {
        String notes = CustomHtml.getNotesSymbols(ts.poiNotes);
        // Point-of-interest note symbols follow the name after two hard spaces.
        stopName.setText(CustomHtml.fromHtml(context,
                (multiTrip ? CustomHtml.getBoldTag(ts.name) : ts.name) + (notes.length() > 0 ? CustomHtml.getHardSpaces2(2) + notes : "")));

        if (contentDescription != null) {
            // Poznamka: vdycky nahrazuju tecku za mezeru, protoze VoiceOver predcitava U.L. jako U. L. =^ u.L, to zni blbe. bez tecky to ale zni jako ulice tak nahrazuju
            contentDescription.append(ts.name.replace('.', ' ')).append(", ");
        }

        // Aktualizuj odkazovane symbol notes
        addPoiSymbolNotes(ts, outSymbolNotesList);

        // Name-related work is done first; the time part is shared with refreshOnlineInfo, which
        // skips the name.
        setupTripStopTime(context, ts, multiTrip, inTrip, delayText, stopNotes, stopTime, contentDescription, outSymbolNotesList);

    }

    /**
     * Only notes flagged to show as symbols are added; other point-of-interest notes are ignored.
     */
    private void addPoiSymbolNotes(CmnGroupFunc.TripStop ts, ImmutableList.Builder<CmnGroupFunc.Note> outSymbolNotesList) {
        for (CmnGroupFunc.Note note : ts.poiNotes) {
            if ((note.flags & CmnGroupFunc.Note.FLAG_SHOW_AS_SYMBOL) != 0) {
                outSymbolNotesList.add(note);
            }
        }
    }

    private void setupTripStopTime(Context context, CmnGroupFunc.TripStop ts, boolean multiTrip, boolean inTrip, boolean delayText,
                                   TextView stopNotes, TextView stopTime,
                                   StringBuilder contentDescription, ImmutableList.Builder<CmnGroupFunc.Note> outSymbolNotesList) {

        // Live delay and platform data is read from the global online cache only when the stop
        // carries a CrwsTripStopDesc; otherwise the notes are built without it.
        CrwsCommon.CrwsTripStopDelayAndPlatform delayAndPlatformInfo = ts.tripStopOnlineInfoSpec instanceof CrwsCommon.CrwsTripStopDesc ? (CrwsCommon.CrwsTripStopDelayAndPlatform) GlobalContext.get().getOnlineInfoCache().get(new CrwsCommon.CrwsTripStopDelayAndPlatformSpec((CrwsCommon.CrwsTripStopDesc) ts.tripStopOnlineInfoSpec)) : null;
        // These trip-stop notes, which may include live data, are added in full to the output list
        // and also shown as symbols next to the time.
        List<CmnGroupFunc.Note> tripStopNotes = CustomHtml.getTripStopSymbolNotes(context, ts.tripStopNotes, delayAndPlatformInfo);

        outSymbolNotesList.addAll(tripStopNotes);
        stopNotes.setText(CustomHtml.fromHtml(context, CustomHtml.getNotesSymbols(tripStopNotes)));

        // inTrip true shows when the vehicle arrives at the stop, false when it leaves it.
        String timeStr = TimeAndDistanceUtils.getTimeToString(context, inTrip ? ts.inDateTime : ts.outDateTime);
        if (contentDescription != null) {
            contentDescription.append(timeStr).append(", ");
        }
        // Missed departures get the problem colour around the (possibly bold) time; otherwise the
        // time is only bolded when multiTrip is set.
        stopTime.setText(CustomHtml.fromHtml(context, delayText ?
                CustomHtml.getFontColorTag(multiTrip ? CustomHtml.getBoldTag(timeStr) : timeStr, stopTime.getResources().getColor(R.color.text_problem)) : multiTrip ? CustomHtml.getBoldTag(timeStr) : timeStr));
    }

    /**
     * Resets the delay first so a trip without usable data reports Integer.MIN_VALUE and hides the
     * delay line.
     */
    private void setupDelay(boolean delayInfoIsLoading) {
        String txtDelayHtml = "";
        String txtDelayHtml2 = "";
        delaySeconds = Integer.MIN_VALUE;

        GlobalContext gc = GlobalContext.get();
        // Delay is looked up only when delay info is enabled globally and the trip's online spec
        // is a CrwsTripSpec that allows it.
        if (gc.isGetDelayInfoEnabled() && trip != null && trip.getOnlineInfoSpec() instanceof CrwsCommon.CrwsTripSpec && trip.getOnlineInfoSpec().canGetDelayInfo()) {
            CrwsCommon.CrwsTripSpec tripSpec = (CrwsCommon.CrwsTripSpec) trip.getOnlineInfoSpec();

            CrwsCommon.CrwsTripStopDelayAndPlatformSpec delaySpec = new CrwsCommon.CrwsTripStopDelayAndPlatformSpec(tripSpec.tripDesc.inStop);
            CrwsCommon.CrwsTripStopDelayAndPlatform delay = (CrwsCommon.CrwsTripStopDelayAndPlatform) gc.getOnlineInfoCache().get(delaySpec);
            // A missing cache entry becomes a default placeholder, so the checks below and the
            // text builder always get an object.
            if (delay == null) {
                delay = new CrwsCommon.CrwsTripStopDelayAndPlatform(delaySpec, OnlineInfoClasses.CacheObjectInfo.DEFAULT, null, null);
            }
            boolean tripIsTrain = FjClasses.FjTripSectionDrawDataCrws.getIsTrainTt(trip.tripSectionId);
            // Text is shown when the trip type may show online info before valid data arrives, or
            // when the cache holds a real, non-default delay.
            if (FjClasses.FjTripSectionDrawDataCrws.canShowOnlineInfoIfNoValidInfoYet(tripSpec.tripDesc, tripIsTrain) || (delay.cacheObjectInfo.hasValue() && !delay.delay.isDefault())) {
                FjClasses.SimpleDelayTexts dts = FjClasses.FjTripSectionDrawDataCrws.getDelayTextsHtml(getContext(), delay);
                delaySeconds = dts.delaySeconds;
                txtDelayHtml = delayInfoIsLoading ? dts.textLoadingHtml : dts.textNormalHtml;
                txtDelayHtml2 = dts.textNormalHtml;
            }
        }

        if (!TextUtils.isEmpty(txtDelayHtml)) {
            txtDelay.setVisibility(View.VISIBLE);
            txtDelay.setText(CustomHtml.fromHtml(getContext(), txtDelayHtml));
        } else {
            txtDelay.setVisibility(View.GONE);
        }

        // The share text ignores the loading state and is null when there is no normal delay text.
        optDelayTextToShare = !TextUtils.isEmpty(txtDelayHtml2) ? CustomHtml.fromHtml(getContext(), txtDelayHtml2) : null;
    }

    /**
     * Adds the expanded flag, written as one byte after the superclass state; the read order in
     * the Parcel constructor must match writeToParcel.
     */
    private static class SavedState extends AbsSavedState {
        public final boolean expanded;

        SavedState(Parcelable superState, boolean expanded) {
            super(superState);
            this.expanded = expanded;
        }

        private SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
            this.expanded = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte(expanded ? (byte)1 : 0);
        }

        /**
         * Parcelable requires this static creator to rebuild the state from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    private CmnGroupFunc.TripSectionDetail trip;
    /**
     * Earliest possible boarding time in epoch milliseconds, kept so refreshOnlineInfo can colour
     * a missed departure the same way as setTrip.
     */
    private long possibleBoardTime;
    private boolean expanded = false;
    private ViewGroup rootTrainExits;
    private Path pathFinalStop;
    private float lineX;
    /**
     * Centre y of the destination circle, or -1 when the destination row is hidden.
     */
    private float lineYFinalStop;
    private Paint paintFinalStopLineVert;
    private Paint paintFinalStopLineHor;
    private float lineY1;
    private float lineY2;
    private Paint paintLine;
    private float circleRadius;
    /**
     * Reused by onLayout to avoid a new rectangle on every layout pass.
     */
    private final Rect tmpRect = new Rect();
    /**
     * Empty until setTrip fills them; replaced as new immutable lists, never changed in place.
     */
    private ImmutableList<CmnGroupFunc.Note> pathSymbolNotesBegin = ImmutableList.of();
    private ImmutableList<CmnGroupFunc.Note> pathSymbolNotesMiddle = ImmutableList.of();
    private ImmutableList<CmnGroupFunc.Note> pathSymbolNotesEnd = ImmutableList.of();
    /**
     * Integer.MIN_VALUE when no delay is known, otherwise the value from the delay texts.
     */
    private int delaySeconds;
    /**
     * Spoken description pieces for the boarding part, the intermediate rows and the alighting
     * part with its direction.
     */
    private String contentDescBegin = "";
    private String contentDescMiddle = "";
    private String contentDescEnd = "";
}
