/*
 * Carries timetable metadata across the API. ApiTtProvider describes who supplies a timetable,
 * with an icon, a name and label–value pairs. ApiTtInfo describes one timetable's identity,
 * validity dates, map position, icon, size and compatibility. Each has a constructor that reads
 * from ApiDataInput and a save that writes to ApiDataOutput in the same field order, and both
 * sides must keep that order.
 */
package com.bellenor.tt.transit.android.cg.api;

import android.graphics.Bitmap;

import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiObject;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiCouple;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiLocPoint;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataInput;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataOutput;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class ApiTimetable
{
	public static class ApiTtProvider extends ApiObject
    {
		private final Bitmap providerIcon;
		private final String providerName;
		/**
		 * Ordered pairs of strings, saved after a count as first then second for each pair.
		 */
		private final ImmutableList<ApiCouple<String, String>> providerInfo;
		
		public ApiTtProvider(Bitmap providerIcon, String providerName, ImmutableList<ApiCouple<String, String>> providerInfo)
        {
            this.providerIcon = providerIcon;
			this.providerName = providerName;
			this.providerInfo = providerInfo;
        }

        public ApiTtProvider(ApiDataInput d)
        {
        	this.providerIcon = d.readBitmap();
			this.providerName = d.readString();
			
			Builder<ApiCouple<String, String>> b = new Builder<ApiCouple<String, String>>();
			
			// The count is read before any pair, so an empty list is stored as a single zero.
			int length = d.readInt();
			for (int i = 0; i < length; i++)
				b.add(new ApiCouple<String, String>(d.readString(), d.readString()));
			
			this.providerInfo = b.build();
        }

        @Override
        public void save(ApiDataOutput d, int saveVersion)
        {
            d.write(this.providerIcon, saveVersion);
			d.write(this.providerName);
			
			d.write(this.providerInfo.size());
            for (final ApiCouple<String, String> p : this.providerInfo)
            {
                d.write(p.getFirst());
                d.write(p.getSecond());
            }
        }

        public Bitmap getProviderIcon() { return providerIcon; }
        public String getProviderName() { return providerName; }
        public ImmutableList<ApiCouple<String, String>> getProviderInfo() { return providerInfo; }
    }
	
	public static class ApiTtInfo extends ApiObject
    {
		private final String ident, abbrev, name;
		private final DateTime versionDateTime;
		/**
		 * All three dates are saved as millis, so each must be non-null for save.
		 */
		private final DateMidnight firstDate, lastDate, lastDateBeforeChange;
		private final String productId;
		private final ApiLocPoint ttLocPoint;
		private final int ttZoomLevel;
		private final Bitmap ttIcon;
		private final int memBytesCount;
		/**
		 * Saved as its ordinal; the reader indexes ApiDataCompatibilityType.values() with it.
		 */
		private final ApiDataCompatibilityType dataCompatibilityType;
        private final String dataCompatibilityMessage;
        private final int fileSize;
        /**
         * Optional: may be null and is stored behind a presence flag.
         */
        private final String dataProvider;
		
		public ApiTtInfo(String ident, String abbrev, String name, DateTime versionDateTime,
                         DateMidnight firstDate, DateMidnight lastDate, DateMidnight lastDateBeforeChange,
                         String productId, ApiLocPoint ttLocPoint, int ttZoomLevel, Bitmap ttIcon, int memBytesCount,
                         ApiDataCompatibilityType dataCompatibilityType, String dataCompatibilityMessage, int fileSize,
                         String dataProvider)
        {
            this.ident = ident;
			this.abbrev = abbrev;
			this.name = name;
			this.versionDateTime = versionDateTime;
			this.firstDate = firstDate;
			this.lastDate = lastDate;
			this.lastDateBeforeChange = lastDateBeforeChange;
			this.productId = productId;
			this.ttLocPoint = ttLocPoint;
			this.ttZoomLevel = ttZoomLevel;
			this.ttIcon = ttIcon;
			this.memBytesCount = memBytesCount;
			this.dataCompatibilityType = dataCompatibilityType;
            this.dataCompatibilityMessage = dataCompatibilityMessage;
            this.fileSize = fileSize;
            this.dataProvider = dataProvider;
        }

        public ApiTtInfo(ApiDataInput d)
        {
        	// Relies on Java evaluating arguments left to right, so the reads happen in exactly
        	// the order save writes the fields; reordering the arguments or parameters would
        	// misread the stream.
        	this(
        		d.readString(), d.readString(), d.readString(), new DateTime(d.readLong()),
        		new DateMidnight(d.readLong()), new DateMidnight(d.readLong()), new DateMidnight(d.readLong()),
        		d.readString(), new ApiLocPoint(d, true), d.readInt(), d.readBitmap(), d.readInt(),
        		ApiDataCompatibilityType.values()[d.readInt()], d.readString(), d.readInt(), d.readBoolean() ? d.readString() : null
        		);
        }

        @Override
        public void save(ApiDataOutput d, int saveVersion)
        {
            d.write(this.ident);
			d.write(this.abbrev);
			d.write(this.name);
			d.write(this.versionDateTime.getMillis());
			d.write(this.firstDate.getMillis());
			d.write(this.lastDate.getMillis());
			d.write(this.lastDateBeforeChange.getMillis());
			d.write(this.productId);
			this.ttLocPoint.save(d, saveVersion);
			d.write(this.ttZoomLevel);
			d.write(this.ttIcon, saveVersion);
			d.write(this.memBytesCount);
			d.write(this.dataCompatibilityType.ordinal());
            d.write(this.dataCompatibilityMessage);
            d.write(this.fileSize);
            // The result of writing the flag decides whether the string follows, mirroring the
            // reader, which reads a string only after a true flag; a null provider writes only
            // false.
            if (d.write(this.dataProvider != null)) d.write(this.dataProvider);
        }

        public String getIdent() { return ident; }
		public String getAbbrev() { return abbrev; }
		public String getName() { return name; }
		public DateTime getVersionDateTime() { return versionDateTime; }
		public DateMidnight getFirstDate() { return firstDate; }
		public DateMidnight getLastDate() { return lastDate; }
		public DateMidnight getLastDateBeforeChange() { return lastDateBeforeChange; }
		public String getProductId() { return productId; }
    	public ApiLocPoint getTtLocPoint() { return ttLocPoint; }
    	public int getTtZoomLevel() { return ttZoomLevel; }
		public Bitmap getTtIcon() { return ttIcon; }
		public int getMemBytesCount() { return memBytesCount; }
        public ApiDataCompatibilityType getDataCompatibilityType() { return dataCompatibilityType; }
        public String getDataCompatibilityMessage() { return dataCompatibilityMessage; }
        public int getFileSize() { return fileSize; }
        public String getDataProvider() { return dataProvider; }
        
        /**
         * Constants are persisted by ordinal, so their order is part of the saved format:
         * appending keeps old data readable, reordering does not.
         */
        public static enum ApiDataCompatibilityType
        {
            COMPATIBLE, // bez problemu
            COMPATIBLE_WITH_WARNS, // lze zprovoznit s touto verzi, ale vypise se warning
            INCOMPATIBLE; // nelze zprovoznit s touto verzi
        }
    }
}
