/*
 * Defines serializable value types: bitmap icons, duration and distance pairs, polylines, styled
 * icons with tagged colors, and group identifiers built from string idents. Each parcelable type
 * writes its fields in save and reads them back in the same order, through a constructor or static
 * create method exposed by its CREATOR. Deprecated CmnIcon creation goes through CmnIconCache, so
 * an icon with the same id and density reuses one instance. Parcel saves also write the bitmap to
 * a private PNG directory through CmnIconDb, so a later read can restore it from only the id, size
 * and density. List-based types cache their hash lazily, and a replacement value keeps the invalid
 * marker from ever becoming the cached hash.
 */
package com.bellenor.tt.cg.an.cmn;

import static android.graphics.Bitmap.Config.ARGB_8888;
import static com.bellenor.liban.utils.EqualsUtils.HASHCODE_INVALID;
import static com.bellenor.liban.utils.EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
import static com.bellenor.liban.utils.EqualsUtils.itemsEqual;
import static com.bellenor.liban.utils.EqualsUtils.itemsHashCode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiBase.IApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.CommonClasses.LargeHash;
import com.bellenor.liban.base.CustomCollections.CacheWeakRef;
import com.bellenor.liban.base.CustomCollections.ICache;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.utils.ComparableUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IFuncClassesFactory;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;

public class CmnClasses
{	
	
	/***************************************************************************************************************
	*
	*		CLASSES
	*
	***************************************************************************************************************/	
	
	
	@Deprecated
	public static class CmnIcon extends ApiParcelable
	{		
		/**
		 * Delegates to the static create(input) rather than a constructor, so deserialized icons
		 * also pass through the cache.
		 */
		public static final ApiCreator<CmnIcon> CREATOR = new ApiCreator<CmnIcon>()
		{
			@Override public CmnIcon create(ApiDataInput input) { return CmnIcon.create(input); }
			@Override public CmnIcon[] newArray(int size) { return new CmnIcon[size]; }
		};
		

		private final LargeHash iconId;
		private final Bitmap bitmap;
		
		
		/**
		 * Returns an already cached icon with the same id and bitmap density when there is one,
		 * and the passed bitmap is then discarded. Otherwise it wraps the bitmap and registers it.
		 * The bitmap must be non-null because its density is read first.
		 */
		public static CmnIcon create(LargeHash iconId, Bitmap bitmap)
		{
			CmnIcon result = CmnIconCache.getIcon(iconId, bitmap.getDensity());
			if (result != null)
				return result;
		
			result = new CmnIcon(iconId, bitmap);
			
			CmnIconCache.addIcon(result);
			return result;
		}
		
		
		/**
		 * Picks the layout by the data's app version code. Code 73 or lower, or exactly 91: the id
		 * is followed by a bitmap. 74 to 78: a presence flag, an optional bitmap, then one int.
		 * Other codes above 78: packed size and density, followed either by a full bitmap when the
		 * size is -1 or by nothing.
		 */
		public static CmnIcon create(ApiDataInput input)
		{
			CmnIcon res;
			LargeHash iconId = new LargeHash(input);
			if (input.getDataAppVersionCode() <= 73 || input.getDataAppVersionCode() == 91)
			{
				Bitmap bitmap = input.readBitmap();
				res = CmnIcon.create(iconId, bitmap);
			}
			else 
			{
				if (input.getDataAppVersionCode() <= 78)
				{
					Bitmap bitmap;
					if (input.readBoolean()) bitmap = input.readBitmap();
					else bitmap = Bitmap.createBitmap(1, 1, ARGB_8888); // dummy kvuli preskoceni nactenych 4B			
					// This int is read only to advance past it; its value is not used.
					input.readInt();
					res = CmnIcon.create(iconId, bitmap);
				}
				else
				{
					int sizePacked = input.readInt(); // bitmap size can be computing from it
					int targetDensity = input.readInt();
										
					// A size of -1 is what the non-parcel branch of save writes, and the full
					// bitmap follows it.
					if (sizePacked == -1) // kazdy iconCached musi byt serializovan s bitmapou
					{
						Bitmap bitmap = input.readBitmap();
						bitmap.setDensity(targetDensity);
						res = CmnIcon.create(iconId, bitmap);
					}
					else
					{
						// The parcel layout carries no pixels, so the icon is looked up first in
						// memory and then in the PNG store. A hit returns straight away without
						// decoding the size.
						CmnIcon resNoData = CmnIconCache.getIcon(iconId, targetDensity);
						if (resNoData == null) resNoData = CmnIconDb.loadIconIfCan(iconId, targetDensity);
						if (resNoData != null)
							return resNoData;
					
						// Width is in the high 16 bits and height in the low 16. For example,
						// 0x00300020 gives width 48 and height 32.
						int width = (sizePacked >> 16) & 0xFFFF;
						int height = sizePacked & 0xFFFF;
						// When neither source has the icon, an empty ARGB_8888 bitmap of the
						// recorded size and density is created and cached under the id. Later
						// lookups at that density then return this blank icon.
						Bitmap bitmap = Bitmap.createBitmap(width, height, ARGB_8888);
						bitmap.setDensity(targetDensity);
						
						res = CmnIcon.create(iconId, bitmap);
					}
				}
			}
			return res;
		}
		
		
		private CmnIcon(LargeHash iconId, Bitmap bitmap)
		{
			this.iconId = iconId;
			this.bitmap = bitmap;
		}
		
		
		/**
		 * The write order must mirror create(input). The non-parcel form writes -1, the density
		 * and the full bitmap. The parcel form writes only the packed size and density, and stores
		 * the pixels in the PNG store for the reader to load.
		 */
		@Override
		public void save(ApiDataOutput output, int flags)
		{
			iconId.save(output, flags);			
			if (!output.isForParcel())
			{
				output.write(-1);
				output.write(bitmap.getDensity());
				output.write(bitmap, flags);
			}
			else
			{
				// Width and height must each be below 65536 for create to unpack them. For
				// example, 48x32 packs to 48*65536+32 = 3145760.
				int sizePacked = (bitmap.getWidth() << 16) + bitmap.getHeight();
				output.write(sizePacked);
				output.write(bitmap.getDensity());
				CmnIconDb.saveIconIfNeeded(this);
			}
		}
		

