/*
 * Defines the journey-search request and result types that cross the API boundary, each written to
 * and read from an ApiDataIO stream in one fixed field order, and each converted to or from the
 * matching BaseFindJourneysAlg type. A request flows inward: ApiFjParams is read or built, then
 * createBase resolves its places and forbidden vehicle categories against a GroupBase. A result
 * flows outward: ApiFjResult is built from a base FjResult, which builds journeys, then sections,
 * then the places at each section's ends, resolving language indices on the way. The three
 * polymorphic families (places in, journey sections, places out) write an int discriminator first,
 * and each family's static create switches on it. Every read constructor must consume fields in
 * exactly the order the matching save writes them, or all following fields are misread.
 */
package com.bellenor.tt.transit.android.cg.api;

import com.bellenor.tt.transit.android.cg.base.BaseCommon;
import com.bellenor.tt.transit.android.cg.base.BaseFindJourneysAlg;
import com.bellenor.tt.transit.android.cg.base.BaseGroups;
import com.bellenor.tt.transit.android.cg.base.BaseTtBase;
import com.bellenor.tt.transit.android.cg.base.BaseUtility;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Holds only nested types; the outer class has no state or behavior of its own.
 */
public class ApiFindJourneysAlg {
    /**
     * Immutable search request; it is both serialized and turned into base parameters for one
     * group of timetables by createBase.
     */
    public static class ApiFjParams extends ApiBase.ApiObject {
        /**
         * Nested list of places; the read constructor expects the outer count, then for each inner
         * list its count followed by that many discriminator-tagged places.
         */
        private final ImmutableList<ImmutableList<ApiFjPlaceIn>> path;
        private final DateTime startDateTime;
        private final boolean byArrival;
        private final int maxInterchanges;
        private final int minInterchangeTime;
        /**
         * One inner list per timetable base of the group, matched by position in createBase; the
         * inner values are category ids, not positions in a category table.
         */
        private final ImmutableList<ImmutableList<Integer>> forbiddenVehCatIds;

        /**
         * Stores the given references as they are, with no checks; a mismatch between
         * forbiddenVehCatIds and the group's bases surfaces only later in createBase.
         */
        public ApiFjParams(ImmutableList<ImmutableList<ApiFjPlaceIn>> path,
                           DateTime startDateTime, boolean byArrival, int maxInterchanges, int minIntechangeTime, ImmutableList<ImmutableList<Integer>> forbiddenVehCatIds) {
            this.path = path;
            this.startDateTime = startDateTime;
            this.byArrival = byArrival;
            this.maxInterchanges = maxInterchanges;
            this.minInterchangeTime = minIntechangeTime;
            this.forbiddenVehCatIds = forbiddenVehCatIds;
        }

        /**
         * Reads the path, start time in milliseconds, arrival flag, interchange limit, minimum
         * interchange time and forbidden lists, in the same order save writes them.
         */
        public ApiFjParams(ApiDataIO.ApiDataInput d) {
            ApiFjPlaceIn[][] path = new ApiFjPlaceIn[d.readInt()][];
            for (int i = 0; i < path.length; i++) {
                ApiFjPlaceIn[] s2 = new ApiFjPlaceIn[d.readInt()];
                for (int j = 0; j < s2.length; j++) {
                    // Each place reads its own discriminator through the factory, so the inner
                    // loop needs no type information.
                    s2[j] = ApiFjPlaceIn.create(d);
                }
                path[i] = s2;
            }
            // Lists.transform returns a lazy view over the array list; copyOf materializes it into
            // an immutable nested list so the arrays are not referenced afterwards.
            this.path = ImmutableList.copyOf(Lists.transform(Arrays.asList(path), new Function<ApiFjPlaceIn[], ImmutableList<ApiFjPlaceIn>>() {
                @Override
                public ImmutableList<ApiFjPlaceIn> apply(ApiFjPlaceIn[] input) {
                    return ImmutableList.copyOf(input);
                }
            }));
            // The long is epoch milliseconds and Joda builds the DateTime in the default time
            // zone; save writes only the milliseconds, so the zone is not carried over.
            this.startDateTime = new DateTime(d.readLong());
            this.byArrival = d.readBoolean();
            this.maxInterchanges = d.readInt();
            this.minInterchangeTime = d.readInt();

            // data version 0 carries exactly one list, without a count
            Integer[][] forbiddenVehCatIds = new Integer[d.getDataVersion() >= 1 ? d.readInt() : 1][];
            // Example: at data version 0 the ints 2, 5, 7 give one list [5, 7]; at version 1 or
            // later the same list is read from 1, 2, 5, 7.
            for (int i = 0; i < forbiddenVehCatIds.length; i++) {
                Integer[] s2 = new Integer[d.readInt()];
                for (int j = 0; j < s2.length; j++) {
                    s2[j] = d.readInt();
                }
                forbiddenVehCatIds[i] = s2;
            }
            this.forbiddenVehCatIds = ImmutableList.copyOf(Lists.transform(Arrays.asList(forbiddenVehCatIds), new Function<Integer[], ImmutableList<Integer>>() {
                @Override
                public ImmutableList<Integer> apply(Integer[] input) {
                    return ImmutableList.copyOf(input);
                }
            }));
        }

