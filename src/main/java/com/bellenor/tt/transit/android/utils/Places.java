/*
 * Models the places a trip search can use (points of interest, stops, raw coordinates, named
 * coordinates and a placeholder for the current position) and converts them between three forms:
 * API result objects, a tagged binary stream, and request objects for autocomplete, journey search
 * and departure search. Each concrete kind writes an int discriminator first, and Place.create
 * reads it to pick the class, so each constructor given readDiscriminator=false must read fields
 * in exactly the order its save writes them. Stop wraps a Poi, NamedLocation wraps a Location, and
 * MyLocation stores no coordinates but resolves to whatever current location the caller passes in.
 * Poi holds PoiNote entries that render as inline symbols and feed NoteKeys builders.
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
import com.bellenor.tt.transit.android.cg.api.ApiAutoComplete;
import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiCommon;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO;
import com.bellenor.tt.transit.android.cg.api.ApiFindDeparturesAlg;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg;
import com.google.android.maps.GeoPoint;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Places
{
	/**
	 * Base type for every place kind; getLocation, createFjPlaceIn and createFdPlaceIn take the
	 * caller's current location so that MyLocation can resolve to it, while the other kinds don't
	 * use it.
	 */
	static abstract public class Place extends ApiBase.ApiParcelable
	{
		/**
		 * Rebuilds a place from a parcel by wrapping it and dispatching through create, so the
		 * parcel must begin with the discriminator int that each save writes first.
		 */
		public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>()
		{
			@Override
			public Place createFromParcel(Parcel source)
			{
				ApiDataIO.ApiParcelWrp wrp = new ApiDataIO.ApiParcelWrp(source, false);
				return create(wrp);
			}
			@Override
			public Place[] newArray(int size)
			{
				return new Place[size];
			}
		};
		
		public abstract String getText(Context c);
		
		public Spanned generateTextWithNotes(Context c)
		{
			return generateTextWithNotes(c, false);
		}
		public abstract Spanned generateTextWithNotes(Context c, boolean boldMainName);
		
		public Bitmap getIcon(Context c)
		{
			return null;
		}
		public abstract Location getLocation(Location myLocation);
		
		public abstract ApiAutoComplete.ApiAcPlace createAcPlace(Context c);
		public abstract ApiFindJourneysAlg.ApiFjPlaceIn createFjPlaceIn(Location myLocation);
		public abstract ApiFindDeparturesAlg.ApiFdPlaceIn createFdPlaceIn(Location myLocation);
		
		/**
		 * The tag is consumed here, so each constructor is called with readDiscriminator=false;
		 * values are Poi 0, Stop 1, MyLocation 2, Location 3, NamedLocation 4, and any other value
		 * throws. Example: a stream starting with 3 followed by two doubles yields a Location.
		 */
		public static Place create(ApiDataIO.ApiDataInput in)
		{
			Place ret;
			switch (in.readInt())
			{
				case Poi.DISCRIMINATOR:
					ret = new Poi(in, false);
					break;
				case Stop.DISCRIMINATOR:
					ret = new Stop(in, false);
					break;
				case MyLocation.DISCRIMINATOR:
					ret = new MyLocation(in, false);
					break;
				case Location.DISCRIMINATOR:
					ret = new Location(in, false);
					break;
				case NamedLocation.DISCRIMINATOR:
					ret = new NamedLocation(in, false);
					break;
				default:
					throw new RuntimeException();
			}
			return ret;
		}
		
		/**
		 * Dispatches on runtime type; only location, POI and stop results are handled, and
		 * anything else, including null, which fails every instanceof, throws.
		 */
		public static Place create(ApiFindJourneysAlg.ApiFjPlaceOut place)
		{
			Place ret;
			if (place instanceof ApiFindJourneysAlg.ApiFjLocationOut)
				ret = new Location((ApiFindJourneysAlg.ApiFjLocationOut)place);
			else if (place instanceof ApiFindJourneysAlg.ApiFjPoiOut)
				ret = new Poi((ApiFindJourneysAlg.ApiFjPoiOut)place);
			else if (place instanceof ApiFindJourneysAlg.ApiFjStopOut)
				ret = new Stop((ApiFindJourneysAlg.ApiFjStopOut)place);
			else
				throw new RuntimeException();
			return ret;
		}
	}
	/**
	 * A coordinate with a display name; text and autocomplete use the name, while icon, location
	 * and search requests come from the wrapped Location.
	 */
	public static class NamedLocation extends Place
	{
		static final int DISCRIMINATOR = 4;
		private final String name;
		private final Location location;
		
		public NamedLocation(String n, Location l)
		{
			name = n;
			location = l;
		}
		public NamedLocation(ApiDataIO.ApiDataInput in)
		{
			this(in, true);
		}
			
		/**
		 * Reads the name and then a full Location record, whose own discriminator is checked
		 * because Location(in) passes true; this is the same order in which save writes them.
		 */
		NamedLocation(ApiDataIO.ApiDataInput in, boolean readDiscriminator)
		{
			if (readDiscriminator && in.readInt() != DISCRIMINATOR)
				throw new RuntimeException();
			name = in.readString();
			location = new Location(in);
		}
		
		@Override
		public String getText(Context c)
		{
			return name;
		}

		@Override
		public Spanned generateTextWithNotes(Context c, boolean boldMainName)
		{
			// Only the <b> wrapping is added; the name goes into the HTML as it is.
			return Style.fromHtmlWithTtFontSpans(c, (boldMainName ? "<b>" : "") + getText(c) + (boldMainName ? "</b>" : ""));
		}
		
		@Override
		public Bitmap getIcon(Context c)
		{
			return location.getIcon(c);
		}
		
		public Location getLocation()
		{
			return location;
		}
		
		@Override
		public Location getLocation(Location myLocation)
		{
			return location;
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags)
		{
			out.write(DISCRIMINATOR);
			out.write(name);
			location.save(out);
		}
		
		@Override
		public ApiAutoComplete.ApiAcPlace createAcPlace(Context c)
		{
			// Autocomplete gets the name, while the journey and departure requests below send only
			// the coordinates.
			return new ApiAutoComplete.ApiAcNamedPlace(name);
		}
		@Override
		public ApiFindJourneysAlg.ApiFjPlaceIn createFjPlaceIn(Location myLocation)
		{
			return location.createFjPlaceIn(myLocation);
		}
		@Override
		public ApiFindDeparturesAlg.ApiFdPlaceIn createFdPlaceIn(Location myLocation)
		{
			return location.createFdPlaceIn(myLocation);
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof NamedLocation)) return false;
			NamedLocation lhs = (NamedLocation)o;
			return name.equals(lhs.name) && location.equals(lhs.location);
		}
		
		@Override
		public int hashCode()
		{
			int result = 17;
			result = 31 * result + name.hashCode();
			result = 31 * result + location.hashCode();
			return result;
		}
	}
	/**
	 * A latitude/longitude pair in degrees, the scale createGeoPoint assumes when converting to
	 * microdegrees.
	 */
	public static class Location extends Place
	{
		static final int DISCRIMINATOR = 3;
		/**
		 * Sentinel at 0,0; getIsValid reports false for it.
		 */
		public static final Location INVALID = new Location(0, 0);
		
		private final double latitude;
		private final double longitude;
		
		public Location(double lat, double lon)
		{
			latitude = lat;
			longitude = lon;
		}
		public Location(ApiCommon.ApiLocation location)
		{
			this(location.getCenterLocPoint().getLatitude(), location.getCenterLocPoint().getLongitude());
		}
		public Location(ApiFindJourneysAlg.ApiFjLocationIn placeIn)
		{
			this(placeIn.getLocation());
		}
		public Location(ApiFindJourneysAlg.ApiFjLocationOut placeOut)
		{
			this(placeOut.getLocation());
		}
		public Location(ApiDataIO.ApiDataInput in)
		{
			this(in, true);
		}
		Location(ApiDataIO.ApiDataInput in, boolean readDiscriminator)
		{
			if (readDiscriminator && in.readInt() != DISCRIMINATOR)
				throw new RuntimeException();
			latitude = in.readDouble();
			longitude = in.readDouble();
		}
		
		public double getLatitude()
		{
			return latitude;
		}
		public double getLongitude()
		{
			return longitude;
		}
		/**
		 * Treats any point within 0.01 of zero on both axes as invalid, matching INVALID. Example:
		 * (0.005, -0.02) is valid because the longitude is below -0.01, while (0.005, 0.009) is
		 * not.
		 */
		public boolean getIsValid()
		{
			return latitude > 0.01 || latitude < -0.01 || longitude > 0.01 || longitude < -0.01;		
		}
		
		@Override
		public String getText(Context c)
		{
			// Double.toString keeps full precision, e.g. 50.087 and 14.421 become "50.087,
			// 14.421".
			return Double.toString(latitude) + ", " + Double.toString(longitude);
		}

		@Override
		public Spanned generateTextWithNotes(Context c, boolean boldMainName)
		{
			return Style.fromHtmlWithTtFontSpans(c, (boldMainName ? "<b>" : "") + getText(c) + (boldMainName ? "</b>" : ""));
		}
		
		/**
		 * Decoded once on first use and shared by all Location instances for the rest of the
		 * process; later calls don't use the Context.
		 */
		private static Bitmap icon;
		@Override
		public Bitmap getIcon(Context c)
		{
			if (icon == null)
				icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_small_map);
			return icon;
		}
		
		@Override
		public Location getLocation(Location myLocation)
		{
			return this;
		}
		
		/**
		 * Record format is the discriminator followed by latitude and longitude as doubles; flags
		 * is not used.
		 */
		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags)
		{
			out.write(DISCRIMINATOR);
			out.write(latitude);
			out.write(longitude);
		}
		
		public ApiCommon.ApiLocPoint createApiLocation()
		{
			return new ApiCommon.ApiLocPoint(latitude, longitude);
		}
		@Override
		public ApiAutoComplete.ApiAcPlace createAcPlace(Context c)
		{
			return new ApiAutoComplete.ApiAcNamedPlace(getText(c));
		}
		@Override
		public ApiFindJourneysAlg.ApiFjPlaceIn createFjPlaceIn(Location myLocation)
		{
			return new ApiFindJourneysAlg.ApiFjLocationIn(createApiLocation());
		}
		@Override
		public ApiFindDeparturesAlg.ApiFdPlaceIn createFdPlaceIn(Location myLocation)
		{
			return new ApiFindDeparturesAlg.ApiFdLocationIn(createApiLocation());
		}
		
		/**
		 * GeoPoint takes microdegrees as ints; the cast truncates toward zero, e.g. 50.0871234
		 * becomes 50087123.
		 */
		public GeoPoint createGeoPoint()
		{
			return new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof Location)) return false;
			Location lhs = (Location)o;
			// Exact double comparison, so points that differ only by rounding are unequal.
			return latitude == lhs.latitude && longitude == lhs.longitude;
		}
		@Override
		public int hashCode()
		{
			// Folds each coordinate's 64-bit pattern into an int by XORing its high and low
			// halves, then combines the two with the 17/31 scheme used by the other kinds.
			int result = 17;
			long b = Double.doubleToLongBits(latitude);
			result = 31 * result + (int)(b ^ (b >>> 32));
			b = Double.doubleToLongBits(longitude);
			result = 31 * result + (int)(b ^ (b >>> 32));
			return result;
		}
		
		/**
		 * Null-tolerant form of getIsValid, so an optional location can be checked in one call.
		 */
		public static boolean getIsNotNullAndValid(Location l)
		{
			return l != null && l.getIsValid();
		}
	}		
	/**
	 * Stores nothing and writes only its discriminator; every method that needs coordinates takes
	 * them from the myLocation argument.
	 */
	public static class MyLocation extends Place
	{
		static final int DISCRIMINATOR = 2;
		public MyLocation() { }
		public MyLocation(ApiDataIO.ApiDataInput in)
		{
			this(in, true);
		}
		MyLocation(ApiDataIO.ApiDataInput in, boolean readDiscriminator) 
		{
			if (readDiscriminator && in.readInt() != DISCRIMINATOR)
				throw new RuntimeException();
		}
		
		@Override
		public String getText(Context c)
		{
			// Text comes from string resources, so it follows the device locale.
			return c.getString(R.string.my_location);
		}

		@Override
		public Spanned generateTextWithNotes(Context c, boolean boldMainName)
		{
			return Style.fromHtmlWithTtFontSpans(c, (boldMainName ? "<b>" : "") + getText(c) + (boldMainName ? "</b>" : ""));
		}
		
		private static Bitmap icon;
		@Override
		public Bitmap getIcon(Context c)
		{
			if (icon == null)
				icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_small_my_location);
			return icon;
		}
		
		@Override
		public Location getLocation(Location myLocation)
		{
			// Returns the argument as given, so null in gives null out.
			return myLocation;
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags)
		{
			out.write(DISCRIMINATOR);
		}
		
		@Override
		public ApiAutoComplete.ApiAcPlace createAcPlace(Context c)
		{
			return new ApiAutoComplete.ApiAcNamedPlace(getText(c));
		}
		@Override
		public ApiFindJourneysAlg.ApiFjPlaceIn createFjPlaceIn(Location myLocation)
		{
			// myLocation must be non-null here, since it is dereferenced to build the request.
			return new ApiFindJourneysAlg.ApiFjLocationIn(myLocation.createApiLocation());
		}
		@Override
		public ApiFindDeparturesAlg.ApiFdPlaceIn createFdPlaceIn(Location myLocation)
		{
			return new ApiFindDeparturesAlg.ApiFdLocationIn(myLocation.createApiLocation());
		}
		@Override
		public boolean equals(Object o)
		{
			// All instances are interchangeable, so any two are equal and share one constant hash.
			return this == o || o instanceof MyLocation;
		}
		@Override
		public int hashCode()
		{
			return 321456875;
		}
	}
	/**
	 * A point of interest identified by an integer id, with an optional icon and location and a
	 * list of notes; requests to the search APIs send only the id.
	 */
	static public class Poi extends Place 
	{
		static final int DISCRIMINATOR = 0;
		private final int id;
		private final String name;
		private final Bitmap icon;
		private final Location location;
		
		private final ImmutableList<PoiNote> notes;
		/**
		 * Display text built lazily by generateTextWithNotes.
		 */
		private Spanned textWithNotes;
		
		public Poi(int id, String name, Bitmap icon, Location location, ImmutableList<PoiNote> notes)
		{
			this.id = id;
			this.name = name;
			this.icon = icon;
			this.location = location;
			this.notes = notes;
		}
		public Poi(ApiCommon.ApiPoi poi)
		{
			this(poi, null);
		}
		/**
		 * A missing API location gives a null location, and the icon may be null; the API note
		 * list must be non-null because convertApiPoiNotes iterates it.
		 */
		public Poi(ApiCommon.ApiPoi poi, Bitmap icon)
		{
			this(poi.getId(), poi.getName(), icon,
					poi.getLocation() != null ? new Location(poi.getLocation()) : null,
					convertApiPoiNotes(poi.getNotes()));
		}
		public Poi(ApiFindJourneysAlg.ApiFjPoiOut placeOut)
		{
			this(placeOut.getGroupPoi());
		}
		public Poi(ApiDataIO.ApiDataInput in)
		{
			this(in, true);
		}
		/**
		 * The optional icon and location are each preceded by a presence boolean; notes are read
		 * only when the stream's data version is at least 1, and earlier data gets an empty list.
		 */
		Poi(ApiDataIO.ApiDataInput in, boolean readDiscriminator)
		{
			if (readDiscriminator && in.readInt() != DISCRIMINATOR)
				throw new RuntimeException();
			id = in.readInt();
			name = in.readString();
			icon = in.readBoolean() ? in.readBitmap() : null;
			location = in.readBoolean() ? new Location(in) : null;
			notes = in.getDataVersion() >= 1 ? loadNotes(in) : ImmutableList.<PoiNote>of();
		}
	
		public int getId()
		{
			return id;
		}
		public String getName()
		{
			return name;
		}
		
		@Override
		public String getText(Context c)
		{
			return name;
		}
		@Override
		public Spanned generateTextWithNotes(Context c, boolean boldMainName)
		{
			// Built on the first call and returned unchanged by later ones.
			if (textWithNotes == null)
			{
				final StringBuilder b = new StringBuilder();
				b.append((boldMainName ? "<b>" : "")).append(name).append(boldMainName ? "</b>" : "");
				final List<BitmapDrawable> imgsBuilder = new ArrayList<BitmapDrawable>();
				// Appends each note whose show bit is set and whose symbol is non-empty, separated
				// by spaces. Icon notes push a drawable into imgsBuilder and emit an img tag
				// holding its index, which the ImageGetter below parses back. Example: name
				// "Central" with one icon note yields "Central <img src="0"/>", and src "0" maps
				// to imgsBuilder.get(0).
				for (int i = 0; i < notes.size(); i++)
				{
					PoiNote n = notes.get(i);
					if (n.getShowSymbol())
					{
						String symbol = n.getHtmlSymbol(c, imgsBuilder);
						if (symbol.length() > 0)
						{
							b.append(" ");
							b.append(symbol);
						}
					}
				}
				textWithNotes = Style.fromHtmlWithTtFontSpans(c, b.toString(), new Html.ImageGetter() 
				{
					@Override
					public Drawable getDrawable(String source)
					{
						return imgsBuilder.get(Integer.parseInt(source));
					}
				});
			}
			return textWithNotes;
		}
		
		@Override
		public Bitmap getIcon(Context c)
		{
			return icon;
		}
	
		@Override
		public Location getLocation(Location myLocation)
		{
			return location;
		}
	
		public ImmutableList<PoiNote> getNotes()
		{
			return notes;
		}
		
		/**
		 * Order must mirror the stream constructor: discriminator, id, name, icon flag and icon,
		 * location flag and location record, then notes.
		 */
		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags)
		{
			out.write(DISCRIMINATOR);
			out.write(id);
			out.write(name);
			out.write(icon != null);
			if (icon != null) out.write(icon, flags);
			out.write(location != null);
			if (location != null) location.save(out, flags);
			writeToDataOutput(out, flags, notes);
		}
		
		@Override
		public ApiAutoComplete.ApiAcPlace createAcPlace(Context c)
		{
			return new ApiAutoComplete.ApiAcGroupPoi(id);
		}
		@Override
		public ApiFindJourneysAlg.ApiFjPlaceIn createFjPlaceIn(Location myLocation)
		{
			return new ApiFindJourneysAlg.ApiFjGroupPoiIn(id);
		}
		@Override
		public ApiFindDeparturesAlg.ApiFdPlaceIn createFdPlaceIn(Location myLocation)
		{
			return new ApiFindDeparturesAlg.ApiFdGroupPoiIn(id);
		}
		
		/**
		 * Adds each note's key entry to the shared builder, in note order.
		 */
		public void addNoteKeys(NoteKeys.Builder b)
		{
			for (PoiNote n : notes) n.addNoteKey(b);
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof Poi)) return false;
			Poi lhs = (Poi)o;
			// Equality needs both id and name while the hash uses only id, so equal Poi objects
			// always hash alike.
			return id == lhs.id && name.equals(lhs.name);
		}
		@Override
		public int hashCode()
		{
			int result = 17;
			result = 31 * result + id;
			return result;
		}

		/**
		 * Reads a count and then that many notes; a negative count throws
		 * NegativeArraySizeException.
		 */
		private static ImmutableList<PoiNote> loadNotes(ApiDataIO.ApiDataInput in) { 
			PoiNote[] n = new PoiNote[in.readInt()];
			for (int i = 0; i < n.length; i++)
			{
				n[i] = new PoiNote(in);
			}
			return ImmutableList.copyOf(n);
		}
		
		private static ImmutableList<PoiNote> convertApiPoiNotes(ImmutableList<ApiCommon.ApiPoiNote> apiNotes)
		{
			ImmutableList.Builder<PoiNote> b = new ImmutableList.Builder<PoiNote>();
			for (ApiCommon.ApiPoiNote n : apiNotes)
			{
				b.add(new PoiNote(n));
			}
			return b.build();
		}

	}
	/**
	 * One annotation on a POI: a symbol that can be a ttFontChar glyph, a bitmap or plain text,
	 * plus text used to group notes in NoteKeys and bit flags.
	 */
	static public class PoiNote extends ApiBase.ApiParcelable
	{
		public static final Parcelable.Creator<PoiNote> CREATOR = new Parcelable.Creator<PoiNote>()
		{
			@Override
			public PoiNote createFromParcel(Parcel source)
			{
				ApiDataIO.ApiParcelWrp wrp = new ApiDataIO.ApiParcelWrp(source, false);
				return new PoiNote(wrp);
			}
			@Override
			public PoiNote[] newArray(int size)
			{
				return new PoiNote[size];
			}
		};
		
		private final int type;
		private final String symbol;
		private final String text;
		private final Bitmap icon;
		private final int ttFontChar;
		private final int flags;
		
		public PoiNote(int type, String symbol, String text, Bitmap icon, int ttFontChar, int flags)
		{
			this.type = type;
			this.symbol = symbol;
			this.text = text;
			this.icon = icon;
			this.ttFontChar = ttFontChar;
			this.flags = flags;
		}
		public PoiNote(ApiDataIO.ApiDataInput in)
		{
			// Java evaluates arguments left to right, so fields are read as type, symbol, text,
			// optional icon, ttFontChar and flags, the same order save writes them.
			this(in.readInt(), in.readString(), in.readString(), in.readBoolean() ? in.readBitmap() : null, in.readInt(), in.readInt());
		}
		public PoiNote(ApiCommon.ApiPoiNote apiNote)
		{
			type = apiNote.getType();
			symbol = apiNote.getSymbol();
			text = apiNote.getText();
			icon = apiNote.getIcon();
			ttFontChar = apiNote.getTtFontChar();
			flags = apiNote.getFlags();
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags)
		{
			out.write(type);
			out.write(symbol);
			out.write(text);
			out.write(icon != null);
			if (icon != null) out.write(icon, flags);
			out.write(ttFontChar);
			out.write(this.flags);
		}
		
		public int getType()
		{
			return type;
		}
		public String getSymbol()
		{
			return symbol;
		}
		public String getText()
		{
			return text;
		}

		public Bitmap getIcon()
		{
			return icon;
		}

		public int getTtFontChar()
		{
			return ttFontChar;
		}

		public int getFlags()
		{
			return flags;
		}
		
		/**
		 * Only bit 0 counts: flags 3 shows the symbol, flags 2 does not.
		 */
		public boolean getShowSymbol()
		{
			return (flags & 1) != 0;
		}

		/**
		 * Picks the symbol form by priority: a nonzero ttFontChar gives a font tag, else an icon
		 * is appended to bmpDrawables and referenced by its index, else the plain symbol text,
		 * which may be empty. Each call with an icon grows the list by one, so the index only
		 * resolves against that same list.
		 */
		public String getHtmlSymbol(Context c, List<BitmapDrawable> bmpDrawables)
		{
			String ret;
			if (ttFontChar != 0)
			{
				ret = Style.getTtFontHtmlTag(ttFontChar);
			}
			else
			{ 
				if (icon != null)
				{
					bmpDrawables.add(new BitmapDrawable(c.getResources(), icon));
					ret = "<img src=\"" + (bmpDrawables.size() - 1) + "\"/>";
				}
				else 
					ret = symbol.length() > 0 ? symbol : "";
			}
			return ret;
		}

		/**
		 * Groups notes by their text: each new text gets the next index in the map, its order of
		 * first appearance, and within it each distinct HTML symbol gets the next index in its own
		 * map. Hidden notes, empty text and empty symbols add nothing. Example: texts "Lift",
		 * "Lift", "Parking" give Lift 0 and Parking 1.
		 */
		public void addNoteKey(NoteKeys.Builder b)
		{
			if (!getShowSymbol() || text.length() <= 0) return;
			String htmlSymbol = getHtmlSymbol(b.getContext(), b.getBmps());
			if (htmlSymbol.length() > 0)
			{
				if (!b.getMap().containsKey(text)) b.getMap().put(text, new NoteKeys.BuilderElem(b.getMap().size()));
				Map<String, Integer> symbolMap = b.getMap().get(text).getSymbols();
				if (!symbolMap.containsKey(htmlSymbol))
				{
					symbolMap.put(htmlSymbol, symbolMap.size());
				}
			}
		}

	}
	
	/**
	 * A stop with a string id that delegates display, location and search requests to its Poi, so
	 * journey and departure requests identify it by the POI id rather than the stop id.
	 */
	static public class Stop extends Place
	{
		static final int DISCRIMINATOR = 1;
		private final String id;
		private final Poi poi;
		
		public Stop(String id, Poi poi)
		{
			this.id = id;
			this.poi = poi;
		}
		public Stop(ApiCommon.ApiStop stop)
		{
			this(stop.getId(), new Poi(stop.getPoi()));
		}
		public Stop(ApiFindJourneysAlg.ApiFjStopOut placeOut)
		{
			this(placeOut.getStop());
		}
		
		public Stop(ApiDataIO.ApiDataInput in)
		{
			this(in, true);
		}
		/**
		 * After the stop id comes a full Poi record, read with its own discriminator check; save
		 * writes it through poi.save, which starts with that discriminator.
		 */
		Stop(ApiDataIO.ApiDataInput in, boolean readDiscriminator)
		{
			if (readDiscriminator && in.readInt() != DISCRIMINATOR)
				throw new RuntimeException();
			id = in.readString();
			poi = new Poi(in);
		}
		
		public String getId()
		{
			return id;
		}
		public Poi getPoi()
		{
			return poi;
		}
		public String getName()
		{
			return poi.getName();
		}
		
		@Override
		public String getText(Context c)
		{
			return poi.getText(c);
		}
		@Override
		public Spanned generateTextWithNotes(Context c, boolean boldMainName)
		{
			return poi.generateTextWithNotes(c, boldMainName);
		}

		@Override
		public Bitmap getIcon(Context c)
		{
			return poi.getIcon(c);
		}
		
		@Override
		public Location getLocation(Location myLocation)
		{
			return poi.getLocation(myLocation);
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags)
		{
			out.write(DISCRIMINATOR);
			out.write(id);
			poi.save(out, flags);
		}
		
		@Override
		public ApiAutoComplete.ApiAcPlace createAcPlace(Context c)
		{
			return poi.createAcPlace(c);
		}
		@Override
		public ApiFindJourneysAlg.ApiFjPlaceIn createFjPlaceIn(Location myLocation)
		{
			return poi.createFjPlaceIn(myLocation);
		}
		@Override
		public ApiFindDeparturesAlg.ApiFdPlaceIn createFdPlaceIn(Location myLocation)
		{
			return poi.createFdPlaceIn(myLocation);
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof Stop)) return false;
			Stop lhs = (Stop)o;
			// Equal only when both stop id and Poi match; the hash combines the same two parts.
			return id.equals(lhs.id) && poi.equals(lhs.poi);
		}
		@Override
		public int hashCode()
		{
			int result = 17;
			result = 31 * result + id.hashCode();
			result = 31 * result + poi.hashCode();
			return result;
		}
	}
}