		public LargeHash getIconId()
		{
			return iconId;
		}
		
		
		public Bitmap getBitmap()
		{
			return bitmap;
		}
		
		
		/**
		 * Hash and equality use only iconId, so icons with the same id but different densities
		 * compare equal, while the cache key still separates densities.
		 */
		@Override
		public int hashCode()
		{
			return iconId.hashCode();
		}


		@Override
		public boolean equals(Object other)
		{
			if (this == other) return true;
			if (!(other instanceof CmnIcon)) return false;
			CmnIcon otherCmnIcon = (CmnIcon)other;
			if (otherCmnIcon == null)
			{
				return false;
			}
			else
			{
				return EqualsUtils.equalsCheckNull(iconId, otherCmnIcon.iconId);				
			}
		}
	}
	
	
	@Deprecated
	public static class CmnIconCache
	{
		/**
		 * Keyed by id plus density; every access in this class is synchronized on this object.
		 */
		private static final ICache<BitmapKey, CmnIcon> cache = new CacheWeakRef<BitmapKey, CmnIcon>();
		/**
		 * A single reusable lookup key, mutated only while the cache lock is held, which avoids
		 * allocating a key on each lookup. It keeps a reference to the last hash looked up.
		 */
		private static final BitmapKey tempKey = new BitmapKey(null, 0);
		
		/**
		 * Fields are mutable. Keys stored by addIcon are fresh instances that are never changed
		 * afterwards, unlike tempKey.
		 */
		private static class BitmapKey
		{
			public LargeHash hash;
			public int targetDensity;
			
			public BitmapKey(LargeHash hash, int targetDensity)
			{
				this.hash = hash;
				this.targetDensity = targetDensity;
			}
			
			@Override
			public int hashCode()
			{
				int hash2 = 17;
				hash2 = 29 * hash2 + EqualsUtils.hashCodeCheckNull(hash);
				hash2 = 29 * hash2 + targetDensity;
				return hash2;
			}
            
            
			@Override
			public boolean equals(Object other)
			{
				if (this == other) return true;
				if (!(other instanceof BitmapKey)) return false;
				BitmapKey otherBitmapKey = (BitmapKey)other;
				return otherBitmapKey == null ? false : EqualsUtils.equalsCheckNull(hash, otherBitmapKey.hash) && targetDensity == otherBitmapKey.targetDensity;
			}
		}
	
		
		/**
		 * Replaces any existing entry for the same id and density.
		 */
		public static void addIcon(CmnIcon item)
		{
			synchronized (cache)
			{
				cache.put(new BitmapKey(item.getIconId(), item.getBitmap().getDensity()), item);	
			}
		}
		
		
		public static CmnIcon getIcon(LargeHash hash, int targetDensity)
		{
			synchronized (cache)
			{
				BitmapKey key = tempKey;
				key.hash = hash;
				key.targetDensity = targetDensity;
				return cache.get(key);
			}
		}
		
	}
	
	
	@Deprecated
	public static class CmnIconDb
	{
		private static final String DIR_NAME = "CmnIconDb";
		