        /**
         * Writes the same layout the reader expects at data version 1 or later, always including
         * the count of forbidden lists; apiVersion is passed down to nested places.
         */
        @Override
        public void save(ApiDataIO.ApiDataOutput d, int apiVersion) {
            d.write(path.size());
            for (int i = 0; i < path.size(); i++) {
                writeToDataOutput(d, apiVersion, path.get(i));
            }
            d.write(startDateTime.getMillis());
            d.write(byArrival);
            d.write(maxInterchanges);
            d.write(minInterchangeTime);

            d.write(forbiddenVehCatIds.size());
            for (ImmutableList<Integer> sub : forbiddenVehCatIds) {
                d.write(sub.size());
                for (Integer x : sub) {
                    d.write(x.intValue());
                }
            }
        }

        /**
         * Turns category ids into per-base category positions and API places into base places; it
         * throws when the number of forbidden lists differs from the group's number of timetable
         * bases.
         */
        BaseFindJourneysAlg.FjParams createBase(BaseGroups.GroupBase groupBase) {
            BaseFindJourneysAlg.FjParamsTt[] fjParamsTt = new BaseFindJourneysAlg.FjParamsTt[groupBase.getTtBases().size()];
            // The lists are matched to bases only by position, so a different count would pair
            // them wrongly or index past the end.
            if (fjParamsTt.length != forbiddenVehCatIds.size()) {
                throw new RuntimeException("ApiFjParams|createBase");
            }
            for (int i = 0; i < groupBase.getTtBases().size(); i++) {
                // The set gives constant-time lookups and collapses duplicate ids, so an id listed
                // twice still forbids its category once.
                Set<Integer> forbiddenVehCatIdsSet = new HashSet<>(forbiddenVehCatIds.get(i));
                BaseTtBase.TtBase.VehicleCats vehicleCats = groupBase.getTtBases().get(i).getVehicleCats();
                List<Integer> forbiddenVehicleCats = new ArrayList<>();
                // Example: a base whose categories have ids 10, 20, 30 and a forbidden list [30,
                // 10, 99] yields positions [0, 2]; 99 matches nothing and is dropped, and the
                // result follows category order, not list order.
                for (int j = 0; j < vehicleCats.getLength(); j++) {
                    if (forbiddenVehCatIdsSet.contains(vehicleCats.getId(j))) {
                        forbiddenVehicleCats.add(j);
                    }
                }
                // Every base receives the same minInterchangeTime; only the forbidden positions
                // differ per base.
                fjParamsTt[i] = new BaseFindJourneysAlg.FjParamsTt(minInterchangeTime, ImmutableList.copyOf(forbiddenVehicleCats));
            }

            // Keeps the nested shape of the path, converting each place with the same group so POI
            // ids resolve within it.
            List<ImmutableList<BaseFindJourneysAlg.FjPlace>> path = new ArrayList<>();
            for (ImmutableList<ApiFjPlaceIn> x : this.path) {
                List<BaseFindJourneysAlg.FjPlace> y = new ArrayList<>();
                for (ApiFjPlaceIn z : x) {
                    y.add(z.createBase(groupBase));
                }
                path.add(ImmutableList.copyOf(y));
            }
            return new BaseFindJourneysAlg.FjParams(ImmutableList.copyOf(path), startDateTime, byArrival, maxInterchanges, ImmutableList.copyOf(fjParamsTt));
        }

        public ImmutableList<ImmutableList<ApiFjPlaceIn>> getPath() {
            return path;
        }

        public DateTime getStartDateTime() {
            return startDateTime;
        }

        public boolean getByArrival() {
            return byArrival;
        }

        public int getMaxInterchanges() {
            return maxInterchanges;
        }

