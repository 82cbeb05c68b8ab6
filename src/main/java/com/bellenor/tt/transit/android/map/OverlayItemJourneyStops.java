/*
 * Builds the Google Maps overlay items that mark points along a journey made of trips and
 * transfers. Every item extends OverlayItem through JourneySpotBase, which places it at a
 * Location's GeoPoint and requires getNextLineColor, the color of the segment drawn from this
 * point onward. JourneyStopBase adds the Place, a START/INTERM/END type that selects the marker,
 * and two sides (trip and time) for the leg arriving and the leg leaving. The concrete classes
 * differ by what meets at the stop: trip to trip, trip to transfer, transfer to trip, or one end
 * of a single trip or transfer.
 */
package com.bellenor.tt.transit.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.Journeys.Transfer;
import com.bellenor.tt.transit.android.utils.Journeys.Trip;
import com.bellenor.tt.transit.android.utils.Journeys.TripStop;
import com.bellenor.tt.transit.android.utils.Places.Location;
import com.bellenor.tt.transit.android.utils.Places.Place;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.android.maps.OverlayItem;

public class OverlayItemJourneyStops
{
	/**
	 * Stops that show a marker and times; the constructor resolves position and title from the
	 * Place, using myLocation for both.
	 */
	public static abstract class JourneyStopBase extends JourneySpotBase
	{
		public static enum Type
		{
			INTERM,
			START, END,
		}

		private final Context context;
		private final Place place;
		private final Type type;

		/**
		 * With a zero alpha byte, this is a fully transparent ARGB color; the "To" classes return
		 * it so no line is drawn past the last stop of a leg.
		 */
		protected static int transparentLineColor = 0xffffff;
		/**
		 * Static and shared by all instances; it stays zero until the first stop is constructed,
		 * because only the constructor assigns it.
		 */
		protected static int transferLineColor;

		public JourneyStopBase(Place place, Location myLocation, Context context, Type type)
		{
			super(place.getLocation(myLocation), place.getText(context));
			this.context = context;
			this.place = place;
			this.type = type;
			// Reassigned on every construction with the same resource color, so any stop built
			// earlier sees the same value.
			transferLineColor = context.getResources().getColor(R.color.text_color_grey);
		}

		protected Context getContext()
		{
			return context;
		}

		public Type getType()
		{
			return type;
		}

		public Place getPlace()
		{
			return place;
		}

		/**
		 * stateBitset is ignored and a new drawable is loaded on each call. INTERM markers are
		 * centered on the point; START and END pins extend 5 dp below it, e.g. a 40x60 px image
		 * with 5 dp at 10 px gets bounds (-20, -50, 20, 10).
		 */
		public Drawable getMarker(int stateBitset)
		{
			Drawable d;

			switch (getType())
			{
			case INTERM:
				d = getContext().getResources().getDrawable(R.drawable.marker_grey);
				d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight() / 2, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
				break;
			case START:
				d = getContext().getResources().getDrawable(R.drawable.marker_green);
				d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight() + Utility.getPixelsFromDp(context, 5),
						d.getIntrinsicWidth() / 2, Utility.getPixelsFromDp(context, 5));
				break;
			case END:
				d = getContext().getResources().getDrawable(R.drawable.marker_red);
				d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight() + Utility.getPixelsFromDp(context, 5),
						d.getIntrinsicWidth() / 2, Utility.getPixelsFromDp(context, 5));
				break;
			default:
				// Reached only if a Type constant is added without a case here.
				throw new RuntimeException();
			}