		/**
		 * Resolved lazily on first use and guarded by LOCK.
		 */
		private static File dir = null;
		private static final Object LOCK = new Object();
		
		
		/**
		 * Writes the file named after the id only when it doesn't exist yet, so the first bitmap
		 * saved for an id is kept whatever its density. A failed compress or an IOException is
		 * rethrown as a RuntimeException.
		 */
		public static void saveIconIfNeeded(CmnIcon icon)
		{
			synchronized (LOCK)
			{
				File f = new File(getDir(), icon.getIconId().toString() + ".png");
				// We assume that saved bitmaps are final (never change content)
				if (!f.exists())
				{
					try
					{
						FileOutputStream fos = new FileOutputStream(f);
						try
						{
							Bitmap bitmap = icon.getBitmap();
						    // PNG is lossless, so the quality argument of 100 has no effect.
						    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
						    	throw new RuntimeException();
						}
						finally
						{
							fos.close();
						}
					}
					catch (IOException e)
					{
						throw new RuntimeException("CmnIconDb: IOException while saving icon to storage", e);
					}
				}
			}
		}
		
		
		/**
		 * Returns null when the file is missing or can't be decoded. Otherwise it applies the
		 * requested density and calls CmnIcon.create, which takes the cache lock while LOCK is
		 * held and may return an icon that is already cached.
		 */
		public static CmnIcon loadIconIfCan(LargeHash hash, int targetDensity)
		{
			synchronized (LOCK)
			{
				File f = new File(getDir(), hash.toString() + ".png");
				if (!f.exists()) return null;
				Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
				if (bitmap == null) return null;
				bitmap.setDensity(targetDensity);
				return CmnIcon.create(hash, bitmap);
			}
		}
		
		
		/**
		 * Context.getDir creates the private directory if needed; the context comes from
		 * GlobalContextLib.
		 */
		private static File getDir()
		{
			synchronized (LOCK)
			{
				if (dir == null)
				{
					Context androidContext = GlobalContextLib.get().getAndroidContext();
					dir = androidContext.getDir(DIR_NAME, Context.MODE_PRIVATE);
				}
				return dir;
			}
		}
	}
	
	
	public static class DurDist extends ApiParcelable
	{
		public static final ApiCreator<DurDist> CREATOR = new ApiCreator<DurDist>()
		{
			@Override public DurDist create(ApiDataInput input) { return new DurDist(input); }
			@Override public DurDist[] newArray(int size) { return new DurDist[size]; }
		};
		
		
		/**
		 * isValid looks only at the duration; the distance of -1 plays no part in it.
		 */
		public static final DurDist INVALID = new DurDist(CmnConstants.MIN_VALUE_DURATION, -1);
		
		
		public final Duration duration;
		public final int distance;
		
		

		public DurDist(Duration duration, int distance)
		{
			this.duration = duration;
			this.distance = distance;
		}
		
		
		/**
		 * Reads duration then distance, in the order save writes them.
		 */
		public DurDist(ApiDataInput input)
		{
			duration = input.readDuration();
			distance = input.readInt();
		}

		
		@Override
		public void save(ApiDataOutput output, int flags)
		{
			output.write(duration);
			output.write(distance);
		}


		public Duration getDuration()
		{
			return duration;
		}


		public int getDistance()
		{
			return distance;
		}
		
		
		@Override
		public int hashCode()
		{
			int hash = 17;
			hash = 29 * hash+ EqualsUtils.hashCodeCheckNull(duration);
			hash = 29 * hash + distance;
			return hash;
		}

		
		@Override
		public boolean equals(Object other)
		{
			if (this == other) return true;
			if (!(other instanceof DurDist)) return false;
			DurDist otherDur = (DurDist)other;
			return otherDur == null ? false :
				EqualsUtils.equalsCheckNull(duration, otherDur.duration) && distance == otherDur.distance;
		}

		
		public boolean isValid()
		{
			return isValid(this);
		}
		
		
		/**
		 * Zero milliseconds counts as valid. Both dur and its duration must be non-null.
		 */
		public static boolean isValid(DurDist dur)
		{
			return dur.duration.getMillis() >= 0;
		}
	}
	
	
	public static class DurDistPolyline extends ApiParcelable
	{
		public static final ApiCreator<DurDistPolyline> CREATOR = new ApiCreator<DurDistPolyline>()
		{
			@Override public DurDistPolyline create(ApiDataInput input) { return new DurDistPolyline(input); }
			@Override public DurDistPolyline[] newArray(int size) { return new DurDistPolyline[size]; }
		};
		
		
		public final DurDist durDist;
		public final ImmutableList<LocPoint> polyLine;
		
		
		/**
		 * HASHCODE_INVALID means the hash has not been computed yet; the fields are final, so the
		 * cached value stays correct.
		 */
		private int _hash = HASHCODE_INVALID;
		
		
		public DurDistPolyline(DurDist durDist, ImmutableList<LocPoint> polyLine)
		{
			this.durDist = durDist;
			this.polyLine = polyLine;
		}
		
		
		public DurDistPolyline(ApiDataInput input)
		{
			durDist = input.readObject(DurDist.CREATOR);
			polyLine = input.readImmutableList(LocPoint.CREATOR);
		}

		
		@Override
		public void save(ApiDataOutput output, int flags)
		{
			output.write(durDist, flags);
			output.write(polyLine, flags);
		}

		
		@Override
		public int hashCode()
		{
			// A computed value equal to the marker is swapped for the replacement, so it isn't
			// recomputed on every call. Unsynchronized calls at worst compute the same int twice.
			if (_hash == HASHCODE_INVALID)
			{
				int hash = 17;
				hash = 29 * hash+ EqualsUtils.hashCodeCheckNull(durDist);
				hash = 29 * hash + itemsHashCode(polyLine);
				
				if (hash == HASHCODE_INVALID) hash = HASHCODE_INVALID_REPLACEMENT;
				_hash = hash;
			}
			
			return _hash;
		}

		
		@Override
		public boolean equals(Object other)
		{
			if (this == other) return true;
			if (!(other instanceof DurDistPolyline)) return false;
			DurDistPolyline otherOb = (DurDistPolyline)other;
			
			return otherOb == null ? false :
				EqualsUtils.equalsCheckNull(durDist, otherOb.durDist) &&
				itemsEqual(polyLine, otherOb.polyLine);
		}
		
		
		/**
		 * Reverses only the point order and keeps the same durDist; for example, [A,B,C] becomes
		 * [C,B,A]. The original list is left unchanged.
		 */
		public DurDistPolyline cloneReversed()
		{
			Builder<LocPoint> builder = ImmutableList.builder();
			for (int i = polyLine.size() - 1; i >= 0; i--)
			{ builder.add(polyLine.get(i)); }
			return new DurDistPolyline(durDist, builder.build());
		}
	}
	
	
	public static class StyledIcon extends ApiParcelable
	{
		public static final ApiCreator<StyledIcon> CREATOR = new ApiCreator<StyledIcon>()
		{
			@Override public StyledIcon create(ApiDataInput input) { return new StyledIcon(input); }
			@Override public StyledIcon[] newArray(int size) { return new StyledIcon[size]; }
		};
		