        public int getMinIntechangeTime() {
            return minInterchangeTime;
        }

        public ImmutableList<ImmutableList<Integer>> getForbiddenVehCatIds() {
            return forbiddenVehCatIds;
        }
    }

    /**
     * Base for request places; create reads the discriminator and builds a location for 0 or a
     * group POI for 1, and any other value throws RuntimeException.
     */
    public abstract static class ApiFjPlaceIn extends ApiBase.ApiObject {
        public static ApiFjPlaceIn create(ApiDataIO.ApiDataInput d) {
            switch (d.readInt()) {
                case ApiFjLocationIn.DISCRIMINATOR:
                    // Passes false because the factory has already consumed the discriminator.
                    return new ApiFjLocationIn(d, false);
                case ApiFjGroupPoiIn.DISCRIMINATOR:
                    return new ApiFjGroupPoiIn(d, false);
                default:
                    throw new RuntimeException();
            }
        }

        /**
         * Package-private so only this package turns request places into base places against a
         * group.
         */
        abstract BaseFindJourneysAlg.FjPlace createBase(BaseGroups.GroupBase groupBase);
    }

    /**
     * Request place given by a location; written with discriminator 0 followed by the location's
     * own data.
     */
    public static class ApiFjLocationIn extends ApiFjPlaceIn {
        static final int DISCRIMINATOR = 0;
        private final ApiCommon.ApiLocation location;

        public ApiFjLocationIn(ApiCommon.ApiLocation location) {
            this.location = location;
        }

        /**
         * Public read entry point that expects the discriminator still in the stream and throws
         * when it is not 0.
         */
        public ApiFjLocationIn(ApiDataIO.ApiDataInput d) {
            this(d, true);
        }

        ApiFjLocationIn(ApiDataIO.ApiDataInput d, boolean readDiscriminator) {
            // With readDiscriminator false the check and the read are both skipped, leaving the
            // stream at the location data.
            if (readDiscriminator && d.readInt() != DISCRIMINATOR) throw new RuntimeException();
            this.location = ApiCommon.ApiLocation.create(d);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int apiVersion) {
            d.write(DISCRIMINATOR);
            location.save(d, apiVersion);
        }

        @Override
        BaseFindJourneysAlg.FjLocation createBase(BaseGroups.GroupBase groupBase) {
            return new BaseFindJourneysAlg.FjLocation(location.createBase());
        }

        public ApiCommon.ApiLocation getLocation() {
            return location;
        }

        /**
         * Equality and hashCode rest only on location, so two instances with equal locations are
         * interchangeable as set or map keys.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ApiFjLocationIn)) return false;

            ApiFjLocationIn lhs = (ApiFjLocationIn) o;

            return location.equals(lhs.location);
        }

        @Override
        public int hashCode() {
            return location.hashCode();
        }
    }

    /**
     * Request place given by a POI id; createBase resolves the id within the supplied group
     * through GroupPoiGroup.
     */
    public static class ApiFjGroupPoiIn extends ApiFjPlaceIn {
        static final int DISCRIMINATOR = 1;
        private final int poiId;

        public ApiFjGroupPoiIn(int poiId) {
            this.poiId = poiId;
        }

        public ApiFjGroupPoiIn(ApiDataIO.ApiDataInput d) {
            this(d, true);
        }

        ApiFjGroupPoiIn(ApiDataIO.ApiDataInput d, boolean readDiscriminator) {
            // Throws when a discriminator is expected and is not 1; otherwise the next int is the
            // POI id.
            if (readDiscriminator && d.readInt() != DISCRIMINATOR) throw new RuntimeException();
            this.poiId = d.readInt();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int apiVersion) {
            d.write(DISCRIMINATOR);
            d.write(poiId);
        }

        @Override
        BaseFindJourneysAlg.FjGroupPoi createBase(BaseGroups.GroupBase groupBase) {
            return new BaseFindJourneysAlg.FjGroupPoi(new BaseCommon.GroupPoiGroup(groupBase, poiId));
        }

        public int getPoiId() {
            return poiId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ApiFjGroupPoiIn)) return false;