			return d;
		}

		/**
		 * Side 1 describes the leg reaching this stop and side 2 the leg leaving it; subclasses
		 * return "" or null for a side they lack. Only JourneyStopTripInterm overrides the
		 * arrival-time defaults.
		 */
		public abstract String getTime1(Context context);
		public abstract String getTime2(Context context);
		public String getArrTime1(Context context)
		{
			return "";
		}
		public String getArrTime2(Context context)
		{
			return "";
		}
		public abstract Trip getTrip1();
		public abstract Trip getTrip2();
	}

	/**
	 * Untitled point with no Place or times; it only carries the color of the segment that starts
	 * at it.
	 */
	public static class JourneyIntermPoint extends JourneySpotBase
	{
		private final int nextLineColor;

		public JourneyIntermPoint(Location loc, int nextLineColor)
		{
			super(loc, "");
			this.nextLineColor = nextLineColor;
		}
		@Override
		public int getNextLineColor()
		{
			return nextLineColor;
		}
	}

	public static abstract class JourneySpotBase extends OverlayItem
	{
		public JourneySpotBase(Location loc, String title)
		{
			// The subtitle is always empty; the title comes from the caller.
			super(loc.createGeoPoint(), title, "");
		}
		public abstract int getNextLineColor();
	}

	/**
	 * Boarding stop of a trip: shows the departure time and continues the line in the trip's
	 * color.
	 */
	public static class JourneyStopTripFrom extends JourneyStopTrip
	{
		public JourneyStopTripFrom(Trip trip1, TripStop tripStop1, Context context, JourneyStopBase.Type type)
		{
			super(trip1, tripStop1, context, type);
		}

		@Override
		public int getNextLineColor()
		{
			return getTrip1().getTripColor();
		}

		@Override
		public String getTime1(Context context)
		{
			return Utility.getTimeToString(context, getTripStop1().getDepartureTime());
		}

		@Override
		public String getTime2(Context context)
		{
			return "";
		}
	}
	
	/**
	 * Alighting stop of a trip: shows the arrival time and ends the line with the transparent
	 * color.
	 */
	public static class JourneyStopTripTo extends JourneyStopTrip
	{
		public JourneyStopTripTo(Trip trip1, TripStop tripStop1, Context context, JourneyStopBase.Type type)
		{
			super(trip1, tripStop1, context, type);
		}

		@Override
		public int getNextLineColor()
		{
			return transparentLineColor;
		}

		@Override
		public String getTime1(Context context)
		{
			return Utility.getTimeToString(context, getTripStop1().getArrivalTime());
		}

		@Override
		public String getTime2(Context context)
		{
			return "";
		}
	}
	
	/**
	 * Stop a trip passes through, keeping the trip's color for the next segment.
	 */
	public static class JourneyStopTripInterm extends JourneyStopTrip
	{
		public JourneyStopTripInterm(Trip trip1, TripStop tripStop1, Context context, JourneyStopBase.Type type)
		{
			super(trip1, tripStop1, context, type);
		}

		@Override
		public Drawable getMarker(int stateBitset)
		{
			Drawable d;
			// Only the INTERM type gets the small marker; a START or END type falls back to the
			// pins in JourneyStopBase.
			if (getType() == Type.INTERM)
			{
				d = getContext().getResources().getDrawable(R.drawable.marker_small);
				d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight() / 2, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
			}
			else
			{
				d = super.getMarker(stateBitset);
			}
			
			return d;
		}

		@Override
		public int getNextLineColor()
		{
			return getTrip1().getTripColor();
		}

		@Override
		public String getArrTime1(Context context)
		{
			// The arrival is shown only when it differs from the departure: arriving 10:02 and
			// leaving 10:05 yields "10:02" here beside the departure; equal times yield "" so one
			// time appears.
			return getTripStop1().getArrivalTime().isEqual(getTripStop1().getDepartureTime()) ? "" : Utility.getTimeToString(context, getTripStop1().getArrivalTime());
		}

		@Override
		public String getTime1(Context context)
		{
			return Utility.getTimeToString(context, getTripStop1().getDepartureTime());
		}

		@Override
		public String getTime2(Context context)
		{
			return "";
		}
	}
	
	/**
	 * Stop where trip1 ends and a transfer begins; the location and the shown arrival time come
	 * from tripStop1, and the outgoing segment uses the transfer color. transfer2 is stored for
	 * callers but supplies no time.
	 */
	public static class JourneyStopTripTransfer extends JourneyStopBase
	{
		private final Trip trip1;
		private final TripStop tripStop1;
		private final Transfer transfer2;

		public JourneyStopTripTransfer(Trip trip1, TripStop tripStop1, Transfer transfer2, Context context, JourneyStopBase.Type type)
		{
			// Trip-based stops pass null as myLocation to the place lookup; only transfer
			// endpoints forward one.
			super(tripStop1.getStop(), null, context, type);
			this.trip1 = trip1;
			this.tripStop1 = tripStop1;
			this.transfer2 = transfer2;
		}

		@Override
		public int getNextLineColor()
		{
			return transferLineColor;
		}

		@Override
		public Trip getTrip1()
		{
			return trip1;
		}

		public TripStop getTripStop1()
		{
			return tripStop1;
		}
		
		public Transfer getTransfer2()
		{
			return transfer2;
		}

		@Override
		public Trip getTrip2()
		{
			return null;
		}

		@Override
		public String getTime1(Context context)
		{
			return Utility.getTimeToString(context, getTripStop1().getArrivalTime());
		}

		@Override
		public String getTime2(Context context)
		{
			return "";
		}
	}

	/**
	 * Change between two trips: the marker sits at tripStop1's stop, time1 is the arrival on
	 * trip1, time2 the departure on trip2.
	 */
	public static class JourneyStopTripTrip extends JourneyStopBase
	{
		private final Trip trip1;
		private final TripStop tripStop1;
		private final Trip trip2;
		private final TripStop tripStop2;

		public JourneyStopTripTrip(Trip trip1, TripStop tripStop1, Trip trip2, TripStop tripStop2, Context context, JourneyStopBase.Type type)
		{
			super(tripStop1.getStop(), null, context, type);
			this.trip1 = trip1;
			this.tripStop1 = tripStop1;
			this.trip2 = trip2;
			this.tripStop2 = tripStop2;
		}

		@Override
		public Trip getTrip1()
		{
			return trip1;
		}

		public TripStop getTripStop1()
		{
			return tripStop1;
		}
		
		@Override
		public Trip getTrip2()
		{
			return trip2;
		}

		public TripStop getTripStop2()
		{
			return tripStop2;
		}

		@Override
		public int getNextLineColor()
		{
			// The segment leaving this stop belongs to trip2, so it takes that trip's color.
			return trip2.getTripColor();
		}

		@Override
		public String getTime1(Context context)
		{
			return Utility.getTimeToString(context, tripStop1.getArrivalTime());
		}

		@Override
		public String getTime2(Context context)
		{
			return Utility.getTimeToString(context, tripStop2.getDepartureTime());
		}
	}

	/**
	 * Start of a transfer, placed at its origin place, with the line continuing in the transfer
	 * color.
	 */
	public static class JourneyStopTransferFrom extends JourneyStopTransfer
	{
		public JourneyStopTransferFrom(Transfer transfer, Location myLocation, Context context, JourneyStopBase.Type type)
		{
			super(transfer, false, myLocation, context, type);
		}

		@Override
		public int getNextLineColor()
		{
			return transferLineColor;
		}
	}
	
	/**
	 * End of a transfer, placed at its destination place, where the line stops.
	 */
	public static class JourneyStopTransferTo extends JourneyStopTransfer
	{
		public JourneyStopTransferTo(Transfer transfer, Location myLocation, Context context, JourneyStopBase.Type type)
		{
			super(transfer, true, myLocation, context, type);
		}

		@Override
		public int getNextLineColor()
		{
			return transparentLineColor;
		}
	}
	
	/**
	 * Stop where a transfer ends and trip2 begins; positioned at tripStop2's stop and showing only
	 * trip2's departure time.
	 */
	public static class JourneyStopTransferTrip extends JourneyStopBase
	{
		private final Transfer transfer1;
		private final Trip trip2;
		private final TripStop tripStop2;

		public JourneyStopTransferTrip(Transfer transfer1, Trip trip2, TripStop tripStop2, Context context, JourneyStopBase.Type type)
		{
			super(tripStop2.getStop(), null, context, type);
			this.transfer1 = transfer1;
			this.trip2 = trip2;
			this.tripStop2 = tripStop2;
		}

		public Transfer getTransfer1()
		{
			return transfer1;
		}

		@Override
		public Trip getTrip2()
		{
			return trip2;
		}

		public TripStop getTripStop2()
		{
			return tripStop2;
		}

		@Override
		public int getNextLineColor()
		{
			return trip2.getTripColor();
		}

		@Override
		public Trip getTrip1()
		{
			return null;
		}

		@Override
		public String getTime1(Context context)
		{
			return "";
		}

		@Override
		public String getTime2(Context context)
		{
			return Utility.getTimeToString(context, tripStop2.getDepartureTime());
		}
	}

	/**
	 * Shared base for transfer endpoints; the to flag picks the destination (true) or origin
	 * (false) place. Transfers show no times and no trips.
	 */
	public static abstract class JourneyStopTransfer extends JourneyStopBase
	{
		private final Transfer transfer;

		public JourneyStopTransfer(Transfer transfer, boolean to, Location myLocation, Context context, JourneyStopBase.Type type)
		{
			super(to ? transfer.getPlaceTo() : transfer.getPlaceFrom(), myLocation, context, type);
			this.transfer = transfer;
		}
		
		public Transfer getTransfer()
		{
			return transfer;
		}

		@Override
		public String getTime1(Context context)
		{
			return "";
		}

		@Override
		public String getTime2(Context context)
		{
			return "";
		}

		@Override
		public Trip getTrip1()
		{
			return null;
		}

		@Override
		public Trip getTrip2()
		{
			return null;
		}
	}

	/**
	 * Shared base for stops on a single trip, holding that trip and its stop; the leaving-side
	 * trip is always null, so subclasses express direction through times and line color only.
	 */
	public static abstract class JourneyStopTrip extends JourneyStopBase
	{
		private final Trip trip1;
		private final TripStop tripStop1;

		public JourneyStopTrip(Trip trip1, TripStop tripStop1, Context context, JourneyStopBase.Type type)
		{
			super(tripStop1.getStop(), null, context, type);
			this.trip1 = trip1;
			this.tripStop1 = tripStop1;
		}
		
		@Override
		public Trip getTrip1()
		{
			return trip1;
		}

		public TripStop getTripStop1()
		{
			return tripStop1;
		}

		@Override
		public Trip getTrip2()
		{
			return null;
		}
	}
}