		/**
		 * Has no colors, so getColorByTag returns 0 for every tag.
		 */
		public static final StyledIcon INVALID = new StyledIcon(StyledIcon.TYPE_None, ImmutableList.<ColorWtTag>of());
		
		/**
		 * The highest constant of the contiguous range 0 to 19; the negative types and the types
		 * from 1000 up lie outside it.
		 */
		public final static int MAX_KNOWN_ICON_TYPE = 19;		
		
		public static final int TYPE_AutoTts = -1;
		public static final int TYPE_Package = -2;
		
		public static final int TYPE_None = 0;
		public static final int TYPE_City = 1;
        public static final int TYPE_Bus = 2;
        public static final int TYPE_Train = 3;
        public static final int TYPE_Tram = 4;
        public static final int TYPE_Trol = 5;
        public static final int TYPE_CableCar = 6;
        public static final int TYPE_Funicular = 7;
        public static final int TYPE_Gondola = 8;
        public static final int TYPE_Ferry = 9;
        public static final int TYPE_LightRail = 10;
        public static final int TYPE_Subway = 11;
        public static final int TYPE_SubwayPrague = 12;
        public static final int TYPE_Circle = 13;
        public static final int TYPE_CircleStroke = 14;
        public static final int TYPE_RoundedRect = 15;
        public static final int TYPE_RoundedRectStroke = 16;
        public static final int TYPE_RoundedSquareStroke = 17;
		public static final int TYPE_FullRoundedRect = 18;
		public static final int TYPE_Rect = 19;
		
		public static final int TYPE_Poi = 1000;
		public static final int TYPE_RtTrip = 1001;
		
		public final int iconType;
		public final ImmutableList<ColorWtTag> colors;
		
		/**
		 * Lazily cached like in DurDistPolyline, with the same marker and replacement rule.
		 */
		private int _hash = HASHCODE_INVALID;
		
		public StyledIcon(int iconType, ImmutableList<ColorWtTag> colors)
		{
			this.iconType = iconType;
			this.colors = colors;
		}
		
		/**
		 * Wraps a single color under TAG_DEFAULT.
		 */
		public StyledIcon(int iconType, int color)
		{
			this(iconType, ImmutableList.of(new ColorWtTag(ColorWtTag.TAG_DEFAULT, color)));
		}
		