            ApiFjGroupPoiIn lhs = (ApiFjGroupPoiIn) o;
            if (poiId != lhs.poiId) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return poiId;
        }
    }

    /**
     * Search outcome: an error code, a warning code and the found journeys, serialized in that
     * order.
     */
    public static class ApiFjResult extends ApiBase.ApiObject {
        /**
         * Stored by ordinal and converted from the base enum by ordinal, so the position of each
         * constant is part of the data format and must line up with the base enum's positions.
         */
        public enum ApiFjResultErrorCode {
            NO_ERROR_CODE,
            NO_JOURNEYS_FOUND,
            OUT_OF_MEMORY,
            SEARCH_CANCELED,
            START_DATE_OUT_OF_RANGE,
            WRONG_PATH
            ,LICENSE_NOT_VALID
        }

        public enum ApiFjResultWarningCode {
            NO_WARNING_CODE,
            SEARCH_NOT_FINISHER
        }

        private final ApiFjResultErrorCode errorCode;
        private final ApiFjResultWarningCode warningCode;
        private final ImmutableList<ApiFjJourney> journeys;

        public ApiFjResult(ApiFjResultErrorCode errorCode, ApiFjResultWarningCode warningCode, ImmutableList<ApiFjJourney> journeys) {
            this.errorCode = errorCode;
            this.warningCode = warningCode;
            this.journeys = journeys;
        }

        public ApiFjResult(ApiDataIO.ApiDataInput d) {
            // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException rather
            // than producing a default code.
            errorCode = ApiFjResultErrorCode.values()[d.readInt()];
            warningCode = ApiFjResultWarningCode.values()[d.readInt()];
            ApiFjJourney[] journeys = new ApiFjJourney[d.readInt()];
            for (int i = 0; i < journeys.length; i++) {
                journeys[i] = new ApiFjJourney(d);
            }
            this.journeys = ImmutableList.copyOf(journeys);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int apiVersion) {
            d.write(errorCode.ordinal());
            d.write(warningCode.ordinal());
            // The reader expects a journey count followed by that many journeys.
            writeToDataOutput(d, apiVersion, journeys);
        }

        /**
         * Converts each base journey with the caller's language abbreviation and screen density;
         * language indices are looked up further down, per timetable component or base.
         */
        ApiFjResult(BaseFindJourneysAlg.FjResult fjResult, String langAbbrev, int screenDensity, Utility.ILangIndexGetter langIndexGetter) {
            ApiFjJourney[] journeys = new ApiFjJourney[fjResult.getJourneys().size()];
            for (int i = 0; i < journeys.length; i++) {
                journeys[i] = new ApiFjJourney(fjResult.getJourneys().get(i), langAbbrev, screenDensity, langIndexGetter);
            }
            // Example: a base code with ordinal 2 becomes OUT_OF_MEMORY whatever its own name is.
            this.errorCode = ApiFjResultErrorCode.values()[fjResult.getErrorCode().ordinal()];
            this.warningCode = ApiFjResultWarningCode.values()[fjResult.getWarningCode().ordinal()];
            this.journeys = ImmutableList.copyOf(journeys);
        }

        public ApiFjResultErrorCode getErrorCode() {
            return errorCode;
        }

        public ApiFjResultWarningCode getWarningCode() {
            return warningCode;
        }

        public ImmutableList<ApiFjJourney> getJourneys() {
            return journeys;
        }
    }

    /**
     * One found journey: its sections in order plus the from and to parameter indices, distance
     * and total time span copied from the base journey.
     */
    public static class ApiFjJourney extends ApiBase.ApiObject {
        private final ImmutableList<ApiFjJourneySection> sections;
        private final int fromParamIndex;
        private final int toParamIndex;
        private final int distance;
        private final Duration timeSpan;

        public ApiFjJourney(ImmutableList<ApiFjJourneySection> sections, int fromParamIndex, int toParamIndex, int distance, Duration timeSpan) {
            this.sections = sections;
            this.fromParamIndex = fromParamIndex;
            this.toParamIndex = toParamIndex;
            this.distance = distance;
            this.timeSpan = timeSpan;
        }

        /**
         * Sections come first, each with its discriminator, then the two indices, distance and the
         * time span as milliseconds.
         */
        public ApiFjJourney(ApiDataIO.ApiDataInput d) {
            ApiFjJourneySection[] sections = new ApiFjJourneySection[d.readInt()];
            for (int i = 0; i < sections.length; i++) {
                sections[i] = ApiFjJourneySection.create(d);
            }
            this.sections = ImmutableList.copyOf(sections);
            this.fromParamIndex = d.readInt();
            this.toParamIndex = d.readInt();
            this.distance = d.readInt();
            this.timeSpan = new Duration(d.readLong());
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int apiVersion) {
            writeToDataOutput(d, apiVersion, sections);
            d.write(fromParamIndex);
            d.write(toParamIndex);
            d.write(distance);
            d.write(timeSpan.getMillis());
        }

        /**
         * Builds each section through the section factory, which picks the subtype from the base
         * section's runtime type.
         */
        ApiFjJourney(BaseFindJourneysAlg.FjJourney journey, String langAbbrev, int screenDensity, Utility.ILangIndexGetter langIndexGetter) {
            ApiFjJourneySection[] sections = new ApiFjJourneySection[journey.getSections().size()];
            for (int i = 0; i < sections.length; i++) {
                sections[i] = ApiFjJourneySection.create(journey.getSections().get(i), langAbbrev, screenDensity, langIndexGetter);
            }
            this.sections = ImmutableList.copyOf(sections);
            this.fromParamIndex = journey.getFromParamIndex();
            this.toParamIndex = journey.getToParamIndex();
            this.distance = journey.getDistance();
            this.timeSpan = journey.getTimeSpan();
        }

        public ImmutableList<ApiFjJourneySection> getSections() {
            return sections;
        }

        public int getFromParamIndex() {
            return fromParamIndex;
        }

        public int getToParamIndex() {
            return toParamIndex;
        }

        public int getDistance() {
            return distance;
        }

        public Duration getTimeSpan() {
            return timeSpan;
        }
    }

    /**
     * Base for journey sections; the stream factory maps discriminator 0 to a transfer and 1 to a
     * trip section, and any other value throws.
     */
    public static abstract class ApiFjJourneySection extends ApiBase.ApiObject {
        public static ApiFjJourneySection create(ApiDataIO.ApiDataInput d) {
            switch (d.readInt()) {
                case ApiFjTransfer.DISCRIMINATOR:
                    return new ApiFjTransfer(d, false);
                case ApiFjTripSection.DISCRIMINATOR:
                    return new ApiFjTripSection(d, false);
                default:
                    throw new RuntimeException();
            }
        }

        /**
         * Chooses the subtype by runtime type; a trip section gets one language index resolved
         * from its trip's timetable component, while a transfer receives the abbreviation and
         * getter so each end place can resolve its own.
         */
        static ApiFjJourneySection create(BaseFindJourneysAlg.FjJourneySection journeySection, String langAbbrev, int screenDensity, Utility.ILangIndexGetter langIndexGetter) {
            if (journeySection instanceof BaseFindJourneysAlg.FjTripSection) {
                return new ApiFjTripSection((BaseFindJourneysAlg.FjTripSection) journeySection, langIndexGetter.getLangIndex(((BaseFindJourneysAlg.FjTripSection) journeySection).getTrip().getTtComp(), langAbbrev), screenDensity);
            } else if (journeySection instanceof BaseFindJourneysAlg.FjTransfer) {
                return new ApiFjTransfer((BaseFindJourneysAlg.FjTransfer) journeySection, langAbbrev, langIndexGetter, screenDensity);
            } else {
                throw new RuntimeException();
            }
        }

        /**
         * Common view used by callers without knowing whether a section is a transfer or a trip.
         */
        public abstract String getName();

        public abstract DateTime getInDateTime();

        public abstract DateTime getOutDateTime();

        public abstract Duration getTimeSpan();

        public abstract int getDistance();

        public abstract ApiFjPlaceOut getInPlace();

        public abstract ApiFjPlaceOut getOutPlace();
    }

    /**
     * Transfer section that stores its name, times, distance and both end places outright, unlike
     * a trip section, which derives times and places from its stops.
     */
    public static class ApiFjTransfer extends ApiFjJourneySection {
        static final int DISCRIMINATOR = 0;
        private final String name;
        private final DateTime inDateTime;
        private final DateTime outDateTime;
        private final Duration timeSpan;
        private final int distance;
        private final ApiFjPlaceOut inPlace;
        private final ApiFjPlaceOut outPlace;

        public ApiFjTransfer(String name, DateTime inDateTime, DateTime outDateTime, Duration timeSpan, int distance, ApiFjPlaceOut inPlace, ApiFjPlaceOut outPlace) {
            this.name = name;
            this.inDateTime = inDateTime;
            this.outDateTime = outDateTime;
            this.timeSpan = timeSpan;
            this.distance = distance;
            this.inPlace = inPlace;
            this.outPlace = outPlace;
        }

        public ApiFjTransfer(ApiDataIO.ApiDataInput d) {
            this(d, true);
        }

        /**
         * Reads the name, in and out times and time span as milliseconds, distance, then the in
         * and out places, each tagged with its own discriminator.
         */
        ApiFjTransfer(ApiDataIO.ApiDataInput d, boolean readDiscriminator) {
            if (readDiscriminator && d.readInt() != DISCRIMINATOR) throw new RuntimeException();
            this.name = d.readString();
            this.inDateTime = new DateTime(d.readLong());
            this.outDateTime = new DateTime(d.readLong());
            this.timeSpan = new Duration(d.readLong());
            this.distance = d.readInt();
            this.inPlace = ApiFjPlaceOut.create(d);
            this.outPlace = ApiFjPlaceOut.create(d);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int apiVersion) {
            d.write(DISCRIMINATOR);
            d.write(name);
            d.write(inDateTime.getMillis());
            d.write(outDateTime.getMillis());
            d.write(timeSpan.getMillis());
            d.write(distance);
            inPlace.save(d, apiVersion);
            outPlace.save(d, apiVersion);
        }

        ApiFjTransfer(BaseFindJourneysAlg.FjTransfer transfer, String langAbbrev, Utility.ILangIndexGetter langIndexGetter, int screenDensity) {
            // The name is derived from the transfer's time span when converting from the base
            // type; when read from a stream the stored name is used instead.
            this.name = getName(langAbbrev, transfer.getTimeSpan());
            this.inDateTime = transfer.getInDateTime();
            this.outDateTime = transfer.getOutDateTime();
            this.timeSpan = transfer.getTimeSpan();
            this.distance = transfer.getDistance();
            this.inPlace = ApiFjPlaceOut.create(transfer.getInPlace(), langAbbrev, langIndexGetter, screenDensity);
            this.outPlace = ApiFjPlaceOut.create(transfer.getOutPlace(), langAbbrev, langIndexGetter, screenDensity);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public DateTime getInDateTime() {
            return inDateTime;
        }

        @Override
        public DateTime getOutDateTime() {
            return outDateTime;
        }

        @Override
        public Duration getTimeSpan() {
            return timeSpan;
        }

        @Override
        public int getDistance() {
            return distance;
        }

        @Override
        public ApiFjPlaceOut getInPlace() {
            return inPlace;
        }

        @Override
        public ApiFjPlaceOut getOutPlace() {
            return outPlace;
        }

        /**
         * Uses whole minutes by integer division, so 150 seconds gives 2 and anything under 60
         * seconds gives 0.
         */
        private static String getName(String langAbbrev, Duration timeSpan) {
            return "přechod asi " + (timeSpan.getStandardSeconds() / 60) + " min";
        }
    }

    /**
     * Trip section holding the trip, boarding and alighting trip stops, departure date, time span
     * and distance; its times and places are computed on each call rather than stored.
     */
    public static class ApiFjTripSection extends ApiFjJourneySection {
        static final int DISCRIMINATOR = 1;
        private final ApiCommon.ApiTrip trip;
        private final ApiCommon.ApiTripStop inTripStop;
        private final ApiCommon.ApiTripStop outTripStop;
        private final DateMidnight departureDate;
        private final Duration timeSpan;
        private final int distance;

        public ApiFjTripSection(ApiCommon.ApiTrip trip, ApiCommon.ApiTripStop inTripStop, ApiCommon.ApiTripStop outTripStop, DateMidnight departureDate, Duration timeSpan, int distance) {
            this.trip = trip;
            this.inTripStop = inTripStop;
            this.outTripStop = outTripStop;
            this.departureDate = departureDate;
            this.timeSpan = timeSpan;
            this.distance = distance;
        }

        public ApiFjTripSection(ApiDataIO.ApiDataInput d) {
            this(d, true);
        }

        ApiFjTripSection(ApiDataIO.ApiDataInput d, boolean readDiscriminator) {
            if (readDiscriminator && d.readInt() != DISCRIMINATOR) throw new RuntimeException();
            this.trip = new ApiCommon.ApiTrip(d);
            this.inTripStop = new ApiCommon.ApiTripStop(d);
            this.outTripStop = new ApiCommon.ApiTripStop(d);
            this.departureDate = new DateMidnight(d.readLong());
            this.timeSpan = new Duration(d.readLong());
            this.distance = d.readInt();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int apiVersion) {
            d.write(DISCRIMINATOR);
            trip.save(d, apiVersion);
            inTripStop.save(d, apiVersion);
            outTripStop.save(d, apiVersion);
            d.write(departureDate.getMillis());
            d.write(timeSpan.getMillis());
            d.write(distance);
        }

        /**
         * All three API objects come from the same timetable component and trip index, differing
         * only in the stop index used for each trip stop.
         */
        ApiFjTripSection(BaseFindJourneysAlg.FjTripSection tripSection, int langIndex, int screenDensity) {
            this.trip = new ApiCommon.ApiTrip(tripSection.getTrip().getTtComp(), tripSection.getTrip().getTripIndex(), langIndex, screenDensity);
            this.inTripStop = new ApiCommon.ApiTripStop(tripSection.getTrip().getTtComp(), tripSection.getTrip().getTripIndex(), tripSection.getInTripStopIndex(), langIndex, screenDensity);
            this.outTripStop = new ApiCommon.ApiTripStop(tripSection.getTrip().getTtComp(), tripSection.getTrip().getTripIndex(), tripSection.getOutTripStopIndex(), langIndex, screenDensity);
            this.departureDate = tripSection.getDepartureDate();
            this.timeSpan = tripSection.getTimeSpan();
            this.distance = tripSection.getDistance();
        }

        public ApiCommon.ApiTrip getTrip() {
            return trip;
        }

        public ApiCommon.ApiTripStop getInTripStop() {
            return inTripStop;
        }

        public ApiCommon.ApiTripStop getOutTripStop() {
            return outTripStop;
        }

        @Override
        public String getName() {
            return trip.getName();
        }

        public DateMidnight getDepartureDate() {
            return departureDate;
        }

        /**
         * Boarding time is the departure date combined with the boarding stop's out time through
         * BaseUtility.Utility.getJodaDateTime; the alighting time below uses the alighting stop's
         * in time.
         */
        @Override
        public DateTime getInDateTime() {
            return BaseUtility.Utility.getJodaDateTime(departureDate, inTripStop.getOutTime());
        }

        @Override
        public DateTime getOutDateTime() {
            return BaseUtility.Utility.getJodaDateTime(departureDate, outTripStop.getInTime());
        }

        @Override
        public Duration getTimeSpan() {
            return timeSpan;
        }

        @Override
        public int getDistance() {
            return distance;
        }

        /**
         * Returns a new wrapper on every call around the trip stop's stop, so repeated calls give
         * distinct but equivalent objects.
         */
        @Override
        public ApiFjStopOut getInPlace() {
            return new ApiFjStopOut(inTripStop.getStop());
        }

        @Override
        public ApiFjStopOut getOutPlace() {
            return new ApiFjStopOut(outTripStop.getStop());
        }
    }

    /**
     * Base for places at section ends; discriminators are 0 location, 1 POI and 2 stop, and they
     * only have meaning within this family's create, not the request-place family.
     */
    public static abstract class ApiFjPlaceOut extends ApiBase.ApiObject {
        public static ApiFjPlaceOut create(ApiDataIO.ApiDataInput d) {
            switch (d.readInt()) {
                case ApiFjLocationOut.DISCRIMINATOR:
                    return new ApiFjLocationOut(d, false);
                case ApiFjPoiOut.DISCRIMINATOR:
                    return new ApiFjPoiOut(d, false);
                case ApiFjStopOut.DISCRIMINATOR:
                    return new ApiFjStopOut(d, false);
                default:
                    throw new RuntimeException();
            }
        }

        /**
         * Dispatches on the runtime type of the base place, checking Stop, then group POI, then
         * location; any other type throws.
         */
        static ApiFjPlaceOut create(com.bellenor.tt.transit.android.cg.base.Utility.FjJourneySectionPlace place, String langAbbrev, Utility.ILangIndexGetter langIndexGetter, int screenDensity) {
            if (place instanceof BaseCommon.Stop) {
                // A stop resolves its language index from its own timetable base.
                return new ApiFjStopOut((BaseCommon.Stop) place, langIndexGetter.getLangIndex(((BaseCommon.Stop) place).getTtBase(), langAbbrev), screenDensity);
            } else if (place instanceof BaseFindJourneysAlg.FjGroupPoi) {
                return new ApiFjPoiOut((BaseFindJourneysAlg.FjGroupPoi) place, langAbbrev, langIndexGetter, screenDensity);
            } else if (place instanceof BaseFindJourneysAlg.FjLocation) {
                return new ApiFjLocationOut((BaseFindJourneysAlg.FjLocation) place);
            } else {
                throw new RuntimeException();
            }
        }

        public abstract String getName();
    }

    /**
     * End place given by a location; written with discriminator 0 then the location data.
     */
    public static class ApiFjLocationOut extends ApiFjPlaceOut {
        static final int DISCRIMINATOR = 0;
        private final ApiCommon.ApiLocation location;

        public ApiFjLocationOut(ApiCommon.ApiLocation location) {
            this.location = location;
        }

        public ApiFjLocationOut(ApiDataIO.ApiDataInput d) {
            this(d, true);
        }

        ApiFjLocationOut(ApiDataIO.ApiDataInput d, boolean readDiscriminator) {
            if (readDiscriminator && d.readInt() != DISCRIMINATOR) throw new RuntimeException();
            this.location = ApiCommon.ApiLocation.create(d);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int apiVersion) {
            d.write(DISCRIMINATOR);
            location.save(d, apiVersion);
        }

        /**
         * Builds the API location from the base location through ApiLocation.create.
         */
        ApiFjLocationOut(BaseFindJourneysAlg.FjLocation fjLocation) {
            this.location = ApiCommon.ApiLocation.create(fjLocation.getLocation());
        }

        public ApiCommon.ApiLocation getLocation() {
            return location;
        }

        @Override
        public String getName() {
            return location.getName();
        }
    }

    /**
     * End place given by a single POI; written with discriminator 1 then the POI data.
     */
    public static class ApiFjPoiOut extends ApiFjPlaceOut {
        static final int DISCRIMINATOR = 1;
        private final ApiCommon.ApiPoi poi;

        public ApiFjPoiOut(ApiCommon.ApiPoi poi) {
            this.poi = poi;
        }

        public ApiFjPoiOut(ApiDataIO.ApiDataInput d) {
            this(d, true);
        }

        ApiFjPoiOut(ApiDataIO.ApiDataInput d, boolean readDiscriminator) {
            if (readDiscriminator && d.readInt() != DISCRIMINATOR) throw new RuntimeException();
            this.poi = new ApiCommon.ApiPoi(d);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int apiVersion) {
            d.write(DISCRIMINATOR);
            poi.save(d, apiVersion);
        }

        /**
         * Requires at least one POI in the group and throws on an empty group; only the first POI
         * is kept, with a language index resolved from that POI's timetable base.
         */
        ApiFjPoiOut(BaseFindJourneysAlg.FjGroupPoi fjGroupPoi, String langAbbrev, Utility.ILangIndexGetter langIndexGetter, int screenDensity) {
            if (fjGroupPoi.getGroupPoi().getPois().size() <= 0) {
                throw new RuntimeException();
            }
            BaseCommon.Poi p = fjGroupPoi.getGroupPoi().getPois().get(0);
            this.poi = new ApiCommon.ApiPoi(p.getTtBase(), p.getPoiCatIndex(), p.getPoiIndex(), langIndexGetter.getLangIndex(p.getTtBase(), langAbbrev), screenDensity);
        }

        public ApiCommon.ApiPoi getGroupPoi() {
            return poi;
        }

        @Override
        public String getName() {
            return poi.getName();
        }
    }

    /**
     * End place given by a stop; written with discriminator 2 then the stop data.
     */
    public static class ApiFjStopOut extends ApiFjPlaceOut {
        static final int DISCRIMINATOR = 2;
        private final ApiCommon.ApiStop stop;

        public ApiFjStopOut(ApiCommon.ApiStop stop) {
            this.stop = stop;
        }

        public ApiFjStopOut(ApiDataIO.ApiDataInput d) {
            this(d, true);
        }

        ApiFjStopOut(ApiDataIO.ApiDataInput d, boolean readDiscriminator) {
            if (readDiscriminator && d.readInt() != DISCRIMINATOR) throw new RuntimeException();
            this.stop = new ApiCommon.ApiStop(d);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int apiVersion) {
            d.write(DISCRIMINATOR);
            stop.save(d, apiVersion);
        }

        /**
         * Builds the API stop from the base stop's timetable base and stop index with the given
         * language index and screen density.
         */
        ApiFjStopOut(BaseCommon.Stop stop, int langIndex, int screenDensity) {
            this.stop = new ApiCommon.ApiStop(stop.getTtBase(), stop.getStopIndex(), langIndex, screenDensity);
        }

        public ApiCommon.ApiStop getStop() {
            return stop;
        }

        @Override
        public String getName() {
            return stop.getName();
        }
    }
}
