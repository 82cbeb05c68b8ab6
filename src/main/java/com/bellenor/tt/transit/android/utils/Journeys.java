/*
 * Holds the journey-planning result model of the transit app and its binary persistence. A Journey
 * is built from an ApiFjJourney: an optional start Transfer, then TripTransfer pairs, each a Trip
 * followed by an optional Transfer. JourneyExt, TripExtTransfer, TripExt and TripDetail are richer
 * variants that carry intermediate stops, route points and notes. Every class writes itself with
 * save to an ApiDataOutput and reads back from an ApiDataInput, so each reader must consume fields
 * in exactly the order its save wrote them. Polymorphic types lead with an int discriminator that
 * the base class's load uses to choose the subclass reader.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiParcelable;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiLocPoint;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiTrip;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiTripDetail;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiTripNote;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiTripStop;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiTripStopNote;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiVehicleCat;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataInput;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiParcelWrp;
import com.bellenor.tt.transit.android.cg.api.ApiFindDeparturesAlg.ApiFdTrip;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjJourney;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjTransfer;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjTripSection;
import com.bellenor.tt.transit.android.cg.base.BaseUtility;
import com.bellenor.tt.transit.android.utils.Places.Location;
import com.bellenor.tt.transit.android.utils.Places.Place;
import com.bellenor.tt.transit.android.utils.Places.Stop;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class Journeys
{
	/**
	 * Immutable journey made of an optional walking or transfer leg at the start, followed by an
	 * ordered list of trip-plus-following-transfer pairs.
	 */
	public static class Journey extends ApiParcelable
	{
		/**
		 * Parcels are decoded through load, so an unparcelled object is a JourneyExt whenever the
		 * stored discriminator is 1.
		 */
		public static final Parcelable.Creator<Journey> CREATOR = new Parcelable.Creator<Journey>()
		{
			public Journey createFromParcel(Parcel p)
			{
				ApiParcelWrp w = new ApiParcelWrp(p, false);
				return load(w);
			}

			public Journey[] newArray(int size)
			{
				return new Journey[size];
			}
		};

		/**
		 * Null when the journey starts directly with a trip section.
		 */
		private final Transfer startTransfer;
		/**
		 * Declared with a wildcard so that JourneyExt can keep a list of TripExtTransfer here and
		 * expose it through its covariant getter.
		 */
		private final ImmutableList<? extends TripTransfer> tripTransfers;
		private final Duration duration;
		/**
		 * A negative value means no distance is known, as hasDistance tests.
		 */
		private final int distance;
		
		
		public Journey(Transfer startTransfer, ImmutableList<? extends TripTransfer> tripTransfers, Duration du, int distance)
		{
			this.startTransfer = startTransfer;
			this.tripTransfers = tripTransfers;
			this.duration = du;
			this.distance = distance;
		}
		
		
		/**
		 * Walks the API sections, which alternate between trip sections and transfers. Example
		 * with sections [T, S, T, S, T]: the first T becomes startTransfer; S at 1 is paired with
		 * T at 2 (built by Transfer.create); S at 3 is paired with T at 4, and because that T is
		 * the last section it gets the requested destination place. The result is two
		 * TripTransfers.
		 */
		public Journey(ApiFjJourney j, ImmutableList<ImmutableList<Place>> path, Context context)
		{
			// The first list of the path holds the origin candidates and the last list the
			// destination candidates; the journey's param indexes choose one from each.
			ImmutableList<Place> pathFrom = path.get(0);
			ImmutableList<Place> pathTo = path.get(path.size() - 1);

			int startIndex = 0;
			// A leading transfer's origin is replaced by the place the user asked for, not the
			// place the API reports.
			if (j.getSections().get(0) instanceof ApiFjTransfer)
			{
				ApiFjTransfer t = (ApiFjTransfer)j.getSections().get(0);
				// When the only section is a transfer, it spans the whole journey, so both of its
				// ends come from the requested places and the trip list stays empty.
				if (j.getSections().size() == 1)
					startTransfer = Transfer.createWithPlaceFromTo(t, 
							pathFrom.get(j.getFromParamIndex()),
							pathTo.get(j.getToParamIndex()));
				else
					startTransfer = Transfer.createWithPlaceFrom(t, pathFrom.get(j.getFromParamIndex()));
				// Makes the trip loop start past the consumed transfer.
				startIndex += 1;
			}
			else
			{
				startTransfer = null;
			}
				
			ImmutableList.Builder<TripTransfer> tripTransfers = new ImmutableList.Builder<TripTransfer>();

			// The loop index also advances inside the body when a transfer is consumed, so each
			// transfer is attached to the trip before it and never treated as a trip.
			for (int i = startIndex; i < j.getSections().size(); i++)
			{
				// Any section reached here that is not consumed as a transfer is cast to
				// ApiFjTripSection. Two trip sections in a row give the first one a null
				// transferAfter.
				Trip trip = new Trip((ApiFjTripSection)j.getSections().get(i), context);
				Transfer t = null;
				if (i + 1 < j.getSections().size() && j.getSections().get(i + 1) instanceof ApiFjTransfer)
				{
					i++;
					ApiFjTransfer fjt = (ApiFjTransfer)j.getSections().get(i);
					// Only a transfer that ends the journey receives the requested destination
					// place; transfers in the middle keep the API's places.
					if (i + 1 == j.getSections().size())
						t = Transfer.createWithPlaceTo(fjt, pathTo.get(j.getToParamIndex()));
					else
						t = Transfer.create(fjt);
				}
				tripTransfers.add(new TripTransfer(trip, t));
			}
			this.tripTransfers = tripTransfers.build();
			duration = j.getTimeSpan();
			distance = j.getDistance();
		}

		/**
		 * Value written first by save and matched by load; JourneyExt uses 1.
		 */
		static final int DISCRIMINATOR = 0;
		public static Journey load(ApiDataInput d)
		{
			// The discriminator is consumed here, so the subclass reader is called with
			// readDiscriminator false to avoid reading it a second time.
			switch (d.readInt())
			{
				// Layout: presence flag and optional start Transfer, the trip-pair count and that
				// many TripTransfer records, the duration in milliseconds, then the distance.
				case 0:
				{
					Transfer startTransfer;
					if (d.readBoolean())
						startTransfer = new Transfer(d);
					else
						startTransfer = null;
					TripTransfer[] tripTransfers = new TripTransfer[d.readInt()];
					for (int i = 0; i < tripTransfers.length; i++)
						tripTransfers[i] = TripTransfer.load(d);
					Duration du = new Duration(d.readLong());
					int distance = d.readInt();
					return new Journey(startTransfer, ImmutableList.copyOf(tripTransfers), du, distance);
				}
				// JourneyExt shares this layout after the discriminator but reads its elements as
				// TripExtTransfer.
				case 1: return JourneyExt.loadJourneyExt(d, false);
				// Any other discriminator means the stream is not in this format, and reading
				// stops with an exception.
				default: throw new RuntimeException();
			}
		}
		
		public void save(ApiDataOutput d, int flags)
		{
			save(d, flags, Journey.DISCRIMINATOR);
		}
		
		/**
		 * Shared writer for both journey kinds; the discriminator decides which reader load picks
		 * later. Order must match the case 0 branch of load and loadJourneyExt.
		 */
		protected void save(ApiDataOutput d, int flags, int discriminator)
		{
			d.write(discriminator);
			// The presence flag is written even when it is false, because load always reads it
			// before deciding whether a Transfer follows.
			if (d.write(startTransfer != null))
				startTransfer.save(d, flags);
			writeToDataOutput(d, flags, tripTransfers);
			d.write(duration.getMillis());
			d.write(distance);
		}

		/**
		 * Null for journeys that begin with a trip rather than a transfer.
		 */
		public Place getStartPlace()
		{
			return startTransfer != null ? startTransfer.getPlaceFrom() : null;
		}

		/**
		 * Taken from the from-stop of the first trip, or null when there are no trips.
		 */
		public Stop getStartStop()
		{
			return tripTransfers.size() > 0 ? tripTransfers.get(0).getTrip().getTripStopFrom().getStop() : null;
		}
		
		public Transfer getStartTransfer()
		{
			return startTransfer;
		}

		public ImmutableList<? extends TripTransfer> getTripTransfers()
		{
			return tripTransfers;
		}
		
		public Stop getEndStop()
		{
			return tripTransfers.size() > 0 ? tripTransfers.get(tripTransfers.size() - 1).getTrip().getTripStopTo().getStop() : null;
		}

		/**
		 * With no trips, the start transfer spans the whole journey and its destination is the end
		 * place. Otherwise the end place exists only when the last trip is followed by a transfer,
		 * and is null when the journey ends at a stop.
		 */
		public Place getEndPlace()
		{
			if (tripTransfers.size() == 0)
				return startTransfer.getPlaceTo();
			else if (tripTransfers.get(tripTransfers.size() - 1).getTransferAfter() != null)
				return tripTransfers.get(tripTransfers.size() - 1).getTransferAfter().getPlaceTo();
			else return null;
		}

		public Duration getDuration()
		{
			return duration;
		}

		public int getDistance()
		{
			return distance;
		}
		
		/**
		 * A negative distance counts as absent.
		 */
		public boolean hasDistance()
		{
			return this.distance >= 0;
		}

		
		/**
		 * Needs either a start transfer or at least one trip pair, since the first pair is read
		 * without a size check.
		 */
		public DateTime getDateTimeFrom()
		{
			return startTransfer != null ? startTransfer.getDateTimeFrom() : tripTransfers.get(0).getDateTimeFrom();
		}

		/**
		 * Ends with the last pair, which already reports the end of its trailing transfer when
		 * there is one, or with the start transfer when there are no trips.
		 */
		public DateTime getDateTimeTo()
		{
			return tripTransfers.size() > 0 ? 
					tripTransfers.get(tripTransfers.size() - 1).getDateTimeTo() : startTransfer.getDateTimeTo();
		}

		/**
		 * Skips pairs whose trip is null and keeps the journey order of the rest.
		 */
		public ImmutableList<Trip> extractAllTrips()
		{
			ImmutableList.Builder<Trip> trips = new ImmutableList.Builder<Trip>();
			for (TripTransfer t : getTripTransfers())
			{
				if (t.getTrip() != null)
					trips.add(t.getTrip());
			}
			return trips.build();
		}
		
		/**
		 * Joins each trip's description with a blank line in multiline mode or with "; "
		 * otherwise; no separator comes before the first entry.
		 */
		public String generateTextDesc(Context context, boolean multiline)
		{
			String ret = "";
			for (int i = 0; i < tripTransfers.size(); i++)
			{
				if (ret.length() > 0)
					ret += multiline ? "\n\n" : "; ";
				ret += tripTransfers.get(i).getTrip().generateTextDesc(context, multiline);
			}
			return ret;
		}
	}

	/**
	 * Journey whose trip pairs carry TripDetail trips, so the full stop lists and notes are
	 * available; it is written with discriminator 1.
	 */
	public static class JourneyExt extends Journey
	{
		public JourneyExt(Transfer startTransfer, ImmutableList<? extends TripExtTransfer> tripTransferExts, Duration du, int distance)
		{
			super(startTransfer, tripTransferExts, du, distance);
		}

		/**
		 * Pairs trip transfer i with tdfs entry i, so tdfs must hold at least one detail for each
		 * trip, in journey order. The start transfer, duration and distance are reused as they
		 * are.
		 */
		public static JourneyExt create(Journey journey, ImmutableList<ApiTripDetail> tdfs, Context context)
		{
			ImmutableList.Builder<TripExtTransfer> b = new ImmutableList.Builder<TripExtTransfer>(); 
			for (int i = 0; i < journey.getTripTransfers().size(); i++)
			{
				TripTransfer t = journey.getTripTransfers().get(i);
				// Each Trip is widened into a TripDetail by merging it with the matching API
				// detail; the transfer after it is kept.
				b.add(new TripExtTransfer(new TripDetail(t.getTrip(), tdfs.get(i), context), journey.getTripTransfers().get(i).getTransferAfter()));
			}
			return new JourneyExt(journey.getStartTransfer(), b.build(), journey.getDuration(), journey.getDistance());
		}

		static final int DISCRIMINATOR = 1;
		/**
		 * Goes through Journey.load, so a stream whose discriminator is 0 yields a plain Journey
		 * and the cast fails.
		 */
		public static JourneyExt loadJourneyExt(ApiDataInput d) { return (JourneyExt)load(d); }
		/**
		 * Reads the same body as Journey.load case 0, except that each element is read as a
		 * TripExtTransfer.
		 */
		static JourneyExt loadJourneyExt(ApiDataInput d, boolean readDiscriminator)
		{
			// Only callers that have not already consumed the discriminator pass true; a mismatch
			// aborts the read.
			if (readDiscriminator && d.readInt() != JourneyExt.DISCRIMINATOR)
				throw new RuntimeException();
			Transfer startTransfer;
			if (d.readBoolean())
				startTransfer = new Transfer(d);
			else
				startTransfer = null;
			TripExtTransfer[] tripTransferExts = new TripExtTransfer[d.readInt()];
			for (int i = 0; i < tripTransferExts.length; i++)
				tripTransferExts[i] = TripExtTransfer.loadTripExtTransfer(d);
			Duration du = new Duration(d.readLong());
			int distance = d.readInt();
			return new JourneyExt(startTransfer, ImmutableList.copyOf(tripTransferExts), du, distance);
		}

		/**
		 * Reuses the Journey writer and changes only the discriminator, so the body layout of the
		 * two journey kinds stays identical.
		 */
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			super.save(d, flags, JourneyExt.DISCRIMINATOR);
		}
		
		/**
		 * The cast holds because the only constructor takes a list of TripExtTransfer.
		 */
		@Override
		public ImmutableList<? extends TripExtTransfer> getTripTransfers()
		{
			return (ImmutableList<? extends TripExtTransfer>)super.getTripTransfers();
		}

		/**
		 * Adds note keys for every trip in journey order; the order decides the numbers NoteKeys
		 * assigns.
		 */
		public void addNoteKeysExt(NoteKeys.Builder b)
		{
			for (TripExtTransfer t : getTripTransfers())
			{
				t.getTrip().addNoteKeysExt(b);
			}
		}
	}
	
	/**
	 * One trip together with the transfer that follows it, which is null when the next leg is
	 * another trip or when the journey ends at a stop.
	 */
	public static class TripTransfer extends ApiParcelable
	{
		public static final Parcelable.Creator<TripTransfer> CREATOR = new Parcelable.Creator<TripTransfer>()
		{
			public TripTransfer createFromParcel(Parcel p)
			{
				ApiParcelWrp w = new ApiParcelWrp(p, false);
				return load(w);
			}

			public TripTransfer[] newArray(int size)
			{
				return new TripTransfer[size];
			}
		};

		private final Trip trip;
		private final Transfer transferAfter;

		public TripTransfer(Trip trip, Transfer transferAfter)
		{
			this.trip = trip;
			this.transferAfter = transferAfter;
		}

		static final int DISCRIMINATOR = 0;
		/**
		 * Discriminator 0 is a plain pair, 1 is a TripExtTransfer; any other value throws.
		 */
		public static TripTransfer load(ApiDataInput d)
		{
			switch (d.readInt())
			{
				// Java evaluates arguments from left to right, so the trip is read in full before
				// the transfer's presence flag, matching save.
				case 0: return new TripTransfer(Trip.load(d), d.readBoolean() ? new Transfer(d) : null);
				case 1: return TripExtTransfer.loadTripExtTransfer(d, false);
				default: throw new RuntimeException();
			}
		}
		
		@Override
		public void save(ApiDataOutput d, int flags) { save(d, flags, TripTransfer.DISCRIMINATOR); }

		/**
		 * Layout: discriminator, the trip's own record (which carries its own discriminator), then
		 * a presence flag and the optional Transfer.
		 */
		protected void save(ApiDataOutput d, int flags, int discriminator)
		{
			d.write(discriminator);
			trip.save(d, flags);
			if (d.write(transferAfter != null))
				transferAfter.save(d, flags);
		}

		public Trip getTrip()
		{
			return trip;
		}

		public Transfer getTransferAfter()
		{
			return transferAfter;
		}

		public DateTime getDateTimeFrom()
		{
			return trip.getDateTimeFrom();
		}

		/**
		 * Covers the trailing transfer too, so a pair ends where its transfer ends.
		 */
		public DateTime getDateTimeTo()
		{
			return transferAfter != null ? transferAfter.getDateTimeTo() : trip.getDateTimeTo();
		}
	}

	/**
	 * Pair whose trip is a TripExt; it is written with discriminator 1.
	 */
	public static class TripExtTransfer extends TripTransfer
	{
		public TripExtTransfer(TripExt trip, Transfer transferAfter)
		{
			super(trip, transferAfter);
		}

		static final int DISCRIMINATOR = 1;
		/**
		 * Dispatches through TripTransfer.load, so a record with discriminator 0 fails the cast.
		 */
		public static TripExtTransfer loadTripExtTransfer(ApiDataInput d) { return (TripExtTransfer)load(d); }
		static TripExtTransfer loadTripExtTransfer(ApiDataInput d, boolean readDiscriminator)
		{
			if (readDiscriminator && d.readInt() != TripExtTransfer.DISCRIMINATOR)
				throw new RuntimeException();
			// Trip.load picks the trip subclass from the trip's own discriminator, and the cast
			// then requires TripExt or TripDetail.
			return new TripExtTransfer((TripExt)Trip.load(d), d.readBoolean() ? new Transfer(d) : null);
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			super.save(d, flags, TripExtTransfer.DISCRIMINATOR);
		}
		
		/**
		 * Safe cast in practice because the constructor accepts only a TripExt.
		 */
		@Override
		public TripExt getTrip()
		{
			return (TripExt)super.getTrip();
		}
	}

	/**
	 * Immutable leg between two places with its times, duration and distance; used for the start
	 * of a journey and between trips.
	 */
	public static class Transfer extends ApiParcelable
	{
		public static final Parcelable.Creator<Transfer> CREATOR = new Parcelable.Creator<Transfer>()
		{
			public Transfer createFromParcel(Parcel p)
			{
				ApiParcelWrp w = new ApiParcelWrp(p, false);
				return new Transfer(w);
			}

			public Transfer[] newArray(int size)
			{
				return new Transfer[size];
			}
		};
		
		private final Place placeFrom;
		private final Place placeTo;
		private final DateTime dateTimeFrom;
		private final DateTime dateTimeTo;
		private final Duration duration;
		private final int distance;
		
		public Transfer(Place placeFrom, Place placeTo, DateTime dateTimeFrom, DateTime dateTimeTo, Duration duration, int distance)
		{
			this.placeFrom = placeFrom;
			this.placeTo = placeTo;
			this.dateTimeFrom = dateTimeFrom;
			this.dateTimeTo = dateTimeTo;
			this.duration = duration;
			this.distance = distance;
		}
		
		/**
		 * Reads fields in the order save writes them. Times come back as epoch milliseconds, and
		 * Joda's DateTime(long) places them in the default time zone, so only the instant
		 * round-trips.
		 */
		public Transfer(ApiDataInput d)
		{
			this.placeFrom = Place.create(d);
			this.placeTo = Place.create(d);
			this.dateTimeFrom = new DateTime(d.readLong());
			this.dateTimeTo = new DateTime(d.readLong());
			this.duration = new Duration(d.readLong());
			this.distance = d.readInt();
		}
		
		/**
		 * Both places must be non-null, since each is saved without a presence flag.
		 */
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			placeFrom.save(d, flags);
			placeTo.save(d, flags);
			d.write(dateTimeFrom.getMillis());
			d.write(dateTimeTo.getMillis());
			d.write(duration.getMillis());
			d.write(distance);
		}
		
		/**
		 * Times, duration and distance come from the API transfer; only the two places can be
		 * overridden by the caller.
		 */
		public static Transfer createWithPlaceFromTo(ApiFjTransfer t, Place from, Place to)
		{
			return new Transfer(from, to, t.getInDateTime(), t.getOutDateTime(), t.getTimeSpan(), t.getDistance());
		}

		/**
		 * Uses the API's own in and out places for both ends; suited to transfers between two
		 * trips.
		 */
		public static Transfer create(ApiFjTransfer t)
		{
			return createWithPlaceFromTo(t,
							Place.create(t.getInPlace()),
							Place.create(t.getOutPlace()));
		}
		
		/**
		 * Replaces only the origin, as for a journey's first transfer.
		 */
		public static Transfer createWithPlaceFrom(ApiFjTransfer t, Place from)
		{
			return createWithPlaceFromTo(t, from, Place.create(t.getOutPlace()));
		}

		/**
		 * Replaces only the destination, as for a journey's last transfer.
		 */
		public static Transfer createWithPlaceTo(ApiFjTransfer t, Place to)
		{
			return createWithPlaceFromTo(t, Place.create(t.getInPlace()), to);
		}

		public Place getPlaceFrom()
		{
			return placeFrom;
		}

		public Place getPlaceTo()
		{
			return placeTo;
		}
		
		public DateTime getDateTimeFrom()
		{
			return dateTimeFrom;
		}

		public DateTime getDateTimeTo()
		{
			return dateTimeTo;
		}
		
		public Duration getDuration()
		{
			return duration;
		}
		
		public int getDistance()
		{
			return distance;
		}

		/**
		 * A negative distance counts as absent.
		 */
		public boolean hasDistance()
		{
			return this.distance >= 0;
		}
	}
	
	/**
	 * Immutable view of a vehicle trip between a boarding stop and an alighting stop, together
	 * with the trip's first and last stops for context.
	 */
	public static class Trip extends ApiParcelable
	{
		public static final Parcelable.Creator<Trip> CREATOR = new Parcelable.Creator<Trip>()
		{
			public Trip createFromParcel(Parcel p)
			{
				ApiParcelWrp w = new ApiParcelWrp(p, false);
				return load(w);
			}

			public Trip[] newArray(int size)
			{
				return new Trip[size];
			}
		};
		
		private final String ttIdent;
		private final Bitmap tripIcon;
		private final int tripColor;
		private final String tripAbbrev;
		private final String tripName;
		private final String tripId;
		/**
		 * tripStopFirst and tripStopLast are the ends of the whole trip; tripStopFrom and
		 * tripStopTo are where the journey boards and leaves. When From's index is greater than
		 * To's, the trip is treated as reversed.
		 */
		private final TripStop tripStopFirst;
		private final TripStop tripStopLast;
		private final TripStop tripStopFrom;
		private final TripStop tripStopTo;
		private final Duration duration;
		private final int distance;
		private final boolean hasDelayInfo;
		
		public Trip(String ttIdent, Bitmap tripIcon, int tripColor, String tripAbbrev, String tripName, String tripId,
				TripStop tripStopFirst, TripStop tripStopLast, TripStop tripStopFrom, TripStop tripStopTo, Duration duration, int distance,
				boolean hasDelayInfo)
		{
			this.ttIdent = ttIdent;
			this.tripIcon = tripIcon;
			this.tripColor = tripColor;
			this.tripAbbrev = tripAbbrev;
			this.tripName = tripName;
			this.tripId = tripId;
			this.tripStopFirst = tripStopFirst;
			this.tripStopLast = tripStopLast;
			this.tripStopFrom = tripStopFrom;
			this.tripStopTo = tripStopTo;
			this.duration = duration;
			this.distance = distance;
			this.hasDelayInfo = hasDelayInfo;
		}
		
		/**
		 * Built from a journey-search section. All four stops use the section's departure date as
		 * the base for their times.
		 */
		public Trip(ApiFjTripSection t, Context context)
		{
			this.ttIdent = t.getTrip().getTtIdent();
			this.tripIcon = t.getTrip().getVehicle().getVehicleCat().getIcon();
			this.tripColor = generateTripColor(t.getTrip(), context);
			this.tripAbbrev = generateTripAbbrev(t.getTrip());
			this.tripName = t.getTrip().getName();
			this.tripId = t.getTrip().getId();
			this.tripStopFirst = new TripStop(t.getTrip().getTripStopFirst(), t.getDepartureDate(), context);
			this.tripStopLast = new TripStop(t.getTrip().getTripStopLast(), t.getDepartureDate(), context);
			this.tripStopFrom = new TripStop(t.getInTripStop(), t.getDepartureDate(), context);
			this.tripStopTo = new TripStop(t.getOutTripStop(), t.getDepartureDate(), context);
			this.duration = t.getTimeSpan();
			this.distance = t.getDistance();
			this.hasDelayInfo = t.getTrip().getHasDelayInfo();
		}
		
		/**
		 * Same mapping for a departure-board trip, which uses its stop and its direction stop as
		 * the from and to stops.
		 */
		public Trip(ApiFdTrip t, Context context)
		{
			this.ttIdent = t.getTrip().getTtIdent();
			this.tripIcon = t.getTrip().getVehicle().getVehicleCat().getIcon();
			this.tripColor = generateTripColor(t.getTrip(), context);
			this.tripAbbrev = generateTripAbbrev(t.getTrip());
			this.tripName = t.getTrip().getName();
			this.tripId = t.getTrip().getId();
			this.tripStopFirst = new TripStop(t.getTrip().getTripStopFirst(), t.getTripDepartureDate(), context);
			this.tripStopLast = new TripStop(t.getTrip().getTripStopLast(), t.getTripDepartureDate(), context);
			this.tripStopFrom = new TripStop(t.getTripStop(), t.getTripDepartureDate(), context);
			this.tripStopTo = new TripStop(t.getDirTripStop(), t.getTripDepartureDate(), context);
			this.duration = t.getDuration();
			this.distance = t.getDistance();
			this.hasDelayInfo = t.getTrip().getHasDelayInfo();
		}
		
		static final int DISCRIMINATOR = 0;
		/**
		 * Discriminator 0 is a plain Trip, 1 a TripExt and 2 a TripDetail; the subclass readers
		 * expect it to be already consumed.
		 */
		public static Trip load(ApiDataInput d)
		{
			switch (d.readInt())
			{
				// Arguments are evaluated from left to right, which reproduces the field order of
				// save exactly.
				case 0: return new Trip(d.readString(), d.readBitmap(), d.readInt(), d.readString(), d.readString(), d.readString(), 
						new TripStop(d), new TripStop(d), new TripStop(d), new TripStop(d), new Duration(d.readLong()), d.readInt(), d.readBoolean());
				case 1: return TripExt.loadTripExt(d, false);
				case 2: return TripDetail.loadTripDetail(d, false);
				default: throw new RuntimeException();
			}
		}
		
		/**
		 * Writes discriminator 0 first. TripExt and TripDetail override this with their own
		 * layouts and do not call it.
		 */
		public void save(ApiDataOutput d, int flags)
		{
			d.write(Trip.DISCRIMINATOR);
			d.write(ttIdent);
			d.write(tripIcon, flags);
			d.write(tripColor);
			d.write(tripAbbrev);
			d.write(tripName);
			d.write(tripId);
			tripStopFirst.save(d, flags);
			tripStopLast.save(d, flags);
			tripStopFrom.save(d, flags);
			tripStopTo.save(d, flags);
			d.write(duration.getMillis());
			d.write(distance);
			d.write(hasDelayInfo);
		}

		public String getTtIdent() { return ttIdent; }
		public Bitmap getTripIcon() { return tripIcon; }
		public int getTripColor() { return tripColor; }
		public String getTripAbbrev() { return tripAbbrev; }
		public String getTripName() { return tripName; }
		public String getTripId() { return tripId; }
		public TripStop getTripStopFirst() { return tripStopFirst; }
		public TripStop getTripStopLast() { return tripStopLast; }
		public TripStop getTripStopFrom() { return tripStopFrom; }
		public TripStop getTripStopTo() { return tripStopTo; }
		/**
		 * For a reversed trip the boarding stop lies later on the route, so the journey starts at
		 * that stop's arrival time and ends at the other stop's departure time.
		 */
		public DateTime getDateTimeFrom() { return isReversed() ? tripStopFrom.getArrivalTime() : tripStopFrom.getDepartureTime(); }
		public DateTime getDateTimeTo() { return isReversed() ? tripStopTo.getDepartureTime() : tripStopTo.getArrivalTime(); }
		public Duration getDuration() { return duration; }
		public int getDistance() { return distance; }
		public boolean getHasDelayInfo() { return hasDelayInfo; }
		
		/**
		 * True only when delay data exists and the current time lies strictly between the first
		 * stop's departure and the last stop's arrival.
		 */
		public boolean canGetDelayNow()
		{
			if (hasDelayInfo)
			{
				DateTime now = new DateTime();
				return now.isAfter(tripStopFirst.getDepartureTime()) && now.isBefore(tripStopLast.getArrivalTime());
			}
			else
			{
				return false;
			}

		}
		
		public boolean hasDistance()
		{
			return this.distance >= 0;
		}
		
		/**
		 * Example: from-stop index 7 and to-stop index 3 make the trip reversed; equal indexes do
		 * not.
		 */
		public boolean isReversed()
		{
			return tripStopFrom.getIndex() > tripStopTo.getIndex();
		}

		/**
		 * Returns this same instance when the trip is not reversed; otherwise returns a copy with
		 * from and to swapped so that from comes first on the route.
		 */
		public Trip cloneNotReversed()
		{
			return isReversed() ? new Trip(ttIdent, tripIcon, tripColor, tripAbbrev, tripName, tripId, tripStopFirst, tripStopLast,
					tripStopTo, tripStopFrom, duration, distance, hasDelayInfo) : this;
		}

		/**
		 * Always prints the earlier stop on the route first, even for reversed trips, giving
		 * "<name>: <stop> <time> -> <stop> <time>" on one line, or the same parts on three lines.
		 */
		public String generateTextDesc(Context context, boolean multiline)
		{
			TripStop from = isReversed() ? tripStopTo : tripStopFrom;
			TripStop to = isReversed() ? tripStopFrom : tripStopTo;
				
			return tripName + ":" + (multiline ? "\n" : " ") +
					from.getStop().getName() + " " + Utility.getTimeToString(context, from.getDepartureTime()) + (multiline ? "\n" : " -> ") +
					to.getStop().getName() + " " + Utility.getTimeToString(context, to.getArrivalTime());
		}

		/**
		 * Builds a short label from the vehicle abbreviation and the second word of the trip name.
		 * Example: abbreviation "Bus" with the name "Bus 123" gives "123", because the generic
		 * abbreviation is dropped.
		 */
		private static String generateTripAbbrev(ApiTrip t)
		{
			// The comparison is case-insensitive, but an abbreviation that is kept retains its
			// original case.
			String tripAbbrev = t.getVehicle().getAbbrev().toLowerCase();
			if (tripAbbrev.equals("tram") ||
				tripAbbrev.equals("ntram") ||
				tripAbbrev.equals("bus") ||
				tripAbbrev.equals("regbus") ||
				tripAbbrev.equals("nbus") ||
				tripAbbrev.equals("škbus") ||
				tripAbbrev.equals("sml") ||
				tripAbbrev.equals("invbus") ||
				tripAbbrev.equals("metro") ||
				tripAbbrev.equals("trol") ||
				tripAbbrev.equals("bus") ||
				tripAbbrev.equals("lan") ||
				tripAbbrev.equals("loď") ||
				tripAbbrev.equals("elektr"))
				tripAbbrev = "";
			else
				tripAbbrev = t.getVehicle().getAbbrev();
			
			// Splits on single spaces. A one-word name adds nothing, so an unrecognised
			// abbreviation is returned unchanged.
			String[] parts = t.getName().split(" ");
			if (parts.length > 1)
			{
				if (tripAbbrev != "")
					tripAbbrev += " ";
				tripAbbrev += parts[1];
			}
			return tripAbbrev;
		}
		
		/**
		 * Metro lines whose second name word is A, B or C get fixed resource colors; every other
		 * trip, including metro with other line letters, uses its vehicle category color.
		 */
		private static int generateTripColor(ApiTrip t, Context context)
		{
			String tripAbbrev = t.getVehicle().getAbbrev().toLowerCase();
			if (tripAbbrev.equals("metro"))
			{
				String[] parts = t.getName().split(" ");
				if (parts.length > 1)
				{
					if (parts[1].equals("A"))
						return context.getResources().getColor(R.color.text_color_green);
					else if (parts[1].equals("B"))
						return context.getResources().getColor(R.color.text_color_yellow);
					else if (parts[1].equals("C"))
						return context.getResources().getColor(R.color.text_color_red);
				}
			}
			
			return t.getVehicle().getVehicleCat().getColor();
		}

	}
	
	/**
	 * Trip that also keeps the stops from boarding to alighting, the route points along that
	 * stretch, and the trip notes.
	 */
	public static class TripExt extends Trip
	{
		/**
		 * Lazily built cache filled by generateTripNameWithNotes; it is not saved.
		 */
		private Spanned tripNameWithNotes;
		private final ImmutableList<TripStop> intermediateTripStops;
		/**
		 * Route points for the stretch, or null when the trip has none; on load, both this list
		 * and the next one are either present or null together.
		 */
		private final ImmutableList<Location> intermTripStopsIntermPoints;
		/**
		 * For each intermediate stop, the position of its point in intermTripStopsIntermPoints; it
		 * must be as long as intermediateTripStops, because load reads one int per stop without a
		 * count.
		 */
		private final ImmutableList<Integer> intermTripStopsToIntermPoints;
		private final ImmutableList<TripNote> tripNotes;
		
		/**
		 * The from and to stops are derived as the first and last intermediate stops, so that list
		 * must not be empty.
		 */
		public TripExt(String ttIdent, Bitmap tripIcon, int tripColor, String tripAbbrev, String tripName, String tripId,
				Duration duration, int distance, boolean hasDelayInfo,
				TripStop tripStopFirst, TripStop tripStopLast, ImmutableList<TripStop> intermediateTripStops,
				ImmutableList<Location> intermTripStopsIntermPoints, ImmutableList<Integer> intermTripStopsToIntermPoints, ImmutableList<TripNote> tripNotes)
		{
			super(ttIdent, tripIcon, tripColor, tripAbbrev, tripName, tripId, tripStopFirst, tripStopLast,
					intermediateTripStops.get(0), intermediateTripStops.get(intermediateTripStops.size() - 1), duration, distance, hasDelayInfo);
			this.intermediateTripStops = intermediateTripStops;
			this.intermTripStopsIntermPoints = intermTripStopsIntermPoints;
			this.intermTripStopsToIntermPoints = intermTripStopsToIntermPoints; 
			this.tripNotes = tripNotes;
		}

		static final int DISCRIMINATOR = 1;
		public static TripExt loadTripExt(ApiDataInput d) { return (TripExt)load(d); }
		/**
		 * Reads the layout of TripExt.save, which differs from Trip's: duration, distance and the
		 * delay flag come before the stops.
		 */
		static TripExt loadTripExt(ApiDataInput d, boolean readDiscriminator)
		{
			if (readDiscriminator && d.readInt() != TripExt.DISCRIMINATOR)
				throw new RuntimeException();
			String ttIdent = d.readString();
			Bitmap tripIcon = d.readBitmap();
			int tripColor = d.readInt();
			String tripAbbrev = d.readString();
			String tripName = d.readString();
			String tripId = d.readString();
			Duration duration = new Duration(d.readLong());
			int distance = d.readInt();
			boolean hasDelayInfo = d.readBoolean();
			TripStop tripStopFirst = new TripStop(d);
			TripStop tripStopLast = new TripStop(d);
			TripStop[] intermediateTripStops = new TripStop[d.readInt()];
			for (int i = 0; i < intermediateTripStops.length; i++)
				intermediateTripStops[i] = new TripStop(d);

			ImmutableList<Location> intermTripStopsIntermPoints;
			ImmutableList<Integer> intermTripStopsToIntermPoints;
			// A presence flag guards the point data; when it is false, both lists stay null.
			if (d.readBoolean())
			{
				Location[] bdIntermTripStopsIntermPoints = new Location[d.readInt()];
				for (int i = 0; i < bdIntermTripStopsIntermPoints.length; i++)
					bdIntermTripStopsIntermPoints[i] = new Location(d);
				// The number of mapping ints equals the stop count read above, not a separately
				// stored count.
				Integer[] bdIntermTripStopsToIntermPoints = new Integer[intermediateTripStops.length];
				for (int i = 0; i < bdIntermTripStopsToIntermPoints.length; i++)
					bdIntermTripStopsToIntermPoints[i] = d.readInt();

				intermTripStopsIntermPoints = ImmutableList.copyOf(bdIntermTripStopsIntermPoints);
				intermTripStopsToIntermPoints = ImmutableList.copyOf(bdIntermTripStopsToIntermPoints);
			}
			else
			{
				intermTripStopsIntermPoints = null;
				intermTripStopsToIntermPoints = null;
			}

			// Notes are always present as a counted list, which may be empty.
			TripNote[] tripNotes = new TripNote[d.readInt()];
			for (int i = 0; i < tripNotes.length; i++)
				tripNotes[i] = new TripNote(d);

			return new TripExt(ttIdent, tripIcon, tripColor, tripAbbrev, tripName, tripId, duration, distance, hasDelayInfo,
				tripStopFirst, tripStopLast, ImmutableList.copyOf(intermediateTripStops),
				intermTripStopsIntermPoints, intermTripStopsToIntermPoints, ImmutableList.copyOf(tripNotes));
		}

		/**
		 * Does not write the from and to stops separately, because the constructor rebuilds them
		 * from the intermediate list.
		 */
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(TripExt.DISCRIMINATOR);
			d.write(getTtIdent());
			d.write(getTripIcon(), flags);
			d.write(getTripColor());
			d.write(getTripAbbrev());
			d.write(getTripName());
			d.write(getTripId());
			d.write(getDuration().getMillis());
			d.write(getDistance());
			d.write(getHasDelayInfo());

			getTripStopFirst().save(d, flags);
			getTripStopLast().save(d, flags);

			writeToDataOutput(d, flags, intermediateTripStops);
			// The mapping is written without a count; load relies on its length matching the
			// intermediate stop count.
			if (d.write(intermTripStopsIntermPoints != null))
			{
				writeToDataOutput(d, flags, intermTripStopsIntermPoints);
				for (int i = 0; i < intermTripStopsToIntermPoints.size(); i++)
					d.write(intermTripStopsToIntermPoints.get(i).intValue());
			}
			writeToDataOutput(d, flags, tripNotes);
		}
		
		public ImmutableList<TripStop> getIntermediateTripStops() { return intermediateTripStops; }
		public ImmutableList<Location> getIntermTripStopsIntermPoints() { return intermTripStopsIntermPoints; }
		public ImmutableList<Integer> getIntermTripStopsToIntermPoints() { return intermTripStopsToIntermPoints; }
		public ImmutableList<TripNote> getTripNotes() { return tripNotes; }

		/**
		 * Builds the trip name in bold followed by the displayable note symbols, and keeps the
		 * result so that later calls return it regardless of the context they pass.
		 */
		public Spanned generateTripNameWithNotes(final Context context)
		{
			if (tripNameWithNotes == null)
			{
				// The name is inserted into the HTML as it is, without escaping.
				StringBuilder b = new StringBuilder("<b>" + getTripName() + "</b>");
				List<BitmapDrawable> imgsBuilder = new ArrayList<BitmapDrawable>();
				boolean firstNote = true;
				for (int i = 0; i < tripNotes.size(); i++)
				{
					if (tripNotes.get(i).getShowSymbol())
					{
						String htmlSymbol = tripNotes.get(i).getHtmlSymbol(context, imgsBuilder);
						if (htmlSymbol.length() > 0)
						{
							// The first symbol is separated by a non-breaking space plus a space,
							// and later ones by a single space.
							b.append(firstNote ? "&nbsp; " : " ");
							b.append(htmlSymbol);
							firstNote = false;
						}
					}
				}
				final ImmutableList<BitmapDrawable> imgs = ImmutableList.copyOf(imgsBuilder);
				// Image symbols are emitted as img tags whose src is their index in imgs, so the
				// getter resolves them by parsing src as an int.
				return tripNameWithNotes = Style.fromHtmlWithTtFontSpans(context, b.toString(), new Html.ImageGetter()
				{
					@Override
					public Drawable getDrawable(String source)
					{
						int index = Integer.parseInt(source);
						return imgs.get(index);
					}
				});
			}
			else
			{
				return tripNameWithNotes;
			}
		}
		
		/**
		 * Order is trip notes, then the POI notes of each intermediate stop, then each stop's own
		 * notes; NoteKeys numbers entries in insertion order, so changing this order changes their
		 * numbers.
		 */
		public void addNoteKeysExt(NoteKeys.Builder b)
		{
			for (TripNote n : tripNotes)
			{
				n.addNoteKey(b);
			}
			for (TripStop t : intermediateTripStops)
			{
				t.getStop().getPoi().addNoteKeys(b);
			}
			for (TripStop t : intermediateTripStops)
			{
				t.addNoteKeys(b);
			}
		}
	}
	
	/**
	 * TripExt that also keeps the trip's full stop list and route points; the intermediate lists
	 * of the superclass are slices of them cut between the boarding and alighting indexes.
	 */
	public static class TripDetail extends TripExt
	{
		/**
		 * Every stop of the trip in route order; the slice indexes refer to positions in this
		 * list.
		 */
		private final ImmutableList<TripStop> tripStops;
		private final ImmutableList<Location> intermPoints;
		private final ImmutableList<Integer> tripStopsToIntermPoints;
		
		/**
		 * tripStopIndexFrom and tripStopIndexTo may come in either order and are clamped at 0; the
		 * three slices are computed from them before the superclass stores them.
		 */
		public TripDetail(String ttIdent, Bitmap tripIcon, int tripColor, String tripAbbrev, String tripName, String tripId, 
				Duration duration, int distance, boolean hasDelayInfo,
				ImmutableList<TripStop> tripStops, int tripStopIndexFrom, int tripStopIndexTo,
				ImmutableList<Location> intermPoints, ImmutableList<Integer> tripStopsToIntermPoints, ImmutableList<TripNote> tripNotes)
		{
			super(ttIdent, tripIcon, tripColor, tripAbbrev, tripName, tripId,
					duration, distance, hasDelayInfo, tripStops.get(0), tripStops.get(tripStops.size() - 1),
					createIntermediateTripStops(tripStops, tripStopIndexFrom, tripStopIndexTo),
					createIntermTripStopsIntermPoints(intermPoints, tripStopsToIntermPoints, tripStopIndexFrom, tripStopIndexTo),
					createIntermTripStopsToIntermPoints(tripStopsToIntermPoints, tripStopIndexFrom, tripStopIndexTo),
					tripNotes);
					
			this.tripStops = tripStops;
			this.intermPoints = intermPoints;
			this.tripStopsToIntermPoints = tripStopsToIntermPoints;
		}
		
		/**
		 * Merges a Trip with its API detail. The not-reversed copy ensures that the from index is
		 * not greater than the to index. Stops, points and notes come from the detail, and the
		 * other fields from the trip.
		 */
		public TripDetail(Trip trip, ApiTripDetail tdf, Context context)
		{
			this(trip.cloneNotReversed().getTtIdent(),
					trip.cloneNotReversed().getTripIcon(),
					trip.cloneNotReversed().getTripColor(),
					trip.cloneNotReversed().getTripAbbrev(),
					trip.cloneNotReversed().getTripName(),
					trip.cloneNotReversed().getTripId(),
					trip.cloneNotReversed().getDuration(),
					trip.cloneNotReversed().getDistance(),
					trip.cloneNotReversed().getHasDelayInfo(),
					convertApiTripStops(trip.cloneNotReversed(), tdf.getTripStops(), context),
					trip.cloneNotReversed().getTripStopFrom().getIndex(),
					trip.cloneNotReversed().getTripStopTo().getIndex(),
					convertApiLocPointList(tdf.getIntermPoints()),
					tdf.getTripStopsToIntermPoints(),
					convertApiTripNotes(tdf.getTripNotes(), context));
		}
		
		static final int DISCRIMINATOR = 2;
		public static TripDetail loadTripDetail(ApiDataInput d) { return (TripDetail)load(d); }
		/**
		 * Reads the full stop list and the two indexes rather than the slices; the constructor
		 * recomputes the intermediate data from them.
		 */
		static TripDetail loadTripDetail(ApiDataInput d, boolean readDiscriminator)
		{
			int i;
			if (readDiscriminator && d.readInt() != TripDetail.DISCRIMINATOR)
				throw new RuntimeException();
			String ttIdent = d.readString();
			Bitmap tripIcon = d.readBitmap();
			int tripColor = d.readInt();
			String tripAbbrev = d.readString();
			String tripName = d.readString();
			String tripId = d.readString();
			Duration duration = new Duration(d.readLong());
			int distance = d.readInt();
			boolean hasDelayInfo = d.readBoolean();
			
			TripStop[] tripStops = new TripStop[d.readInt()];
			for (i = 0; i < tripStops.length; i++)
				tripStops[i] = new TripStop(d);
			
			// These are the stored from and to stop indexes, used as positions in tripStops to cut
			// the slices again.
			int tripStopIndexFrom = d.readInt();
			int tripStopIndexTo = d.readInt();
			
			ImmutableList<Location> intermPoints;
			ImmutableList<Integer> tripStopsToIntermPoints;
			if (d.readBoolean())
			{
				Location[] bdIntermTripStopsIntermPoints = new Location[d.readInt()];
				for (i = 0; i < bdIntermTripStopsIntermPoints.length; i++)
					bdIntermTripStopsIntermPoints[i] = new Location(d);
				// One mapping int per stop in the full list, with no stored count.
				Integer[] bdIntermTripStopsToIntermPoints = new Integer[tripStops.length];
				for (i = 0; i < bdIntermTripStopsToIntermPoints.length; i++)
					bdIntermTripStopsToIntermPoints[i] = d.readInt();

				intermPoints = ImmutableList.copyOf(bdIntermTripStopsIntermPoints);
				tripStopsToIntermPoints = ImmutableList.copyOf(bdIntermTripStopsToIntermPoints);
			}
			else
			{
				intermPoints = null;
				tripStopsToIntermPoints = null;
			}

			TripNote[] tripNotes = new TripNote[d.readInt()];
			for (i = 0; i < tripNotes.length; i++)
				tripNotes[i] = new TripNote(d);
			
			return new TripDetail(ttIdent, tripIcon, tripColor, tripAbbrev, tripName, tripId, duration, distance, hasDelayInfo,
					ImmutableList.copyOf(tripStops), tripStopIndexFrom, tripStopIndexTo,
					intermPoints, tripStopsToIntermPoints, ImmutableList.copyOf(tripNotes));
		}
		
		/**
		 * Unlike TripExt.save, this writes the full stops and points, so the intermediate slices
		 * are never written.
		 */
		public void save(ApiDataOutput d, int flags)
		{
			d.write(TripDetail.DISCRIMINATOR);
			
			d.write(getTtIdent());
			d.write(getTripIcon(), flags);
			d.write(getTripColor());
			d.write(getTripAbbrev());
			d.write(getTripName());
			d.write(getTripId());
			d.write(getDuration().getMillis());
			d.write(getDistance());
			d.write(getHasDelayInfo());

			writeToDataOutput(d, flags, tripStops);
			
			// The boarding and alighting indexes are taken from the from and to stops the
			// superclass derived, and load uses them to cut the slices again.
			d.write(getTripStopFrom().getIndex());
			d.write(getTripStopTo().getIndex());

			// The full mapping is written without a count, because load reads one int per full
			// stop.
			if (d.write(intermPoints != null))
			{
				writeToDataOutput(d, flags, intermPoints);
				for (int i = 0; i < tripStopsToIntermPoints.size(); i++)
					d.write(tripStopsToIntermPoints.get(i).intValue());
			}
			writeToDataOutput(d, flags, getTripNotes());
		}
		
		public ImmutableList<TripStop> getTripStops() { return tripStops; }
		public ImmutableList<Location> getIntermPoints() { return intermPoints; }
		public ImmutableList<Integer> getTripStopsToIntermPoints() { return tripStopsToIntermPoints; }
		
		/**
		 * Every stop's times are built on the midnight of the trip's first departure, so a trip
		 * running past midnight depends on the API's times to carry over.
		 */
		private static ImmutableList<TripStop> convertApiTripStops(Trip trip, ImmutableList<ApiTripStop> tripStops, Context context)
		{
			ImmutableList.Builder<TripStop> ret = new ImmutableList.Builder<TripStop>();
			for (int i = 0; i < tripStops.size(); i++)
			{
				ret.add(new TripStop(tripStops.get(i), trip.getTripStopFirst().getDepartureTime().toDateMidnight(), context));
			}
			return ret.build();
		}
		
		private static ImmutableList<TripNote> convertApiTripNotes(ImmutableList<ApiTripNote> tripNotes, Context context)
		{
			ImmutableList.Builder<TripNote> ret = new ImmutableList.Builder<TripNote>();
			for (int i = 0; i < tripNotes.size(); i++)
			{
				ret.add(new TripNote(tripNotes.get(i), context));
			}
			return ret.build();
		}

		/**
		 * Passes null through, so a detail without route points yields null lists further down.
		 */
		private static ImmutableList<Location> convertApiLocPointList(ImmutableList<ApiLocPoint> locPoints)
		{
			if (locPoints != null)
			{
				ImmutableList.Builder<Location> ret = new ImmutableList.Builder<Location>();
				for (int i = 0; i < locPoints.size(); i++)
				{
					ApiLocPoint t = locPoints.get(i);
					ret.add(new Location(t));
				}
				return ret.build();
			}
			else
			{
				return null;
			}
		}

		/**
		 * Inclusive slice between the two stop positions, whichever comes first. Example: from 5
		 * and to 2 are swapped to 2 and 5, giving the four stops at 2, 3, 4 and 5.
		 */
		private static ImmutableList<TripStop> createIntermediateTripStops(ImmutableList<TripStop> tripStops, int tripStopIndexFrom, int tripStopIndexTo)
		{
			ImmutableList.Builder<TripStop> ret = new ImmutableList.Builder<TripStop>();
			// Negative indexes are clamped to the first stop.
			int i = Math.max(0, tripStopIndexFrom);
			int j = Math.max(0, tripStopIndexTo);

			if (i > j)
			{
				int t = i;
				i = j;
				j = t;
			}
			for (; i <= j; i++)
			{
				ret.add(tripStops.get(i));
			}
			return ret.build();
		}
		
		/**
		 * Maps the two stop positions to point positions and returns the inclusive run of points.
		 * Example: mapping [0, 3, 7, 10] with stops 1 to 2 gives points 3 through 7, which is five
		 * points.
		 */
		private static ImmutableList<Location> createIntermTripStopsIntermPoints(ImmutableList<Location> intermPoints, ImmutableList<Integer> tripStopsToIntermPoints, int tripStopIndexFrom, int tripStopIndexTo)
		{
			if (intermPoints != null)
			{
				ImmutableList.Builder<Location> ret = new ImmutableList.Builder<Location>();
				int i = Math.max(0, tripStopIndexFrom);
				int j = Math.max(0, tripStopIndexTo);

				if (i > j)
				{
					int t = i;
					i = j;
					j = t;
				}

				// From here on, i and j are point positions, not stop positions.
				i = tripStopsToIntermPoints.get(i);
				j = tripStopsToIntermPoints.get(j);
				for (; i <= j; i++)
				{
					ret.add(intermPoints.get(i));
				}
				return ret.build();
			}
			else
			{
				return null;
			}
		}
		
		/**
		 * Slices the mapping in the same way and rebases it onto the sliced point list. Example:
		 * mapping [0, 3, 7, 10] with stops 1 to 2 gives [3, 7] minus 3, which is [0, 4].
		 */
		private static ImmutableList<Integer> createIntermTripStopsToIntermPoints(ImmutableList<Integer> tripStopsToIntermPoints, int tripStopIndexFrom, int tripStopIndexTo)
		{
			if (tripStopsToIntermPoints != null)
			{
				ImmutableList.Builder<Integer> ret = new ImmutableList.Builder<Integer>();
				int i = Math.max(0, tripStopIndexFrom);
				int j = Math.max(0, tripStopIndexTo);

				if (i > j)
				{
					int t = i;
					i = j;
					j = t;
				}

				// The first stop in the slice maps to point 0 of the sliced list, which matches
				// where createIntermTripStopsIntermPoints starts.
				int offset = tripStopsToIntermPoints.get(i);
				for (; i <= j; i++)
				{
					ret.add(tripStopsToIntermPoints.get(i) - offset);
				}
				return ret.build();
			}
			else
			{
				return null;
			}
		}

		/**
		 * Same order as addNoteKeysExt, but over every stop of the trip instead of only the
		 * traveled stretch.
		 */
		public void addNoteKeysDetail(NoteKeys.Builder b)
		{
			for (TripNote n : getTripNotes())
			{
				n.addNoteKey(b);
			}
			for (TripStop t : tripStops)
			{
				t.getStop().getPoi().addNoteKeys(b);
			}
			for (TripStop t : tripStops)
			{
				t.addNoteKeys(b);
			}
		}
	}
	
	/**
	 * Vehicle category with a display abbreviation and a sort priority; both are derived from
	 * known category names when built from the API.
	 */
	public static class VehicleCat extends ApiParcelable
	{
		public static final Parcelable.Creator<VehicleCat> CREATOR = new Parcelable.Creator<VehicleCat>()
		{
			public VehicleCat createFromParcel(Parcel p)
			{
				ApiParcelWrp w = new ApiParcelWrp(p, false);
				return new VehicleCat(w);
			}

			public VehicleCat[] newArray(int size)
			{
				return new VehicleCat[size];
			}
		};
		
		private final int id;
		private final String abbrev;
		private final String name;
		private final int color;
		private final Bitmap icon;
		/**
		 * Higher values come first in the lists from convertApiVehicleCats; unknown categories get
		 * 0.
		 */
		private final int priority;
		
		public VehicleCat(int id, String abbrev, String name, int color, Bitmap icon, int priority)
		{
			this.id = id;
			this.abbrev = abbrev;
			this.name = name;
			this.color = color;
			this.icon = icon;
			this.priority = priority;
		}
		
		/**
		 * Matches the API name exactly, including case and punctuation; a name not in the table is
		 * used as its own abbreviation with priority 0.
		 */
		public VehicleCat(ApiVehicleCat v)
		{
			this.id = v.getId();
			this.name = v.getName();
			this.color = v.getColor();
			this.icon = v.getIcon();
			// Several names share an abbreviation, for example the bus variants, while their
			// priorities still order them apart.
			if (name.equals("tramvaj"))
			{
				abbrev = "Tram";
				priority = 1000;
			}
			else if (name.equals("tramvaj noční"))
			{
				abbrev = "NTram";
				priority = 999;
			}
			else if (name.equals("lanová dráha"))
			{
				abbrev = "Lan";
				priority = 100;
			}
			else if (name.equals("autobus"))
			{
				abbrev = "Bus";
				priority = 800;
			}
			else if (name.equals("autobus regionální"))
			{
				abbrev = "RegBus";
				priority = 798;
			}
			else if (name.equals("autobus noční"))
			{
				abbrev = "NBus";
				priority = 799;
			}
			else if (name.equals("školní linka"))
			{
				abbrev = "ŠkBus";
				priority = 797;
			}
			else if (name.equals("smluvní"))
			{
				abbrev = "Sml";
				priority = 90;
			}
			else if (name.equals("loď"))
			{
				abbrev = "Loď";
				priority = 99;
			}
			else if (name.equals("pro tělesně postižené"))
			{
				abbrev = "Inv";
				priority = 97;
			}
			else if (name.equals("náhradní doprava"))
			{
				abbrev = "NáhrD";
				priority = 98;
			}
			else if (name.equals("metro"))
			{
				abbrev = "Metro";
				priority = 1100;
			}
			else if (name.equals("trolejbus"))
			{
				abbrev = "Trol";
				priority = 900;
			}
			else if (name.equals("vlak"))
			{
				abbrev = "Vlak";
				priority = 105;
			}
			else if (name.equals("vlak vyšší kvality (EC, IC, …)"))
			{
				abbrev = "EC,IC…";
				priority = 1999;
			}
			else if (name.equals("meziregionální vlak (R, …)"))
			{
				abbrev = "R,…";
				priority = 1998;
			}
			else if (name.equals("regionální vlak (Os, Sp, …)"))
			{
				abbrev = "Os,Sp…";
				priority = 1997;
			}
			else if (name.equals("vlak nejvyšší kvality (SC, ICE, …)"))
			{
				abbrev = "SC,ICE…";
				priority = 2000;
			}
			else if (name.equals("ostatní"))
			{
				abbrev = "Ostatní";
				priority = 1900;
			}
			else if (name.equals("mezinárodní autobus"))
			{
				abbrev = "Bus";
				priority = 1500;
			}
			else if (name.equals("místní autobus"))
			{
				abbrev = "Bus";
				priority = 1498;
			}
			else if (name.equals("dálkový autobus"))
			{
				abbrev = "Bus";
				priority = 1499;
			}
			else if (name.equals("letadlo"))
			{
				abbrev = "Letadlo";
				priority = 3000;
			}
			// slovensky
			else if (name.equals("vlak najvyššej kvality (SC, ICE, …)"))
			{
				abbrev = "SC,ICE…";
				priority = 2000;
			
			}
			else if (name.equals("vlak vyššej kvality (EC, IC, …)"))
			{
				abbrev = "EC,IC…";
				priority = 1999;
			}
			else if (name.equals("medziregionálny vlak (R, …)"))
			{
				abbrev = "R,…";
				priority = 1998;
			}
			else if (name.equals("regionálny vlak (Os, Sp, …)"))
			{
				abbrev = "Os,Sp…";
				priority = 1997;
			}
			else if (name.equals("ostatné"))
			{
				abbrev = "Ostatní";
				priority = 1900;
			
			}
			else if (name.equals("miestny autobus"))
			{
				abbrev = "Bus";
				priority = 1498;
			}
			else if (name.equals("diaľkový autobus"))
			{
				abbrev = "Bus";
				priority = 1499;
			}
			else if (name.equals("medzinárodný autobus"))
			{
				abbrev = "Bus";
				priority = 1500;
			
			}
			else if (name.equals("električka"))
			{
				abbrev = "Tram";
				priority = 1000;
			
			}
			else
			{
				abbrev = name;
				priority = 0;
			}
		}
		
		/**
		 * Arguments are evaluated from left to right, which reproduces the save order: id, abbrev,
		 * name, color, icon, priority.
		 */
		public VehicleCat(ApiDataInput d)
		{
			this(d.readInt(), d.readString(), d.readString(), d.readInt(), d.readBitmap(), d.readInt());
		}
		
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(id);
			d.write(abbrev);
			d.write(name);
			d.write(color);
			d.write(icon, flags);
			d.write(priority);
		}

		public int getId()
		{
			return id;
		}

		public String getAbbrev()
		{
			return abbrev;
		}

		public String getName()
		{
			return name;
		}

		public int getColor()
		{
			return color;
		}

		public Bitmap getIcon()
		{
			return icon;
		}

		public int getPriority()
		{
			return priority;
		}
		
		/**
		 * Returns the categories from the highest priority to the lowest. Example: priorities 800,
		 * 1100 and 1000 become 1100, 1000, 800.
		 */
		public static ImmutableList<VehicleCat> convertApiVehicleCats(ImmutableList<ApiVehicleCat> v)
		{
			Comparator<VehicleCat> c = new Comparator<VehicleCat>()
			{
				@Override
				public int compare(VehicleCat arg0, VehicleCat arg1)
				{
					return arg0.getPriority() < arg1.getPriority() ? -1 :
						arg0.getPriority() > arg1.getPriority() ? 1 : 0;
				}
			};
			
			List<VehicleCat> ret = new ArrayList<VehicleCat>();
			for (ApiVehicleCat vc : v)
			{
				ret.add(new VehicleCat(vc));
			}
			// The sort is stable, so after the reverse, categories with equal priority end up in
			// the reverse of their input order.
			Collections.sort(ret, c);
			Collections.reverse(ret);
			return ImmutableList.copyOf(ret);
		}

		/**
		 * Converts each inner list on its own, so the sort order applies within each group and
		 * never across groups.
		 */
		public static ImmutableList<ImmutableList<VehicleCat>> convertApiVehicleCatsCont(ImmutableList<ImmutableList<ApiVehicleCat>> v)
		{
			ImmutableList.Builder<ImmutableList<VehicleCat>> b = new ImmutableList.Builder<ImmutableList<VehicleCat>>();
			for (ImmutableList<ApiVehicleCat> v1 : v)
				b.add(convertApiVehicleCats(v1));
			return b.build();
		}
	}

	/**
	 * A stop on a trip with its position on the route, its arrival and departure times, and its
	 * stop notes.
	 */
	public static class TripStop extends ApiParcelable
	{
		public static final Parcelable.Creator<TripStop> CREATOR = new Parcelable.Creator<TripStop>()
		{
			public TripStop createFromParcel(Parcel p)
			{
				ApiParcelWrp w = new ApiParcelWrp(p, false);
				return new TripStop(w);
			}

			public TripStop[] newArray(int size)
			{
				return new TripStop[size];
			}
		};

		/**
		 * Position along the trip's route; comparing these decides whether a Trip is reversed.
		 */
		private final int index;
		private final Stop stop;
		private final DateTime arrivalTime;
		private final DateTime departureTime;
		private final ImmutableList<TripStopNote> tripStopNotes;

		/**
		 * Lazily built cache filled by generateTripStopNotesString; it is not saved.
		 */
		private Spanned tripStopNotesString;

		public TripStop(int index, Stop stop, DateTime arrivalTime, DateTime departureTime, ImmutableList<TripStopNote> tripStopNotes)
		{
			this.index = index;
			this.stop = stop;
			this.arrivalTime = arrivalTime;
			this.departureTime = departureTime;
			this.tripStopNotes = tripStopNotes;
		}

		/**
		 * The API gives times relative to a service date; BaseUtility combines them with that date
		 * at midnight to form full date-times.
		 */
		public TripStop(ApiTripStop ts, final DateMidnight tdfDepartureDate, Context context)
		{
			this.index = ts.getIndex();
			this.stop = new Stop(ts.getStop());
			this.arrivalTime = BaseUtility.Utility.getJodaDateTime(tdfDepartureDate, ts.getInTime());
			this.departureTime = BaseUtility.Utility.getJodaDateTime(tdfDepartureDate, ts.getOutTime());
			ImmutableList.Builder<TripStopNote> ret = new ImmutableList.Builder<TripStopNote>();
			for (ApiTripStopNote tsn : ts.getTripStopNotes())
			{
				ret.add(new TripStopNote(tsn, context));
			}
			this.tripStopNotes = ret.build();
		}

		/**
		 * Reads the save layout: index, stop, two epoch-millisecond times, then a counted list of
		 * notes.
		 */
		public TripStop(ApiDataInput d)
		{
			this.index = d.readInt();
			this.stop = new Stop(d);
			this.arrivalTime = new DateTime(d.readLong());
			this.departureTime = new DateTime(d.readLong());
			TripStopNote[] tripStopNotes = new TripStopNote[d.readInt()];
			for (int i = 0; i < tripStopNotes.length; i++)
				tripStopNotes[i] = new TripStopNote(d);
			this.tripStopNotes = ImmutableList.copyOf(tripStopNotes);
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(index);
			stop.save(d, flags);
			d.write(arrivalTime.getMillis());
			d.write(departureTime.getMillis());
			writeToDataOutput(d, flags, tripStopNotes);
		}
		
		public int getIndex() { return index; }
		public Stop getStop() { return stop; }
		public DateTime getArrivalTime() { return arrivalTime; }
		public DateTime getDepartureTime() { return departureTime; }
		public ImmutableList<TripStopNote> getTripStopNotes() { return tripStopNotes; }

		/**
		 * Joins the displayable note symbols with single spaces and keeps the result, so the
		 * context of later calls is ignored. With no displayable symbols, the result is built from
		 * an empty string.
		 */
		public Spanned generateTripStopNotesString(final Context context)
		{
			if (tripStopNotesString == null)
			{
				StringBuilder b = new StringBuilder();
				final List<BitmapDrawable> imgsBuilder = new ArrayList<BitmapDrawable>();
				for (int i = 0; i < tripStopNotes.size(); i++)
				{
					TripStopNote n = tripStopNotes.get(i); 
					if (n.getShowSymbol())
					{
						String symbol = n.getHtmlSymbol(context, imgsBuilder);
						if (symbol.length() > 0)
						{
							if (b.length() > 0)
								b.append(" ");
							b.append(symbol);
						}
						
					}
				}

				// Image symbols carry their index in imgsBuilder as src, and the getter parses it
				// back; the list is final so that the anonymous class can read it.
				tripStopNotesString = Style.fromHtmlWithTtFontSpans(context, b.toString(), new Html.ImageGetter()
				{
					@Override
					public Drawable getDrawable(String source)
					{
						int index = Integer.parseInt(source);
						return imgsBuilder.get(index);
					}
				});
			}
			return tripStopNotesString;
		}
		
		/**
		 * Adds one key per note in list order; each note decides on its own whether it qualifies.
		 */
		public void addNoteKeys(NoteKeys.Builder b)
		{
			for (TripStopNote n : tripStopNotes)
			{
				n.addNoteKey(b);
			}
		}
	}

	/**
	 * Immutable note attached to a trip stop, shown as a font glyph, an image or plain text.
	 */
	public static class TripStopNote extends ApiParcelable
	{
		public static final Parcelable.Creator<TripStopNote> CREATOR = new Parcelable.Creator<TripStopNote>()
		{
			public TripStopNote createFromParcel(Parcel p)
			{
				ApiParcelWrp w = new ApiParcelWrp(p, false);
				return new TripStopNote(w);
			}

			public TripStopNote[] newArray(int size)
			{
				return new TripStopNote[size];
			}
		};

		private final int type;
		private final String symbol;
		private final String text;
		private final Bitmap icon;
		private final int ttFontChar;
		/**
		 * Bit value 1 is tested by getShowSymbol.
		 */
		private final int flags;

		public TripStopNote(int type, String symbol, String text, Bitmap icon, int ttFontChar, int flags)
		{
			this.type = type;
			this.symbol = symbol;
			this.text = text;
			this.icon = icon;
			this.ttFontChar = ttFontChar;
			this.flags = flags;
		}

		public TripStopNote(ApiDataInput d)
		{
			// Left-to-right argument evaluation reads the icon presence flag before the optional
			// bitmap, matching save.
			this(d.readInt(), d.readString(), d.readString(), d.readBoolean() ? d.readBitmap() : null, d.readInt(), d.readInt());
		}

		public TripStopNote(ApiTripStopNote n, Context context)
		{
			this(n.getType(), n.getSymbol(), n.getText(), n.getIcon(), n.getTtFontChar(), n.getFlags());
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(type);
			d.write(symbol);
			d.write(text);
			if (d.write(icon != null))
				d.write(icon, flags);
			d.write(ttFontChar);
			d.write(this.flags);
		}
		
		public int getType() { return type; }
		public String getSymbol() { return symbol; }
		public String getText() { return text; }
		public Bitmap getIcon() { return icon; }
		public int getTtFontChar() { return ttFontChar; }
		public int getFlags() { return flags; }

		/**
		 * True when bit value 1 of flags is set.
		 */
		public boolean getShowSymbol()
		{
			return (flags & 1) != 0; 
		}

		/**
		 * Chooses the first available form: a non-zero ttFontChar, then the icon, then the symbol
		 * text; it returns an empty string when none applies.
		 */
		public String getHtmlSymbol(Context context, List<BitmapDrawable> bmpDrawables)
		{
			final String htmlSymbol;
			if (ttFontChar != 0)
				htmlSymbol = Style.getTtFontHtmlTag(ttFontChar);
			else if (icon != null)
			{
				// Side effect: each call with an icon appends a new drawable, and the img src is
				// its index in the caller's list, so the list must be the one the ImageGetter
				// later reads.
				bmpDrawables.add(new BitmapDrawable(context.getResources(), icon));
				htmlSymbol = "<img src=\"" + (bmpDrawables.size() - 1) + "\"/>";
			}
			else if (symbol.length() > 0)
				htmlSymbol = symbol;
			else
				htmlSymbol = "";

			return htmlSymbol;
		}

		/**
		 * Registers a note only when it shows a symbol, has text and yields a non-empty symbol.
		 * Example: (A, x), (B, y), (A, z) gives A as 0 with symbols x 0 and z 1, and B as 1 with y
		 * 0.
		 */
		public void addNoteKey(NoteKeys.Builder b)
		{
			if (getShowSymbol() && text.length() > 0)
			{
				String htmlSymbol = getHtmlSymbol(b.getContext(), b.getBmps());
				if (htmlSymbol.length() > 0)
				{
					// A new text gets the number equal to the map size at insertion, so texts are
					// numbered 0, 1, 2 in the order they are first seen.
					if (!b.getMap().containsKey(text))
						b.getMap().put(text, new NoteKeys.BuilderElem(b.getMap().size()));
					Map<String, Integer> symbolMap = b.getMap().get(text).getSymbols();
					// Within one text, each distinct symbol gets the next number, and a repeated
					// symbol keeps its first number.
					if (!symbolMap.containsKey(htmlSymbol))
						symbolMap.put(htmlSymbol, symbolMap.size());
				}
			}
		}
	}
	
	/**
	 * Immutable note for a whole trip; compared with TripStopNote, it also carries an importance
	 * flag and may receive a default info icon.
	 */
	public static class TripNote extends ApiParcelable
	{
		public static final Parcelable.Creator<TripNote> CREATOR = new Parcelable.Creator<TripNote>()
		{
			public TripNote createFromParcel(Parcel p)
			{
				ApiParcelWrp w = new ApiParcelWrp(p, false);
				return new TripNote(w);
			}

			public TripNote[] newArray(int size)
			{
				return new TripNote[size];
			}
		};

		private final int type;
		private final String symbol;
		private final String text;
		private final boolean isImportant;
		private final Bitmap icon;
		private final int ttFontChar;
		private final int flags;
		
		/**
		 * Shared across all notes and decoded from resources at most once each, on first need,
		 * within the process.
		 */
		private static Bitmap iconBlue;
		private static Bitmap iconGreen;
		private static Bitmap iconRed;

		public TripNote(int type, String symbol, String text, boolean isImportant, Bitmap icon, int ttFontChar, int flags)
		{
			this.type = type;
			this.symbol = symbol;
			this.text = text;
			this.isImportant = isImportant;
			this.icon = icon;
			this.ttFontChar = ttFontChar;
			this.flags = flags;
		}

		public TripNote(ApiDataInput d)
		{
			// Order: type, symbol, text, importance, then the icon presence flag and the optional
			// bitmap, ttFontChar and flags.
			this(d.readInt(), d.readString(), d.readString(), d.readBoolean(), d.readBoolean() ? d.readBitmap() : null, d.readInt(), d.readInt());
		}

		/**
		 * An icon from the API wins. Otherwise, when bit value 2 of flags is set, a default info
		 * icon is chosen: red if important, green if the symbol is OWNER after trimming and
		 * upper-casing, and blue in all other cases.
		 */
		public TripNote(ApiTripNote n, Context context)
		{
			if (n.getIcon() != null)
				icon = n.getIcon(); 
			else if ((n.getFlags() & 2) != 0)
			{
				if (n.getIsImportant())
				{
					if (iconRed == null)
						iconRed = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_info_red);
					icon = iconRed;
				}
				else if (n.getSymbol().toUpperCase().trim().equals("OWNER"))
				{
					if (iconGreen == null)
						iconGreen = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_info_green);
					icon = iconGreen;
				}
				else
				{
					if (iconBlue == null)
						iconBlue = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_info);
					icon = iconBlue;
				}
			}
			else
				icon = null;
			
			type = n.getType();
			symbol = n.getSymbol();
			text = n.getText();
			isImportant = n.getIsImportant();
			ttFontChar = n.getTtFontChar();
			flags = n.getFlags();
		}

		/**
		 * isImportant is written before the icon presence flag, which the reading constructor
		 * follows.
		 */
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(type);
			d.write(symbol);
			d.write(text);
			d.write(isImportant);
			if (d.write(icon != null))
				d.write(icon, flags);
			d.write(ttFontChar);
			d.write(this.flags);
		}
		
		public int getType() { return type; }
		public String getSymbol() { return symbol; }
		public String getText() { return text; }
		public boolean getIsImportant() { return isImportant; }
		public Bitmap getIcon() { return icon; }
		public int getTtFontChar() { return ttFontChar; }
		public int getFlags() { return flags; }

		public boolean getShowSymbol()
		{
			return (flags & 1) != 0; 
		}
		
		/**
		 * True when bit value 2 of flags is set, the same bit the API constructor uses to choose a
		 * default icon.
		 */
		public boolean getShowBelowTripCourseDetail()
		{
			return (flags & 2) != 0;
		}

		/**
		 * Same precedence as TripStopNote: font glyph, then icon, then symbol text, then empty. An
		 * icon appends a drawable whose list index becomes the img src.
		 */
		public String getHtmlSymbol(Context context, List<BitmapDrawable> bmpDrawables)
		{
			final String htmlSymbol;
			if (ttFontChar != 0)
				htmlSymbol = Style.getTtFontHtmlTag(ttFontChar);
			else if (icon != null)
			{
				bmpDrawables.add(new BitmapDrawable(context.getResources(), icon));
				htmlSymbol = "<img src=\"" + (bmpDrawables.size() - 1) + "\"/>";
			}
			else if (symbol.length() > 0)
				htmlSymbol = symbol;
			else
				htmlSymbol = "";

			return htmlSymbol;
		}
		
		/**
		 * Same numbering as TripStopNote.addNoteKey, and it shares the builder's map, so trip
		 * notes and stop notes with equal text share one key.
		 */
		public void addNoteKey(NoteKeys.Builder b)
		{
			if (getShowSymbol() && text.length() > 0)
			{
				String htmlSymbol = getHtmlSymbol(b.getContext(), b.getBmps());
				if (htmlSymbol.length() > 0)
				{
					if (!b.getMap().containsKey(text))
						b.getMap().put(text, new NoteKeys.BuilderElem(b.getMap().size()));
					Map<String, Integer> symbolMap = b.getMap().get(text).getSymbols();
					if (!symbolMap.containsKey(htmlSymbol))
						symbolMap.put(htmlSymbol, symbolMap.size());
				}
			}
		}
	}
}