		public StyledIcon(ApiDataInput input)
		{
			iconType = input.readInt();
			colors = input.readImmutableList(ColorWtTag.CREATOR);			
		}

		
		@Override
		public void save(ApiDataOutput output, int flags)
		{
			output.write(iconType);
			output.write(colors, flags);			
		}
		
		
		@Override
		public int hashCode()
		{
			if (_hash == HASHCODE_INVALID)
			{
				int hash = 17;
				hash = 29 * hash + iconType;
				hash = 29 * hash + EqualsUtils.itemsHashCode(colors);
										
				if (hash == HASHCODE_INVALID) hash = HASHCODE_INVALID_REPLACEMENT;
				_hash = hash;
			}
			
			return _hash;
		}

		
		@Override
		public boolean equals(Object other)
		{
			if (this == other) return true;
			if (!(other instanceof StyledIcon)) return false;
			StyledIcon otherOb = (StyledIcon)other;
			
			if (otherOb == null) { return false; }
			
			return iconType == otherOb.iconType &&
				EqualsUtils.itemsEqual(colors, otherOb.colors);
		}
		
		
		/**
		 * With the dark-theme resource set, TAG_DARK_BK is preferred and TAG_DEFAULT is used when
		 * that lookup yields 0. Because 0 also means not found, a dark color stored as 0 counts as
		 * absent. The light theme uses TAG_DEFAULT directly, and the result is 0 when no tag
		 * matches.
		 */
		public int getDefaultColor(Context context)
		{
			boolean isDarkTheme = context.getResources().getBoolean(R.bool.is_dark_theme);
			if (isDarkTheme)
			{
				int contrast = getColorByTag(ColorWtTag.TAG_DARK_BK);
				if (contrast == 0) contrast = getColorByTag(ColorWtTag.TAG_DEFAULT);
				return contrast;				
			}
			else
			{
				return getColorByTag(ColorWtTag.TAG_DEFAULT);
			}
		}
		
		
		/**
		 * Linear scan that returns the color of the first matching entry, so with duplicate tags
		 * the earliest entry wins; returns 0 when none matches.
		 */
		public int getColorByTag(int tag)
		{
			for (int i = 0; i < colors.size(); i++)
			{
				if (colors.get(i).tag == tag)
					return colors.get(i).color;
			}
			return 0;
		}
		
		
		/**
		 * Reads and discards a legacy record only to move the input past it, so the read order and
		 * the version-gated and flag-gated fields must stay exactly as they are. The CmnIcon reads
		 * still run create, which can fill the icon cache and read the PNG store.
		 */
		public static void readTripNameStyleLegacy(ApiDataInput input)
		{
			input.readInt(); // Color (only one color in legacy version of TripName)
			input.readOptObject(CmnIcon.CREATOR);
			// These three ints are present only from version code 44 onward.
			if (input.getDataAppVersionCode() >= 44)
			{
				input.readInt(); // IconPadLeft
				input.readInt(); // IconPadRight
				input.readInt(); // Dist
			}
			
			input.readInt(); // LineColor
			input.readInt(); // LineOutlineColor
			input.readInt(); // LineOutlineShaderColor
			input.readInt(); // LineContrastOverlayColor
			input.readInt(); // LineSecondaryColor
			
			input.readOptObject(CmnIcon.CREATOR); // LineIcon
			input.readInt(); // LineFillColor
			input.readInt(); // LineTextOutlineColor
			input.readInt(); // LineNumberTextColor
			input.readInt(); // LineOutlineColorOnWhiteLine
			input.readInt(); // LineNumberTextColorOnWhiteLine
			input.readFloat(); // LineTextSizeMultiplier
			input.readInt(); // TextFastColor
			input.readInt(); // TextDelayColor
			input.readInt(); // TextCancelledColor
			// Optional fields are preceded by a boolean flag and read only when it is true.
			boolean hasTextBoldExtraLength = input.readBoolean();
			if (hasTextBoldExtraLength) input.readInt(); // TextBoldExtraLength
			input.readInt(); // LineNumberMiddleColor
			input.readFloat(); // LineNumberMiddleSizeMultiplier
			input.readInt(); // LineNumberMiddleHorizPad
			input.readInt(); // LineNumberMiddleVertPad
			input.readInt(); // LineNumberMiddleVertOffset
			boolean hasLineForInvalidLineNumberVar = input.readBoolean();
			if (hasLineForInvalidLineNumberVar) input.readInt(); // LineForInvalidLineNumber (0 = unknown)
			input.readInt(); // TextContrastOverlayColor
			input.readInt();
		}
	}
	
	
	/**
	 * StyledIcon selects colors from a list of these by tag.
	 */
	public static class ColorWtTag extends ApiParcelable
	{
		public static final ApiCreator<ColorWtTag> CREATOR = new ApiCreator<ColorWtTag>()
		{
			@Override public ColorWtTag create(ApiDataInput input) { return new ColorWtTag(input); }
			@Override public ColorWtTag[] newArray(int size) { return new ColorWtTag[size]; }
		};
		
		
		public static final int TAG_DEFAULT = 0;
		public static final int TAG_DARK_BK = 1; // with light theme color will be used TAG_DEFAULT 
		public static final int TAG_CONTRAST_OVERLAY_COLOR = 2;
		public static final int TAG_CONTRAST_OVERLAY_COLOR_DARK_BG = 3;
		public static final int TAG_SECONDARY_COLOR = 4;
		
		
		public final int tag;
		public final int color;
		
		public ColorWtTag(int tag, int color)
		{
			this.tag = tag;
			this.color = color;
		}
		
		/**
		 * Reads tag then color, in the order save writes them.
		 */
		public ColorWtTag(ApiDataInput input)
		{
			tag = input.readInt();
			color = input.readInt();			
		}

		
		@Override
		public void save(ApiDataOutput output, int flags)
		{
			output.write(tag);
			output.write(color);			
		}
		
		@Override
		public int hashCode()
		{
			int hash = 17;
			hash = 29 * hash + tag;
			hash = 29 * hash + color;															
			return hash;
		}

		
		@Override
		public boolean equals(Object other)
		{
			if (this == other) return true;
			if (!(other instanceof ColorWtTag)) return false;
			ColorWtTag otherOb = (ColorWtTag)other;
			return otherOb == null ? false : tag == otherOb.tag && color == otherOb.color;			
		}
	}
	
	
	/***************************************************************************************************************
	*
	*		GROUPS
	*
	***************************************************************************************************************/	
	
	
	public interface IContext extends ITaskContext
	{
		/**
		 * Identifiers passed to getColor.
		 */
		int COLOR_BLUE_LIGHT = 1;
		int COLOR_BLUE = 2;
		int COLOR_GREEN = 3;
		int COLOR_BLUE_GRAY = 4;
		int COLOR_PLATFORM = 5;		
		int getColor(int colorId);
		
		CharSequence getText_AutoTts();
		CharSequence getText_AutoTtsSubtitle();

		CharSequence getText_NoTtSelected();

		StyledIcon getStyledIcon_AutoTts();

		boolean isWearable();

		IFuncClassesFactory getFactory();

		boolean isCustomPlaceGetDirDistEnabled();
		boolean isCustomPlaceGetDirDistPolylineEnabled();
		boolean isGetDelayInfoEnabled();
	}
	

	/**
	 * Implemented here by GroupIdAll, GroupIdAuto and GroupIdNormal.
	 */
	public interface IGroupId extends IApiParcelable
	{
		int GROUP_CLASS_CAN_LOAD_COMP = 1; // GroupIdAll, GroupIdNormal
		int GROUP_CLASS_CANNOT_LOAD_COMP = 2; // GroupIdAuto
		
		CharSequence getTitle(IContext ctx, Map<String, ? extends CmnGroupFunc.TtInfo> availTts, boolean preferAbbrev);		
		CharSequence getSubtitle(IContext ctx, Map<String, ? extends CmnGroupFunc.TtInfo> availTts);
		StyledIcon getStyledIcon(IContext ctx);
		
		boolean isEmpty();
		
		boolean affectedByAvailTtsChange(List<String> removedTtIdents, Map<String, ? extends CmnGroupFunc.TtInfo> newAvailTts);
		IGroupId cloneForNewAvailTts(List<String> removedTtIdents, Map<String, ? extends CmnGroupFunc.TtInfo> newAvailTts);
		
		ImmutableList<String> generateTtIdents(ImmutableList<String> ttIdentsOrderedSet);
		GroupIdNormal getGroupIdNormal(ImmutableList<String> ttIdents);
		String getGoogleAnalyticsId();
		
		int getGroupClass();
		boolean canLoadGroupComp();
	}
	
	
	public static class GroupIdAll extends ApiParcelable implements IGroupId
	{
		public static final ApiCreator<GroupIdAll> CREATOR = new ApiCreator<GroupIdAll>()
		{ 
			// Returns the singleton without reading anything, matching the empty save, so a
			// deserialized instance is the same object as singleton().
			@Override public GroupIdAll create(ApiDataInput input) { return singleton; }
			@Override public GroupIdAll[] newArray(int size) { return new GroupIdAll[size]; }			
		};
		
		
		/**
		 * Declared after CREATOR, but create reads it only when called, by which time class
		 * initialization has finished.
		 */
		private static final GroupIdAll singleton = new GroupIdAll();
		
		
		public static GroupIdAll singleton()
		{
			return singleton;
		}

		
		private GroupIdAll() { }
		
		
		@Override public void save(ApiDataOutput output, int flags) { }
		/**
		 * A constant hash is consistent with equality that checks only the type.
		 */
		@Override public int hashCode() { return 47894358; }
		@Override public boolean equals(Object other) { return (other instanceof GroupIdAll); }
		
		
		@Override
		public CharSequence getTitle(IContext ctx, Map<String, ? extends CmnGroupFunc.TtInfo> availTts, boolean preferAbbrev)
		{
			return ctx.getText_AutoTts();			
		}

		
		@Override
		public CharSequence getSubtitle(IContext ctx, Map<String, ? extends CmnGroupFunc.TtInfo> availTts)
		{
			return ctx.getText_AutoTtsSubtitle();
		}

		
		@Override
		public StyledIcon getStyledIcon(IContext ctx)
		{
			return ctx.getStyledIcon_AutoTts();
		}
		
		
		@Override
		public boolean isEmpty() { return false; }

		
		@Override
		public boolean affectedByAvailTtsChange(List<String> removedTtIdents, Map<String, ? extends CmnGroupFunc.TtInfo> newAvailTts)
		{
			// Always reports affected, yet cloneForNewAvailTts returns the same instance, so a
			// change leaves this group as it is.
			return true;
		}


		@Override
		public IGroupId cloneForNewAvailTts(List<String> removedTtIdents, Map<String, ? extends CmnGroupFunc.TtInfo> newAvailTts)
		{
			return this;
		}
		
		
		@Override
		public ImmutableList<String> generateTtIdents(ImmutableList<String> ttIdentsOrderedSet)
		{
			return ttIdentsOrderedSet;
		}


		/**
		 * GroupIdNormal's constructor asserts sorted order, so ttIdents must already be sorted.
		 */
		@Override
		public GroupIdNormal getGroupIdNormal(ImmutableList<String> ttIdents)
		{
			return new GroupIdNormal(ttIdents);
		}
		
		
		@Override
		public String getGoogleAnalyticsId()
		{
			return "GroupIdAll";
		}
		
		
		@Override
		public int getGroupClass() { return GROUP_CLASS_CAN_LOAD_COMP; }


		@Override
		public boolean canLoadGroupComp()
		{
			return true;
		}
	}
	
	
	/**
	 * Differs from GroupIdAll only in hash, analytics id, group class and canLoadGroupComp; titles
	 * and icon come from the same IContext methods.
	 */
	public static class GroupIdAuto extends ApiParcelable implements IGroupId
	{
		public static final ApiCreator<GroupIdAuto> CREATOR = new ApiCreator<GroupIdAuto>()
		{ 
			// Like GroupIdAll, no data is read and the singleton is returned.
			@Override public GroupIdAuto create(ApiDataInput input) { return singleton; }
			@Override public GroupIdAuto[] newArray(int size) { return new GroupIdAuto[size]; }			
		};
		
		private static final GroupIdAuto singleton = new GroupIdAuto();
		
		
		public static GroupIdAuto singleton()
		{
			return singleton;
		}

		
		private GroupIdAuto() { }
		
		
		@Override public void save(ApiDataOutput output, int flags) { }
		@Override public int hashCode() { return 47874789; }
		@Override public boolean equals(Object other) { return (other instanceof GroupIdAuto); }
		
		
		@Override
		public CharSequence getTitle(IContext ctx, Map<String, ? extends CmnGroupFunc.TtInfo> availTts, boolean preferAbbrev)
		{
			return ctx.getText_AutoTts();
		}

		
		@Override
		public CharSequence getSubtitle(IContext ctx, Map<String, ? extends CmnGroupFunc.TtInfo> availTts)
		{
			return ctx.getText_AutoTtsSubtitle();
		}

		
		@Override
		public StyledIcon getStyledIcon(IContext ctx)
		{
			return ctx.getStyledIcon_AutoTts();
		}

		
		@Override
		public boolean isEmpty() { return false; }

		
		@Override
		public boolean affectedByAvailTtsChange(List<String> removedTtIdents, Map<String, ? extends CmnGroupFunc.TtInfo> newAvailTts)
		{
			return true;
		}


		@Override
		public IGroupId cloneForNewAvailTts(List<String> removedTtIdents, Map<String, ? extends CmnGroupFunc.TtInfo> newAvailTts)
		{
			return this;
		}

		
		@Override
		public ImmutableList<String> generateTtIdents(ImmutableList<String> ttIdentsOrderedSet)
		{
			return ttIdentsOrderedSet;
		}
		
		
		@Override
		public GroupIdNormal getGroupIdNormal(ImmutableList<String> ttIdents)
		{
			return new GroupIdNormal(ttIdents);
		}
		
		
		@Override
		public String getGoogleAnalyticsId()
		{
			return "GroupIdAuto";
		}
		
		@Override
		public int getGroupClass() { return GROUP_CLASS_CANNOT_LOAD_COMP; }


		@Override
		public boolean canLoadGroupComp()
		{
			return false;
		}
	}
	
	
	public static class GroupIdNormal extends ApiParcelable implements IGroupId
	{
		/**
		 * A group with no idents; getTitle falls back to getText_NoTtSelected for it.
		 */
		public static final GroupIdNormal EMPTY = new GroupIdNormal(ImmutableList.<String>of());
		
		public static final ApiCreator<GroupIdNormal> CREATOR = new ApiCreator<GroupIdNormal>()
		{ 
			@Override public GroupIdNormal create(ApiDataInput input) { return new GroupIdNormal(input); }
			@Override public GroupIdNormal[] newArray(int size) { return new GroupIdNormal[size]; }			
		};
		

		public final ImmutableList<String> ttIdents;


		private int _hash = HASHCODE_INVALID;
		

		/**
		 * Requires sorted idents, checked by ComparableUtils.assertSorted, so the same set of
		 * idents gives one canonical list for equality and hashing.
		 */
		public GroupIdNormal(ImmutableList<String> ttIdents)
		{
			ComparableUtils.assertSorted(ttIdents, true);
			this.ttIdents = ttIdents;
		}
		
		
		/**
		 * Lists read from input do not go through the sort assertion and are taken as written.
		 */
		public GroupIdNormal(ApiDataInput input)
		{
			ttIdents = input.readStrings();
		}

		
		@Override public void save(ApiDataOutput output, int flags) { output.writeStrings(ttIdents); }
		

		public ImmutableList<String> getTtIdents()
		{
			return ttIdents;
		}


		@Override
		public int hashCode()
		{
			// Same lazy caching and marker replacement as the other list-based types.
			if (_hash == HASHCODE_INVALID)
			{
				int hash = 17;
				hash = 29 * hash + itemsHashCode(ttIdents);

				if (hash == HASHCODE_INVALID) hash = HASHCODE_INVALID_REPLACEMENT;
				_hash = hash;
			}

			return _hash;
		}


		@Override
		public boolean equals(Object other)
		{
			if (this == other) return true;
			if (!(other instanceof GroupIdNormal)) return false;
			GroupIdNormal otherOb = (GroupIdNormal)other;

			return otherOb != null && itemsEqual(ttIdents, otherOb.ttIdents);
		}
		
		
		@Override
		public boolean isEmpty() { return ttIdents.size() == 0; }
		
		
		/**
		 * Keeps this group's idents that also appear in the argument, in this group's order rather
		 * than the argument's. For example, the group [a,c,d] with [d,b,a] yields [a,d].
		 */
		@Override
		public ImmutableList<String> generateTtIdents(ImmutableList<String> ttIdentsOrderedSet)
		{	
			Builder<String> ttIdentsBld = ImmutableList.builder();
			HashSet<String> ttIdentsSet = new HashSet<String>(ttIdentsOrderedSet);
			
			for (String ttIdent : ttIdents)
			{
				if (ttIdentsSet.contains(ttIdent)) ttIdentsBld.add(ttIdent);
			}
			
			return ttIdentsBld.build();
		}


		@Override
		public String getGoogleAnalyticsId()
		{
			// One ident returns itself; two or three are joined by '|', as in "a|b|c". An empty
			// group skips both branches and gives "TtsCount:0", and more than three give the
			// count.
			if (ttIdents.size() == 1)
			{
				return ttIdents.get(0);
			}
			else if (1 <= ttIdents.size() && ttIdents.size() <= 3)
			{
				StringBuilder sb = new StringBuilder();
				for (String ttIdent : ttIdents)
				{
					if (sb.length() > 0) sb.append('|');
					sb.append(ttIdent);
				}
				return sb.toString();
			}
			else
			{
				return "TtsCount:" + ttIdents.size();
			}
		}

		
		/**
		 * Joins the entries found in availTts with ", " and skips unknown idents. The full name is
		 * used only when the whole group has exactly one ident and preferAbbrev is false. A
		 * two-ident group with one unknown ident therefore still shows an abbreviation. An empty
		 * result falls back to getText_NoTtSelected.
		 */
		@Override
		public CharSequence getTitle(IContext ctx, Map<String, ? extends CmnGroupFunc.TtInfo> availTts, boolean preferAbbrev)
		{
			StringBuilder res = new StringBuilder();
			for (String ttIdent : ttIdents)
			{
				CmnGroupFunc.TtInfo ttInfo = availTts.get(ttIdent);
				if (ttInfo != null)
				{
					if (res.length() > 0) res.append(", ");					
					res.append((ttIdents.size() == 1) && !preferAbbrev ? ttInfo.name : ttInfo.abbrev);
				}
			}
			
			if (res.length() > 0)
				return res.toString();
			else
				return ctx.getText_NoTtSelected();
		}


		@Override
		public CharSequence getSubtitle(IContext ctx, Map<String, ? extends CmnGroupFunc.TtInfo> availTts)
		{
			return "";
		}

		
		@Override
		public StyledIcon getStyledIcon(IContext ctx)
		{
			return StyledIcon.INVALID;
		}


		/**
		 * Affected as soon as any ident is missing from newAvailTts; removedTtIdents is not
		 * consulted, and an empty group is never affected.
		 */
		@Override
		public boolean affectedByAvailTtsChange(List<String> removedTtIdents, Map<String, ? extends CmnGroupFunc.TtInfo> newAvailTts)
		{
			for (String ttIdent : ttIdents)
			{
				if (!newAvailTts.containsKey(ttIdent))
					return true;
			}
			return false;			
		}
		
		
		/**
		 * Filtering keeps the existing sorted order, so the constructor's assertion holds. A new
		 * instance is returned even when nothing is dropped.
		 */
		@Override
		public IGroupId cloneForNewAvailTts(List<String> removedTtIdents, Map<String, ? extends CmnGroupFunc.TtInfo> newAvailTts)
		{
			Builder<String> resBuilder = new ImmutableList.Builder<String>();
			for (String ttIdent : ttIdents)
			{
				if (newAvailTts.containsKey(ttIdent)) resBuilder.add(ttIdent);
			}
			ImmutableList<String> resIdents = resBuilder.build();
			return new GroupIdNormal(resIdents);
		}
		
		
		@Override
		public int getGroupClass() { return GROUP_CLASS_CAN_LOAD_COMP; }


		@Override
		public boolean canLoadGroupComp()
		{
			return true;
		}


		/**
		 * Already a normal group, so the argument is ignored.
		 */
		@Override
		public GroupIdNormal getGroupIdNormal(ImmutableList<String> ttIdents)
		{
			return this;
		}
	}
	
	
}
