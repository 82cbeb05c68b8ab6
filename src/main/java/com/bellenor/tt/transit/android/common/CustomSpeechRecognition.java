/*
 * Turns a spoken trip request into a start place, a destination and an optional departure time,
 * packaged as a task param and its result. The param's createResult normalizes the text and lets
 * the nested DateTimeSyntAn parser strip the longest trailing phrase it can read as a Czech,
 * Slovak or English date or time. It then tries every split of the remaining words into a "from"
 * part and a "to" part. Each part is resolved either as a current-location phrase or through the
 * autocomplete task, and is scored by longest-common-subsequence character matches; the
 * best-scoring pair goes into ConvertTextToFjParamsResult. Both classes write and read their
 * fields through ApiDataIO in one fixed order, and the result carries its three values only when
 * it is valid.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.google.common.collect.ImmutableList;

import java.text.Normalizer;
import java.util.ArrayList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Groups the param and result types; it holds no state of its own.
 */
public class CustomSpeechRecognition {

    /**
     * Immutable request for one conversion, apart from the lazily filled hash cache. Its
     * createResult does the whole conversion synchronously and returns either an ok result with
     * both suggestions or an error result.
     */
    public static class ConvertTextToFjParamsParam extends CmnFuncBase.Param {

        /**
         * Rebuilds a param from serialized input through the reading constructor, so it depends on
         * that constructor and save keeping the same field order.
         */
        public static final ApiBase.ApiCreator<ConvertTextToFjParamsParam> CREATOR = new ApiBase.ApiCreator<ConvertTextToFjParamsParam>() {
            public ConvertTextToFjParamsParam create(ApiDataIO.ApiDataInput input) {
                return new ConvertTextToFjParamsParam(input);
            }

            public ConvertTextToFjParamsParam[] newArray(int size) {
                return new ConvertTextToFjParamsParam[size];
            }
        };


        /**
         * acAlgIdFrom is used only for start-place suggestions and acAlgIdTo only for destination
         * suggestions. Both are passed to the factory unchanged.
         */
        private final CmnAutocomplete.AcAlgId acAlgIdFrom;
        private final CmnAutocomplete.AcAlgId acAlgIdTo;
        private final String text;
        /**
         * locPoint and ttIdentsWtPriority are forwarded as they are to both autocomplete queries;
         * this class never reads them itself.
         */
        private final LocPoint locPoint;
        private final ImmutableList<String> ttIdentsWtPriority;

        /**
         * Cached hash code. HASHCODE_INVALID marks "not computed yet", which is why hashCode never
         * stores that value itself.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;


        public ConvertTextToFjParamsParam(CmnAutocomplete.AcAlgId acAlgIdFrom, CmnAutocomplete.AcAlgId acAlgIdTo, String text, LocPoint locPoint, ImmutableList<String> ttIdentsWtPriority) {
            this.acAlgIdFrom = acAlgIdFrom;
            this.acAlgIdTo = acAlgIdTo;
            this.text = text;
            this.locPoint = locPoint;
            this.ttIdentsWtPriority = ttIdentsWtPriority;
        }

        /**
         * Reads the fields in exactly the order save writes them. Reordering either side alone
         * would shift every following field during deserialization.
         */
        public ConvertTextToFjParamsParam(ApiDataIO.ApiDataInput input) {
            acAlgIdFrom = input.readParcelableWithName();
            acAlgIdTo = input.readParcelableWithName();
            text = input.readString();
            locPoint = input.readObject(LocPoint.CREATOR);
            ttIdentsWtPriority = input.readStrings();
        }

        /**
         * Writes the five fields in constructor-argument order; the reading constructor mirrors
         * this sequence one to one.
         */
        @Override
        public void save(ApiDataIO.ApiDataOutput output, int flags) {
            output.writeWithName(acAlgIdFrom, flags);
            output.writeWithName(acAlgIdTo, flags);
            output.write(text);
            output.write(locPoint, flags);
            output.writeStrings(ttIdentsWtPriority);
        }

        public CmnAutocomplete.AcAlgId getAcAlgIdFrom() {
            return acAlgIdFrom;
        }

        public CmnAutocomplete.AcAlgId getAcAlgIdTo() {
            return acAlgIdTo;
        }

        public String getText() {
            return text;
        }

        public LocPoint getLocPoint() {
            return locPoint;
        }

        public ImmutableList<String> getTtIdentsWtPriority() {
            return ttIdentsWtPriority;
        }

        /**
         * Computes the hash once with seed 17 and multiplier 29 over all five fields, hashing the
         * list item by item. Caching is possible because every field is final. If the computed
         * value happens to equal the "not computed" sentinel, the replacement constant is stored
         * instead, so the cache still counts as filled.
         */
        @Override
        public int hashCode() {
            if (_hash == EqualsUtils.HASHCODE_INVALID) {
                int hash = 17;
                hash = hash * 29 + EqualsUtils.hashCodeCheckNull(acAlgIdFrom);
                hash = hash * 29 + EqualsUtils.hashCodeCheckNull(acAlgIdTo);
                hash = hash * 29 + EqualsUtils.hashCodeCheckNull(text);
                hash = hash * 29 + EqualsUtils.hashCodeCheckNull(locPoint);
                hash = hash * 29 + EqualsUtils.itemsHashCode(ttIdentsWtPriority);
                _hash = (hash != EqualsUtils.HASHCODE_INVALID) ? hash : EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
            }

            return _hash;
        }

        /**
         * Two params are equal when all five fields match under null-aware comparison and the
         * lists match item by item. This agrees with hashCode, so equal params land in the same
         * hash bucket.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ConvertTextToFjParamsParam)) return false;

            ConvertTextToFjParamsParam param = (ConvertTextToFjParamsParam)o;

            if (param == null
                    || !EqualsUtils.equalsCheckNull(acAlgIdFrom, param.acAlgIdFrom)
                    || !EqualsUtils.equalsCheckNull(acAlgIdTo, param.acAlgIdTo)
                    || !EqualsUtils.equalsCheckNull(text, param.text)
                    || !EqualsUtils.equalsCheckNull(locPoint, param.locPoint)
                    || !EqualsUtils.itemsEqual(ttIdentsWtPriority, param.ttIdentsWtPriority)) return false;

            return true;
        }

        /**
         * Every instance reports the shared EXECUTION_SETTINGS_CG_CPP from the base param,
         * whatever the task context.
         */
        @Override
        public TaskCommon.TaskExecutionSettings getExecutionSettings(TaskInterfaces.ITaskContext taskContext) {
            return EXECUTION_SETTINGS_CG_CPP;
        }

        /**
         * Error results carry no suggestions and no date time; the result's save and reading
         * constructor skip those fields for invalid results.
         */
        @Override
        protected ConvertTextToFjParamsResult createErrorResult(TaskErrors.ITaskError error) {
            return new ConvertTextToFjParamsResult(this, error, null, null, null);
        }

        /**
         * Runs in three stages. First it finds a trailing date or time phrase and cuts it off.
         * Next it resolves every from/to split of the words that remain. Last it picks the
         * best-scoring pair. The autocomplete lookups run inline through createResult on the same
         * context and task, so this method blocks until all of them are done.
         */
        @Override
        protected ConvertTextToFjParamsResult createResult(CmnClasses.IContext context, final TaskInterfaces.ITask task) throws TaskErrors.TaskException {

            // Splitting on single spaces works because simplifyString has already turned
            // punctuation into spaces; String.split also drops trailing empty strings, such as the
            // one a final period would leave.
            String[] words = simplifyString(text).split(" ");
            // Default when no date or time phrase is found. The same constant is returned by the
            // parser for words meaning "now", so callers see no difference between the two cases.
            DateTime dateTime = CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC;

            // Tries every tail of at least one word while keeping at least two words in front, so
            // both a start and a destination can remain. The loop runs downward and overwrites on
            // each hit, so the longest parsable tail wins. With seven words ending in "zítra v 8",
            // first "v 8" parses and then "zítra v 8" parses, so dateCnt ends at 4. A bare "8"
            // fails because nothing marks it as a time.
            int dateCnt = words.length;
            for (int i = words.length-1; i >= 2; i--) {
                DateTimeSyntAn dtDomain = new DateTimeSyntAn(combine(words, i, words.length));
                DateTime dt = dtDomain.recognizeDateTimeIfCan();
                if (dt != null) {
                    dateTime = dt;
                    dateCnt = i;
                }
            }

            // Drops the recognized date/time words so they are not offered to autocomplete as part
            // of the destination.
            if (dateCnt < words.length) {
                String[] arr = new String[dateCnt];
                System.arraycopy(words, 0, arr, 0, dateCnt);
                words = arr;
            }

            // For n words there are n-1 splits. For [x, y, z] the pairs are ("x", "y z") and ("x
            // y", "z"). A single remaining word gives no split, so it ends in the not-recognized
            // error.
            ArrayList<SuggCouple> couples = new ArrayList<SuggCouple>();
            for (int i = 1; i < words.length; i++) {
                String from = combine(words, 0, i);
                String to = combine(words, i, words.length);

                // from
                SuggWrp suggFrom = tryRecognizeCurrLocation(context, from);
                // Current-location phrases skip autocomplete; otherwise the start text goes to an
                // autocomplete query built with acAlgIdFrom. That query is evaluated immediately
                // rather than scheduled.
                if (suggFrom == null)
                    suggFrom = chooseBestSuggestionIfAny(context.getFactory().createAcGetSuggestionsParam(acAlgIdFrom, from, locPoint, true, false, ttIdentsWtPriority, -1, 0).createResult((TaskInterfaces.ITaskContext)context, task));

                // The destination is only looked up when the start part resolved, which saves one
                // autocomplete call per split that could never form a pair.
                if (suggFrom != null) {
                    // to
                    SuggWrp suggTo = tryRecognizeCurrLocation(context, to);
                    if (suggTo == null)
                        suggTo = chooseBestSuggestionIfAny(context.getFactory().createAcGetSuggestionsParam(acAlgIdTo, to, locPoint, false, false, ttIdentsWtPriority, -1, 0).createResult((TaskInterfaces.ITaskContext)context, task));

                    if (suggTo != null)
                        couples.add(new SuggCouple(suggFrom, suggTo));
                }
            }

            // No split gave both a start and a destination, so the call fails with the
            // speech-not-recognized error instead of a partial answer.
            if (couples.size() == 0)
                return createErrorResult(CmnFuncBase.CmnError.createSpeechNotRecognized(TaskErrors.TaskErrorDebugInfo.createErr(this, task)));

            // Starts from the first pair, and isBetterThan is strict, so on equal scores the
            // earliest split (shortest start text) is kept. Comparing the first pair with itself
            // returns false and changes nothing.
            SuggCouple bestCouple = couples.get(0);
            for (SuggCouple couple : couples) {
                if (couple.isBetterThan(bestCouple))
                    bestCouple = couple;
            }


            // Only the two chosen suggestions and the date time leave this method; the scores in
            // the wrappers are discarded.
            return new ConvertTextToFjParamsResult(this, TaskErrors.BaseError.createOk(this, task), bestCouple.suggFrom.suggestion, bestCouple.suggTo.suggestion, dateTime);
        }

        /**
         * Turns dots, commas and hyphens into spaces, then shrinks space runs with one pass each
         * of the triple and double replacement, and lowercases. "Praha-Smíchov, Anděl." becomes
         * "praha smíchov anděl " with one trailing space. Accents are kept, so "ě" still differs
         * from "e" in later matching.
         */
        private String simplifyString(String s) {
            return s.replace('.', ' ').replace(',', ' ').replace('-', ' ').replace("   ", " ").replace("  ", " ").toLowerCase();
        }

        /**
         * Joins words[indexFrom..indexTo) with single spaces. An empty range yields an empty
         * string, and no leading or trailing space is added.
         */
        private String combine(String[] words, int indexFrom, int indexTo) {
            StringBuilder res = new StringBuilder();
            for (int i = indexFrom; i < indexTo; i++) {
                if (res.length() > 0) res.append(' ');
                res.append(words[i]);
            }
            return res.toString();
        }

        /**
         * Matches the whole part against a fixed list of "current location" phrases; a phrase
         * embedded in longer text is not matched. On a hit it scores the phrase length as matched
         * characters and marks it as an exact match. "odtud" therefore counts 5 chars plus one
         * exact match, so it competes with a perfect autocomplete hit of the same length.
         */
        private SuggWrp tryRecognizeCurrLocation(CmnClasses.IContext context, String from) {
            switch (from) {
                case "my location":
                case "current location":
                case "here":
                case "from here":
                case "moje poloha":
                case "aktuální poloha":
                case "aktuálna poloha":
                case "moja poloha":
                case "odtud":
                case "zde":
                case "tady":
                case "odsud":
                case "tu":
                case "má poloha": {
                    CustomPlaces.CurrentLoc currLoc = CustomPlaces.CurrentLoc.singleton();
                    return new SuggWrp(new CmnAutocomplete.AcSuggestion(currLoc, currLoc.getName(context), currLoc.getDesc(context)), from.length(), true);
                }
                default:
                    return null;
            }
        }


        /**
         * Returns null for a missing or invalid result and for an empty suggestion list. Each
         * suggestion name is simplified the same way as the spoken text and scored against the
         * query text stored in the result's param.
         */
        private SuggWrp chooseBestSuggestionIfAny(CmnAutocomplete.AcGetSuggestionsResult res) {
            if (res == null || !res.isValidResult() || res.suggestions.size() <= 0)
                return null;

            String originalStr = res.getParam().text;

            // Starting at 0 with a strict comparison means a suggestion sharing no character with
            // the query is never chosen. A non-empty list can therefore still give null.
            int bestMatchedChars = 0;
            boolean bestTextsEquals = false;
            CmnAutocomplete.AcSuggestion bestSuggestion = null;
            for (CmnAutocomplete.AcSuggestion suggestion : res.suggestions) {
                String str = simplifyString(suggestion.formattedName);
                int matchedChars = getMatchedCharsCount(originalStr, str);
                boolean textsEquals = originalStr.equals(str);

                // A higher match count wins. With an equal count, an exact text match replaces a
                // non-exact one; otherwise the earlier suggestion in list order is kept.
                if (matchedChars > bestMatchedChars
                        || (matchedChars == bestMatchedChars && textsEquals && !bestTextsEquals))
                {
                    bestMatchedChars = matchedChars;
                    bestTextsEquals = textsEquals;
                    bestSuggestion = suggestion;
                }
            }

            if (bestSuggestion != null)
                return new SuggWrp(bestSuggestion, bestMatchedChars, bestTextsEquals);

            return null;
        }

        /**
         * Returns the length of the longest common subsequence of the two strings by dynamic
         * programming. dp[i][j] holds the answer for the first i chars of s1 and the first j chars
         * of s2. "anděl" against "andel" gives 4, because a, n, d and l match in order but "ě"
         * does not equal "e".
         */
        private int getMatchedCharsCount(String s1, String s2) {

            // Copies each string shifted one slot to the right, so index i in the padded array is
            // the i-th character and row 0 and column 0 of dp stay 0 as the empty-prefix base
            // case.
            char[] arr1 = s1.toCharArray();
            char[] arr1_ = new char[arr1.length+1];
            System.arraycopy(arr1, 0, arr1_, 1, arr1.length);
            char[] arr2 = s2.toCharArray();
            char[] arr2_ = new char[arr2.length+1];
            System.arraycopy(arr2, 0, arr2_, 1, arr2.length);

            int [][] dp = new int[arr1.length+1][];
            for (int i = 0; i < dp.length; i++) dp[i] = new int[arr2.length+1];


            for (int i = 1; i < arr1_.length; i++) {
                for (int j = 1; j < arr2_.length; j++) {
                    if (arr1_[i] == arr2_[j])
                        dp[i][j] = dp[i-1][j-1] + 1;
                    else
                        dp[i][j] = dp[i-1][j] > dp[i][j-1] ? dp[i-1][j] : dp[i][j-1];
                }
            }

            return dp[arr1.length][arr2.length];
        }

        @Override
        public boolean dependsOnLocalCgFiles() {
            return true;
        }

        /**
         * Pairs a chosen suggestion with its score: matched characters plus whether the simplified
         * name equals the spoken text exactly.
         */
        private static class SuggWrp {
            public final CmnAutocomplete.AcSuggestion suggestion;
            public final int matchedChars;
            public final boolean textsEquals;

            public SuggWrp(CmnAutocomplete.AcSuggestion suggestion, int matchedChars, boolean textsEquals) {
                this.suggestion = suggestion;
                this.matchedChars = matchedChars;
                this.textsEquals = textsEquals;
            }
        }
        /**
         * One candidate reading of the request: a start wrapper and a destination wrapper from the
         * same split point.
         */
        private static class SuggCouple {
            public final SuggWrp suggFrom;
            public final SuggWrp suggTo;

            public SuggCouple(SuggWrp suggFrom, SuggWrp suggTo) {
                this.suggFrom = suggFrom;
                this.suggTo = suggTo;
            }

            /**
             * Compares the summed matched characters first, then the number of exact matches, 0 to
             * 2. Pairs scoring 5+7 with no exact match and 6+6 with one exact match tie at 12, so
             * the second wins. A full tie returns false.
             */
            public boolean isBetterThan(SuggCouple o) {
                int matched1 = this.suggFrom.matchedChars + this.suggTo.matchedChars;
                int matched2 = o.suggFrom.matchedChars + o.suggTo.matchedChars;

                if (matched1 != matched2) return matched1 > matched2;

                int textsEquals1 = (this.suggFrom.textsEquals ? 1 : 0) + (this.suggTo.textsEquals ? 1 : 0);
                int textsEquals2 = (o.suggFrom.textsEquals ? 1 : 0) + (o.suggTo.textsEquals ? 1 : 0);

                return textsEquals1 > textsEquals2;
            }
        }

        /**
         * Small cursor-based parser over one lowercase phrase. Each consume method tests literal
         * text at ind and advances ind only on success, skipping spaces that follow. Entry points
         * reset ind to 0, so an instance can be reused, but it is not meant for concurrent use.
         */
        private static class DateTimeSyntAn {
            private static final ImmutableList<TextWtNum> textToNumbers;
            private static final ImmutableList<TextWtNum> textToHalfHours;
            private static final ImmutableList<TextWtNum> textToDaysOfMonth2;
            private static final ImmutableList<TextWtNum> textToMonthsOfYear1;
            private static final ImmutableList<TextWtNum> textToMonthsOfYear4;

            static {
                // Number words in Czech, Slovak and English. Tens and hundreds come first, then
                // teens, then units. consumeNumber matches them without requiring a following
                // space, so this order makes "dvacet" match before its prefix "dva" and "sixteen"
                // before "six".
                ImmutableList.Builder<TextWtNum> b = new ImmutableList.Builder<TextWtNum>();
                b.add(new TextWtNum("deset", 10)).add(new TextWtNum("dvacet", 20)).add(new TextWtNum("třicet", 30)).add(new TextWtNum("čtyřicet", 40)).add(new TextWtNum("padesát", 50)).add(new TextWtNum("šedesát", 60)).add(new TextWtNum("sedmdesát", 70)).add(new TextWtNum("sedumdesát", 70)).add(new TextWtNum("osmdesát", 80)).add(new TextWtNum("osumdesát", 80));
                b.add(new TextWtNum("devadesát", 90)).add(new TextWtNum("sto", 100));
                b.add(new TextWtNum("desať", 10)).add(new TextWtNum("dvadsať", 20)).add(new TextWtNum("tridsať", 30)).add(new TextWtNum("štyridsať", 40)).add(new TextWtNum("päťdesiat", 50)).add(new TextWtNum("šesťdesiat", 60)).add(new TextWtNum("sedemdesiat", 70)).add(new TextWtNum("osemdesiat", 80));
                b.add(new TextWtNum("deväťdesiat", 90)).add(new TextWtNum("sto", 100));
                b.add(new TextWtNum("ten", 10)).add(new TextWtNum("twenty", 20)).add(new TextWtNum("thirty", 30)).add(new TextWtNum("forty", 40)).add(new TextWtNum("fifty", 50)).add(new TextWtNum("sixty", 60)).add(new TextWtNum("seventy", 70)).add(new TextWtNum("eighty", 80));
                b.add(new TextWtNum("ninety", 90)).add(new TextWtNum("hundred", 100));
                b.add(new TextWtNum("jedenáct", 11)).add(new TextWtNum("dvanáct", 12)).add(new TextWtNum("třináct", 13)).add(new TextWtNum("čtrnáct", 14)).add(new TextWtNum("patnáct", 15)).add(new TextWtNum("šestnáct", 16)).add(new TextWtNum("sedmnáct", 17)).add(new TextWtNum("sedumnáct", 17));
                b.add(new TextWtNum("osmnáct", 18)).add(new TextWtNum("osumnáct", 18)).add(new TextWtNum("devatenáct", 19));
                b.add(new TextWtNum("jedenásť", 11)).add(new TextWtNum("dvanásť", 12)).add(new TextWtNum("trinásť", 13)).add(new TextWtNum("štrnásť", 14)).add(new TextWtNum("pätnásť", 15)).add(new TextWtNum("šestnásť", 16)).add(new TextWtNum("sedemnásť", 17)).add(new TextWtNum("osemnásť", 18));
                b.add(new TextWtNum("devätnásť", 19));
                b.add(new TextWtNum("eleven", 11)).add(new TextWtNum("twelve", 12)).add(new TextWtNum("thirteen", 13)).add(new TextWtNum("fourteen", 14)).add(new TextWtNum("fifteen", 15)).add(new TextWtNum("sixteen", 16)).add(new TextWtNum("seventeen", 17)).add(new TextWtNum("eighteen", 18));
                b.add(new TextWtNum("nineteen", 19));
                b.add(new TextWtNum("nula", 0)).add(new TextWtNum("jedna", 1)).add(new TextWtNum("jednu", 1)).add(new TextWtNum("jeden", 1)).add(new TextWtNum("dva", 2)).add(new TextWtNum("dvě", 2)).add(new TextWtNum("tři", 3)).add(new TextWtNum("čtyři", 4)).add(new TextWtNum("čtyry", 4)).add(new TextWtNum("pět", 5)).add(new TextWtNum("šest", 6));
                b.add(new TextWtNum("sedm", 7)).add(new TextWtNum("sedum", 7)).add(new TextWtNum("osm", 8)).add(new TextWtNum("osum", 8)).add(new TextWtNum("devět", 9));
                b.add(new TextWtNum("nula", 0)).add(new TextWtNum("jedna", 1)).add(new TextWtNum("jednu", 1)).add(new TextWtNum("jeden", 1)).add(new TextWtNum("dva", 2)).add(new TextWtNum("dve", 2)).add(new TextWtNum("tri", 3)).add(new TextWtNum("štyri", 4)).add(new TextWtNum("päť", 5));
                b.add(new TextWtNum("šesť", 6)).add(new TextWtNum("sedem", 7)).add(new TextWtNum("osem", 8)).add(new TextWtNum("deväť", 9));
                b.add(new TextWtNum("zero", 0)).add(new TextWtNum("one", 1)).add(new TextWtNum("two", 2)).add(new TextWtNum("three", 3)).add(new TextWtNum("four", 4)).add(new TextWtNum("five", 5)).add(new TextWtNum("six", 6)).add(new TextWtNum("seven", 7)).add(new TextWtNum("eight", 8));
                b.add(new TextWtNum("nine", 9));
                textToNumbers = b.build();

                // Genitive ordinals used after "půl"; the number is the hour the half-hour leads
                // up to, so "půl druhé" means 1:30.
                b = new ImmutableList.Builder<TextWtNum>();
                b.add(new TextWtNum("jedné", 1)).add(new TextWtNum("druhé", 2)).add(new TextWtNum("třetí", 3)).add(new TextWtNum("čtvrté", 4)).add(new TextWtNum("páté", 5)).add(new TextWtNum("šesté", 6)).add(new TextWtNum("sedmé", 7)).add(new TextWtNum("osmé", 8)).add(new TextWtNum("deváté", 9)).add(new TextWtNum("desáté", 10));
                b.add(new TextWtNum("jedenácté", 11)).add(new TextWtNum("dvanácté", 12)).add(new TextWtNum("jednej", 1)).add(new TextWtNum("druhej", 2)).add(new TextWtNum("tretej", 3)).add(new TextWtNum("štvrtej", 4)).add(new TextWtNum("piatej", 5)).add(new TextWtNum("šiestej", 6)).add(new TextWtNum("siedmej", 7));
                b.add(new TextWtNum("ôsmej", 8)).add(new TextWtNum("deviatej", 9)).add(new TextWtNum("desiatej", 10)).add(new TextWtNum("jedenástej", 11)).add(new TextWtNum("dvanástej", 12));
                textToHalfHours = b.build();

                // Ordinal day-of-month words. Only whole days up to 19 and the tens 20 and 30 are
                // listed; consumeDate adds a following 1..9 ordinal to form days such as 21.
                b = new ImmutableList.Builder<TextWtNum>();
                b.add(new TextWtNum("prvního", 1)).add(new TextWtNum("prvého", 1)).add(new TextWtNum("druhého", 2)).add(new TextWtNum("druhýho", 2)).add(new TextWtNum("třetího", 3)).add(new TextWtNum("čtvrtého", 4)).add(new TextWtNum("čtvrtýho", 4)).add(new TextWtNum("pátého", 5)).add(new TextWtNum("pátýho", 5)).add(new TextWtNum("šestého", 6)).add(new TextWtNum("šestýho", 6)).add(new TextWtNum("sedmého", 7)).add(new TextWtNum("sedmýho", 7)).add(new TextWtNum("osmého", 8)).add(new TextWtNum("osmýho", 8)).add(new TextWtNum("devátého", 9)).add(new TextWtNum("devátýho", 9)).add(new TextWtNum("desátého", 10)).add(new TextWtNum("desátýho", 10));
                b.add(new TextWtNum("jedenáctého", 11)).add(new TextWtNum("jedenáctýho", 11)).add(new TextWtNum("dvanáctého", 12)).add(new TextWtNum("dvanáctýho", 12)).add(new TextWtNum("třináctého", 13)).add(new TextWtNum("třináctýho", 13)).add(new TextWtNum("čtrnáctého", 14)).add(new TextWtNum("čtrnáctýho", 14)).add(new TextWtNum("patnáctého", 15)).add(new TextWtNum("patnáctýho", 15)).add(new TextWtNum("šestnáctého", 16));
                b.add(new TextWtNum("šestnáctýho", 16)).add(new TextWtNum("sedmnáctého", 17)).add(new TextWtNum("sedmnáctýho", 17)).add(new TextWtNum("osmnáctého", 18)).add(new TextWtNum("osmnáctýho", 18)).add(new TextWtNum("devatenáctého", 19)).add(new TextWtNum("devatenáctýho", 19));
                b.add(new TextWtNum("dvacátého", 20)).add(new TextWtNum("dvacátýho", 20)).add(new TextWtNum("třicátého", 30)).add(new TextWtNum("třicátýho", 30));
                b.add(new TextWtNum("prvého", 1)).add(new TextWtNum("druhého", 2)).add(new TextWtNum("tretieho", 3)).add(new TextWtNum("štvrtého", 4)).add(new TextWtNum("piateho", 5)).add(new TextWtNum("šiesteho", 6)).add(new TextWtNum("siedmeho", 7)).add(new TextWtNum("ôsmeho", 8)).add(new TextWtNum("deviateho", 9)).add(new TextWtNum("desiateho", 10));
                b.add(new TextWtNum("jedenásteho", 11)).add(new TextWtNum("dvanásteho", 12)).add(new TextWtNum("trinásteho", 13)).add(new TextWtNum("štrnásteho", 14)).add(new TextWtNum("pätnásteho", 15)).add(new TextWtNum("šestnásteho", 16)).add(new TextWtNum("sedemnásteho", 17)).add(new TextWtNum("osemnásteho", 18)).add(new TextWtNum("devätnásteho", 19)).add(new TextWtNum("dvadsiateho", 20)).add(new TextWtNum("tridsiateho", 30));
                textToDaysOfMonth2 = b.build();

                // Nominative month names in Czech, Slovak and English. Matching here requires a
                // space or the end of the text after the word, so "červen" does not match the
                // start of "červenec" even though it is listed first.
                b = new ImmutableList.Builder<TextWtNum>();
                b.add(new TextWtNum("leden", 1)).add(new TextWtNum("únor", 2)).add(new TextWtNum("březen", 3)).add(new TextWtNum("duben", 4)).add(new TextWtNum("květen", 5)).add(new TextWtNum("červen", 6)).add(new TextWtNum("červenec", 7));
                b.add(new TextWtNum("srpen", 8)).add(new TextWtNum("září", 9)).add(new TextWtNum("říjen", 10)).add(new TextWtNum("listopad", 11)).add(new TextWtNum("prosinec", 12));
                b.add(new TextWtNum("január", 1)).add(new TextWtNum("február", 2)).add(new TextWtNum("marec", 3)).add(new TextWtNum("apríl", 4)).add(new TextWtNum("máj", 5)).add(new TextWtNum("jún", 6)).add(new TextWtNum("júl", 7));
                b.add(new TextWtNum("august", 8)).add(new TextWtNum("september", 9)).add(new TextWtNum("október", 10)).add(new TextWtNum("november", 11)).add(new TextWtNum("december", 12));
                b.add(new TextWtNum("january", 1)).add(new TextWtNum("february", 2)).add(new TextWtNum("march", 3)).add(new TextWtNum("april", 4)).add(new TextWtNum("may", 5)).add(new TextWtNum("june", 6)).add(new TextWtNum("july", 7));
                b.add(new TextWtNum("august", 8)).add(new TextWtNum("september", 9)).add(new TextWtNum("october", 10)).add(new TextWtNum("november", 11)).add(new TextWtNum("december", 12));
                textToMonthsOfYear1 = b.build();

                // Genitive month names and ordinal month words, tried before the nominative list.
                // Both "pátého května" and "pátého pátý" give day 5 of month 5.
                b = new ImmutableList.Builder<TextWtNum>();
                b.add(new TextWtNum("ledna", 1)).add(new TextWtNum("první", 1)).add(new TextWtNum("února", 2)).add(new TextWtNum("druhý", 2)).add(new TextWtNum("března", 3)).add(new TextWtNum("třetí", 3)).add(new TextWtNum("dubna", 4)).add(new TextWtNum("čtvrtý", 4));
                b.add(new TextWtNum("května", 5)).add(new TextWtNum("pátý", 5)).add(new TextWtNum("června", 6)).add(new TextWtNum("šestý", 6)).add(new TextWtNum("července", 7)).add(new TextWtNum("sedmý", 7)).add(new TextWtNum("srpna", 8)).add(new TextWtNum("osmý", 8));
                b.add(new TextWtNum("zprvního zááří", 9)).add(new TextWtNum("devátý", 9)).add(new TextWtNum("října", 10)).add(new TextWtNum("desátý", 10)).add(new TextWtNum("listopadu", 11)).add(new TextWtNum("jedenáctý", 11));
                b.add(new TextWtNum("prosince", 12)).add(new TextWtNum("dvanáctý", 12));
                b.add(new TextWtNum("januára", 1)).add(new TextWtNum("prvý", 1)).add(new TextWtNum("februára", 2)).add(new TextWtNum("druhý", 2)).add(new TextWtNum("marca", 3)).add(new TextWtNum("tretí", 3)).add(new TextWtNum("apríla", 4)).add(new TextWtNum("štvrtý", 4));
                b.add(new TextWtNum("mája", 5)).add(new TextWtNum("piaty", 5)).add(new TextWtNum("júna", 6)).add(new TextWtNum("šiesty", 6)).add(new TextWtNum("júla", 7)).add(new TextWtNum("siedmy", 7)).add(new TextWtNum("augusta", 8)).add(new TextWtNum("ôsmy", 8));
                b.add(new TextWtNum("septembra", 9)).add(new TextWtNum("deviaty", 9)).add(new TextWtNum("októbra", 10)).add(new TextWtNum("desiaty", 10)).add(new TextWtNum("novembra", 11)).add(new TextWtNum("jedenásty", 11));
                b.add(new TextWtNum("decembra", 12)).add(new TextWtNum("dvanásty", 12));
                textToMonthsOfYear4 = b.build();
            }


            /**
             * AMPM records which half of the day was said; TIME_UNIT records the unit of a spoken
             * duration. NOT_SET means nothing matched in both enums.
             */
            private enum AMPM { NOT_SET, AM, PM };
            private enum TIME_UNIT { NOT_SET, MINUTE, HOUR, DAY };

            /**
             * s is the text being parsed and ind the cursor into it. Every consume helper reads
             * and moves ind, so the order of calls defines the grammar.
             */
            public final String s;
            public int ind = 0;

            public DateTimeSyntAn(String s) {
                this.s = s;
            }
            /**
             * Parses an optional date followed by a required time part. A date alone gives null,
             * because an empty remainder yields no time and no duration. A result is returned only
             * when both parts together cover the whole string.
             */
            public DateTime recognizeDateTimeIfCan() {
                ind = 0;
                DateMidnight dm = consumeDate();
                int ind_ = dm == null ? 0 : ind;
                // Parses the remainder with a fresh analyzer, so its cursor starts at 0 on the
                // text right after the date words.
                DateTimeSyntAn todTA = new DateTimeSyntAn(dm == null ? s : s.substring(ind_));
                // The first flag tells the time parser a date came before it, which counts as a
                // time cue by itself. The second flag is true when no date was said or the date is
                // today, and lets the time parser move an already-past hour forward by twelve.
                DateTime dt = todTA.recognizeTimeOfDayIfCan(dm != null, dm == null || dm.equals(new DateMidnight()));
                if (dt != null) {
                    if (dm != null)
                        return new DateTime(dm.getYear(), dm.getMonthOfYear(), dm.getDayOfMonth(), dt.getHourOfDay(), dt.getMinuteOfHour(), dt.getSecondOfMinute());

                    return dt;
                }
                return null;
            }
            /**
             * Tries, in order: "now" words, noon, midnight, "za"/"in" plus a duration, a clock
             * time, and finally a bare duration. Each branch requires the whole string to be
             * consumed, so trailing words make it fail rather than be ignored.
             */
            public DateTime recognizeTimeOfDayIfCan(boolean fullDateIsBeforeThisString, boolean fullDateIsThisDay) {
                ind = 0;
                if (consume("teď", true) || consume("nyní", true) || consume("hned", true) || consume("ihned", true) || consume("now", true) || consume("teraz", true) || consume("ihneď", true) || consume("hneď", true)) {
                    // "Now" returns the minimum-date constant that createResult also uses when no
                    // time is found.
                    return eos() ? CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC : null;
                }
                if (consume("v poledne", true) || consume("napoludnie", true)) {
                    return eos() ? DateTime.now().withTime(12, 0, 0, 0) : null;
                }
                if (consume("o půlnoci", true) || consume("o půl noci", true) || consume("o polnoci", true)) {
                    return eos() ? DateTime.now().withTime(0, 0, 0, 0) : null;
                }

                // "za 10 minut" gives the current time plus 10 minutes. After "za" or "in" no
                // other reading is tried, even if the duration fails.
                if (consume("za", true) || consume("in", true)) {
                    Duration dur = consumeDuration();
                    if (dur != null && eos()) {
                        return DateTime.now().plus(dur);
                    }
                    else {
                        return null;
                    }
                }

                DateTime tod = consumeTimeOfDay(fullDateIsBeforeThisString, fullDateIsThisDay);
                if (tod != null && eos()) {
                    return tod;
                }

                // consumeTimeOfDay may have moved the cursor before failing, so it is reset before
                // reading the same text as a duration such as "hodinu".
                ind = 0;
                Duration dur = consumeDuration();
                if (dur != null && eos()) {
                    return DateTime.now().plus(dur);
                }
                else {
                    return null;
                }
            }

            /**
             * Relative day words return at once. Otherwise an optional weekday is followed by an
             * optional day of month and month. A day of month without a month yields null. A
             * weekday alone yields its next occurrence.
             */
            private DateMidnight consumeDate() {
                if (consume("dnes", true) || consume("dneska", true) || consume("today", true))
                    return new DateMidnight();

                if (consume("zítra", true) || consume("zajtra", true) || consume("tomorrow", true))
                    return new DateMidnight().plusDays(1);

                if (consume("pozítří", true) || consume("pozajtra", true))
                    return new DateMidnight().plusDays(2);

                if (consume("včera", true) || consume("yesterday", true))
                    return new DateMidnight().plusDays(-1);

                if (consume("předevčírem", true) || consume("predvčerom", true))
                    return new DateMidnight().plusDays(-2);

                // Uses the same numbering as Joda getDayOfWeek, 1 for Monday through 7 for Sunday,
                // so it can be compared directly with a date's weekday.
                int dayOfWeek = 0;
                if (consume("pondělí", true) || consume("v pondělí", true) || consume("pondelok", true) || consume("v pondelok", true) || consume("monday", true) || consume("on monday", true))
                    dayOfWeek = 1;
                else if (consume("úterý", true) || consume("v úterý", true) || consume("v utorok", true) || consume("utorok", true) || consume("tuesday", true) || consume("on tuesday", true))
                    dayOfWeek = 2;
                else if (consume("středa", true) || consume("středu", true) || consume("ve středu", true) || consume("streda", true) || consume("stredu", true) || consume("v stredu", true) || consume("wednesday", true) || consume("on wednesday", true))
                    dayOfWeek = 3;
                else if (consume("čtvrtek", true) || consume("ve čtvrtek", true) || consume("štvrtok", true) || consume("vo štvrtok", true) || consume("thursday", true) || consume("on thursday", true))
                    dayOfWeek = 4;
                else if (consume("pátek", true) || consume("v pátek", true) || consume("piatok", true) || consume("v piatok", true) || consume("friday", true) || consume("on friday", true))
                    dayOfWeek = 5;
                else if (consume("sobota", true) || consume("sobotu", true) || consume("v sobotu", true) || consume("sobota", true) || consume("sobotu", true) || consume("v sobotu", true) || consume("saturday", true) || consume("on saturday", true))
                    dayOfWeek = 6;
                else if (consume("neděle", true) || consume("neděli", true) || consume("v neděli", true) || consume("nedeľa", true) || consume("nedeľu", true) || consume("v nedeľu", true) || consume("sunday", true) || consume("on sunday", true))
                    dayOfWeek = 7;

                ImmutableList<TextWtNum> daysOfMonth = textToDaysOfMonth2;
                TextWtNum dayOfMonth = consumeTextWtNum(daysOfMonth, true);
                if (dayOfMonth != null) {
                    int dayD = dayOfMonth.number;

                    // híha viac než 20
                    if (dayOfMonth.number >= 20) {
                        // Adds a following ordinal limited to 1..9, so "dvacátého prvního" becomes
                        // 20 + 1 = 21. If no such ordinal follows, the day stays 20 or 30.
                        dayOfMonth = consumeTextWtNum(daysOfMonth, true, 1, 9);
                        if (dayOfMonth != null)
                            dayD += dayOfMonth.number;
                    }

                    // The genitive and ordinal list is checked first, then the nominative one; the
                    // first entry that matches in list order decides the month.
                    TextWtNum month = consumeTextWtNum(textToMonthsOfYear4, true);
                    if (month == null) month = consumeTextWtNum(textToMonthsOfYear1, true);
                    if (month != null) {
                        int ind_ = ind;
                        // A number between 2014 and 2070 right after the month is taken as the
                        // year. Anything else, including no number, rewinds the cursor so those
                        // words stay for the time parser.
                        int year = consumeNumber();
                        if (year >= 2014 && year <= 2070)
                            year = year;
                        else {
                            year = 0;
                            ind = ind_;
                        }

                        DateMidnight today = new DateMidnight();
                        // Joda throws for a day that does not exist in the month, e.g. day 30 of
                        // month 2, and such a date gives null. Without a year, a date
                        // up to 30 days in the past stays in this year; one more than 30 days back
                        // moves to next year.
                        DateMidnight date;
                        try {
                            date = new DateMidnight(year > 0 ? year : today.getYear(), month.number, dayD);
                        } catch (IllegalArgumentException e) {
                            return null;
                        }

                        // nemám explicitne rok atď. skús vymyslieť text "kedy to tam už/môže po dnešku kľudne bývať"
                        if (year == 0 && date.isBefore(today) && new Duration(date, today).isLongerThan(Duration.standardDays(30)))
                            date = date.plusYears(1);

                        // ak sú dni,tak nech sedia
                        if (dayOfWeek > 0 && date.getDayOfWeek() != dayOfWeek)
                            return null;

                        return date;
                    }

                    return null;
                }
                else if (dayOfWeek > 0) {
                    // Searches forward starting tomorrow, so naming today's weekday gives the same
                    // weekday one week later. Seven consecutive days include every weekday 1..7,
                    // so the loop returns before reaching the throw.
                    DateMidnight date = new DateMidnight().plusDays(1);
                    for (int i = 0; i < 7; i++) {
                        if (date.getDayOfWeek() == dayOfWeek)
                            return date;
                        date = date.plusDays(1);
                    }
                    throw new Exceptions.NotImplementedException();
                }

                return null;
            }
            /**
             * A leading fraction needs a unit: "půl hodiny" gives 0.5 hour. Otherwise a number, 1
             * if absent, is read with its unit. "hodinu a půl" is 1.5 hours, or 90 minutes.
             * "hodinu a deset minut" is 60 minutes plus 10 minutes.
             */
            private Duration consumeDuration() {
                float hods = consumeFraction();
                if (hods >= 0) {
                    TIME_UNIT tu = consumeTimeUnit();
                    if (tu != TIME_UNIT.NOT_SET) return createDuration(0, hods, tu);
                    else return null;
                }
                else {
                    int n = consumeNumber();
                    // A missing count defaults to 1, so a bare unit word such as "hodinu" means
                    // one hour.
                    if (n == Integer.MIN_VALUE) n = 1;
                    TIME_UNIT tu = consumeTimeUnit();
                    // After "a"/"and" a fraction is added to the first amount. If no fraction
                    // follows and a unit was already seen, a second number and unit are required,
                    // or the whole duration fails.
                    if (consume("a", true) || consume("and", true)) {
                        hods = consumeFraction();
                        if (hods < 0 && tu != TIME_UNIT.NOT_SET) {
                            int n2 = consumeNumber();
                            TIME_UNIT tu2 = consumeTimeUnit();
                            if (n2 != Integer.MIN_VALUE && tu2 != TIME_UNIT.NOT_SET) return createDuration(n, hods, tu).plus(createDuration(n2, -1, tu2));
                            else return null;
                        }
                    }

                    // The unit may also come after the connector and fraction, as in "jedna a půl
                    // hodiny", which gives 1.5 hours.
                    if (tu == TIME_UNIT.NOT_SET) tu = consumeTimeUnit();
                    if (tu != TIME_UNIT.NOT_SET) return createDuration(n, hods, tu);
                    else return null;
                }
            }
            /**
             * Builds a time on today's date. heard must become true through an am/pm word, a
             * preceding date, a preposition, an hour or minute word, a fraction, a minutes part or
             * military form. Without it the phrase is rejected, so a bare "8" is not a time.
             */
            private DateTime consumeTimeOfDay(boolean fullDateIsBeforeThisString, boolean fullDateIsThisDay) {
                DateTime today = DateTime.now();
                AMPM ampmMain = consumeAmpm();

                boolean heardAtChar = consume("ve", true) || consume("v", true) || consume("o", true) || consume("po", true)|| consume("od", true) || consume("at", true) || consume("+", true) || consume("after", true);
                // A non-short-circuit OR is used, so the preposition check above always runs and
                // consumes its word even when heard is already true.
                boolean heard = (ampmMain != AMPM.NOT_SET || fullDateIsBeforeThisString) | heardAtChar;

                float hods = consumeFraction();
                int minutes;
                if (hods >= 0) {
                    // A half is spoken as "půl" plus the next hour: "půl páté" gives 5*60-30 = 270
                    // minutes, which is 4:30.
                    if (Math.abs(.5f - hods) < .01f) {
                        TextWtNum half = consumeTextWtNum(textToHalfHours, true);
                        if (half != null) minutes = half.number * 60 - 30;
                        else return null;
                    }
                    else {
                        // Quarters name the coming hour after an optional "na". "tři čtvrtě na
                        // osm" gives (8-1)*60 + 45 = 465 minutes, which is 7:45. Hours outside
                        // 1..12 are rejected.
                        consume("na", true);
                        int hourFrom1 = consumeNumber();
                        if (hourFrom1 >= 1 && hourFrom1 <= 12) minutes = (hourFrom1 - 1) * 60 + (int)(hods * 60); // ve ctvrt na ctyri -> "minutes"=195
                        else return null;
                    }
                    heard = true;
                }
                else {
                    int n = consumeNumber();
                    // Four-digit forms 1300..2359 with a valid minute part are forced to PM: 1530
                    // gives 15*60+30 = 930 minutes, which is 15:30.
                    if (n >= 1300 && n <= 2359 && n%100 <= 59) // vojenský formát
                    {
                        ampmMain = AMPM.PM;
                        minutes = n/100*60 + n%100;
                        heard = true;
                    }
                    else if (n >= 0 && n < 24)
                    {
                        // Reads an hour 0..23, an optional hour word, ":" and a connector, then
                        // optional minutes 0..59. "v 7:45" gives 465 minutes. Because ":" is
                        // consumed without needing a space, "7:45" splits into 7 and 45.
                        heard |= consumeHours();
                        minutes = n * 60;
                        consume(":", false);
                        consume("a", true);
                        consume("and", true);
                        int n2 = consumeNumber();
                        if (n2 >= 0 && n2 <= 59)
                        {
                            heard = true;
                            consumeMinutes(); // minuty u count by sa nemali vidiet
                            minutes += n2;
                        }
                    }
                    else {
                        minutes = Integer.MIN_VALUE;
                    }
                }

                // Covers both the Integer.MIN_VALUE marker for an unreadable number and a
                // half-hour before hour 0, which cannot occur with the listed words.
                if (minutes < 0) return null;

                int hour = minutes / 60;

                // An am/pm word may also follow the time, as in "v 7 večer"; it then counts as a
                // time cue too.
                AMPM ampm = ampmMain;
                if (ampm == AMPM.NOT_SET) {
                    ampm = consumeAmpm();
                    heard |= ampm != AMPM.NOT_SET;
                }

                if(!heard) return null;

                switch (ampm) {
                    case AM:
                        // AM maps 12 to 0 and keeps other hours: "12 am" is 0:00 and "7 am" is
                        // 7:00.
                        return hour == 12 ? today.withTime(0, minutes % 60, 0, 0) : today.withTime(hour, minutes % 60, 0, 0);
                    case PM:
                        // PM adds 12 to hours 1..11, so "v 7 večer" is 19:00; hours 0 and 12 and
                        // above are kept as they are.
                        return hour >= 12 || hour <= 0 ? today.withTime(hour, minutes % 60, 0, 0) : today.withTime(hour + 12, minutes % 60, 0, 0);
                    case NOT_SET:
                        if (hour > 12) return today.withTime(hour, minutes % 60, 0, 0);

                        // Without am/pm, hours 13..23 are taken as they are. For 0..12 the morning
                        // reading is used, with 12 becoming 0. It is kept when the date is not
                        // today. With no date or today's date it is kept only if it is still later
                        // than the current clock, and else 12 hours are added. At 10:00 today,
                        // "v 9" gives 21:00 and "v 11" gives 11:00.
                        int hour24_1 = hour == 12 ? 0 : hour;
                        int min = minutes % 60;
                        DateTime outOrBackDt1 = today.withTime(hour24_1, min, 0, 0);
                        if (!fullDateIsThisDay || outOrBackDt1.isAfter(today)) return outOrBackDt1;
                        else {
                            int hour24_2 = hour + (hour == 12 ? 0 : 12);
                            return today.withTime(hour24_2, min, 0, 0);
                        }
                    default:
                        throw new Exceptions.NotImplementedException();
                }
            }
            /**
             * Phrases for night and morning map to AM; evening and afternoon phrases map to PM.
             * The phrase may appear before or after the time.
             */
            private AMPM consumeAmpm() {
                if (consume("ráno", true) || consume("dopoledne", true) || consume("v noci", true) || consume("ráno", true) || consume("dopoludnia", true) || consume("v noci", true) || consume("morning", true) || consume("am", true) || consume("a m", true) || consume("at night", true)) return AMPM.AM;
                if (consume("odpoledne", true) || consume("večer", true) || consume("popoludní", true) || consume("večer", true) || consume("afternoon", true) || consume("pm", true) || consume("p m", true) || consume("evening", true)) return AMPM.PM;
                return AMPM.NOT_SET;
            }

            /**
             * Sums the whole and fractional parts, treating a negative fraction as 0, and converts
             * to the next smaller unit before truncating. Days become hours, hours become minutes
             * and minutes become seconds: (1, 0.5, HOUR) is 90 minutes, and (10, -1, MINUTE) is
             * 600 seconds. Both parts missing is rejected.
             */
            private Duration createDuration(int hours, float floatHours, TIME_UNIT tu) {
                if(hours == Integer.MIN_VALUE && floatHours < 0) throw new IllegalArgumentException();

                if(hours == Integer.MIN_VALUE) hours = 0;
                float durValue = hours + (floatHours < 0 ? 0 : floatHours);
                switch (tu) {
                    case DAY:
                        return Duration.standardHours((int)(durValue * 24));
                    case HOUR:
                        return Duration.standardMinutes((int)(durValue * 60));
                    case MINUTE:
                        return Duration.standardSeconds((int)(durValue * 60));
                    default:
                        throw new Exceptions.NotImplementedException();
                }
            }
            /**
             * Tries minutes, then hours, then days, and returns NOT_SET without moving the cursor
             * when none matches.
             */
            private TIME_UNIT consumeTimeUnit() {
                if (consumeMinutes()) return TIME_UNIT.MINUTE;
                if (consumeHours()) return TIME_UNIT.HOUR;
                if (consumeDays()) return TIME_UNIT.DAY;

                return TIME_UNIT.NOT_SET;
            }
            /**
             * With needSpace set, "minut" cannot match the start of "minuty", so each inflected
             * form only matches as a whole word.
             */
            private boolean consumeMinutes() {
                return consume("minut", true) || consume("minutu", true) || consume("minuty", true) || consume("minút", true) || consume("minútu", true) || consume("minúty", true)  || consume("minute", true) || consume("minutes", true);
            }
            private boolean consumeHours() {
                return consume("hodin", true) || consume("hodinu", true) || consume("hodiny", true) || consume("hodín", true) || consume("hodinu", true) || consume("hodiny", true) || consume("hour", true) || consume("hours", true) || consume("o'clock", true);
            }
            private boolean consumeDays() {
                return consume("den", true) || consume("dnů", true) || consume("dní", true) || consume("dny", true) || consume("deň", true) || consume("dní", true) || consume("dni", true) || consume("day", true) || consume("days", true);
            }

            /**
             * Returns -1 when no fraction word is present; callers test for a negative value
             * rather than a specific number.
             */
            private float consumeFraction() {
                if(consume("čtvrt", true) || consume("štvrť", true)) return .25f;
                if(consume("půl", true) || consume("pol", true)) return .5f;
                if(consume("tři čtvrtě", true) || consume("třičtvrtě", true) || consume("trištvrte", true)) return .75f;

                return -1;
            }

            /**
             * Digits are read one at a time because they are consumed without needing a space. A
             * run continues until a digit is followed by spaces or by a non-digit, so "1530 "
             * gives 1530. Word numbers combine hundreds and tens: "sto dvacet pět" gives 100, then
             * +20, then +5, which is 125. Integer.MIN_VALUE means no number was found.
             */
            private int consumeNumber() {
                int ind = this.ind;
                int d = consumeDigit();
                if (d != Integer.MIN_VALUE) {
                    int ind_ = this.ind;
                    if (ind_ - ind > 1) return d;
                    else {
                        while (true) {
                            int d_ = consumeDigit();
                            if (d_ != Integer.MIN_VALUE) {
                                d = d * 10 + d_;
                                if (this.ind - ind_ > 1)
                                    return d;
                                else
                                    ind_ = this.ind;
                            }
                            else
                                return d;
                        }
                    }
                }

                ImmutableList<TextWtNum> textToNumbers = DateTimeSyntAn.textToNumbers;
                TextWtNum half = consumeTextWtNum(textToNumbers, false);
                if (half == null) return Integer.MIN_VALUE;

                int n = half.number;
                if (n >= 100) {
                    TextWtNum tailHundreds = consumeTextWtNum(textToNumbers, false, 0, 99);
                    if (tailHundreds != null) n += tailHundreds.number;
                }


                if (n >= 20 && n%10 == 0) {
                    TextWtNum tail = consumeTextWtNum(textToNumbers, true, 0, 9);
                    if (tail != null) n += tail.number;
                }

                return n;
            }
            /**
             * Consumes one character 0..9 with no space check, so consumeNumber can walk through
             * multi-digit numbers.
             */
            private int consumeDigit() {
                if (consume("0", false)) return 0;
                if (consume("1", false)) return 1;
                if (consume("2", false)) return 2;
                if (consume("3", false)) return 3;
                if (consume("4", false)) return 4;
                if (consume("5", false)) return 5;
                if (consume("6", false)) return 6;
                if (consume("7", false)) return 7;
                if (consume("8", false)) return 8;
                if (consume("9", false)) return 9;
                return Integer.MIN_VALUE;
            }

            private TextWtNum consumeTextWtNum(ImmutableList<TextWtNum> arr, boolean needSpace) { return consumeTextWtNum(arr, needSpace, Integer.MIN_VALUE, Integer.MAX_VALUE); }
            /**
             * Returns the first entry in list order whose number lies in [numMin, numMax] and
             * whose text matches at the cursor, which is why list order matters. On no match the
             * cursor is unchanged.
             */
            private TextWtNum consumeTextWtNum(ImmutableList<TextWtNum> arr, boolean needSpace, int numMin, int numMax) {
                for (TextWtNum twn : arr) {
                    if (twn.number >= numMin && twn.number <= numMax) {
                        if (consume(twn.text, needSpace)) return twn;
                    }
                }
                return null;
            }

            /**
             * One spoken form and the value it stands for; several forms may share a value.
             */
            private static class TextWtNum {
                public final String text;
                public final int number;
                public TextWtNum(String text, int number) { this.text = text; this.number = number; }
            }

            /**
             * Matches toConsume literally at ind. When text follows and needSpace is set, the next
             * character must be a space, so "v" does not match the start of "ve". After a match
             * that leaves text behind, the cursor skips all following spaces. A match at the very
             * end is accepted without a space check.
             */
            private boolean consume(String toConsume, boolean needSpace) {
                if (ind + toConsume.length() > s.length()) return false;
                for (int i = 0; i < toConsume.length(); i++) {
                    if (s.charAt(ind+i) != toConsume.charAt(i)) return false;
                }

                if (ind + toConsume.length() < s.length()) {
                    if(needSpace && s.charAt(ind + toConsume.length()) != ' ') return false;
                    ind += toConsume.length();
                    while (ind < s.length() && s.charAt(ind) == ' ') ind++;
                }
                else {
                    ind += toConsume.length();
                }

                return true;
            }
            /**
             * True once the cursor has reached or passed the end of s; the entry points use it to
             * reject phrases with leftover words.
             */
            private boolean eos() { return ind >= s.length(); }

            /**
             * Decomposes letters with NFD and then drops every non-ASCII char, so "č" becomes "c".
             */
            private String removeAccents(String s) { return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""); }
        }
    }

    /**
     * Answer of a conversion: the chosen start and destination suggestions and the date time, all
     * null for an error result.
     */
    public static class ConvertTextToFjParamsResult extends CmnFuncBase.Result<ConvertTextToFjParamsParam> {

        public static final ApiBase.ApiCreator<ConvertTextToFjParamsResult> CREATOR = new ApiBase.ApiCreator<ConvertTextToFjParamsResult>() {
            public ConvertTextToFjParamsResult create(ApiDataIO.ApiDataInput input) {
                return new ConvertTextToFjParamsResult(input);
            }

            public ConvertTextToFjParamsResult[] newArray(int size) {
                return new ConvertTextToFjParamsResult[size];
            }
        };


        private final CmnAutocomplete.AcSuggestion suggestionFrom;
        private final CmnAutocomplete.AcSuggestion suggestionTo;
        private final DateTime dateTime;

        /**
         * An error result from createErrorResult passes nulls for all three values; an ok result
         * passes the chosen suggestions and a date time, possibly the minimum-date constant.
         */
        public ConvertTextToFjParamsResult(ConvertTextToFjParamsParam param, TaskErrors.ITaskError error, CmnAutocomplete.AcSuggestion suggestionFrom, CmnAutocomplete.AcSuggestion suggestionTo, DateTime dateTime) {
            super(param, error);


            this.suggestionFrom = suggestionFrom;
            this.suggestionTo = suggestionTo;
            this.dateTime = dateTime;

        }

        /**
         * After the base constructor has read the error state, isValidResult decides whether the
         * three values follow in the stream. This mirrors save, so invalid results carry only the
         * base data.
         */
        public ConvertTextToFjParamsResult(ApiDataIO.ApiDataInput input) {
            super(input);


            if (isValidResult()) {
                suggestionFrom = input.readObject(CmnAutocomplete.AcSuggestion.CREATOR);
                suggestionTo = input.readObject(CmnAutocomplete.AcSuggestion.CREATOR);
                dateTime = input.readDateTime();
            } else {
                suggestionFrom = null;
                suggestionTo = null;
                dateTime = null;
            }


        }

        /**
         * Writes the base data first and the three values only for a valid result, in the order
         * the reading constructor expects.
         */
        @Override
        public void save(ApiDataIO.ApiDataOutput output, int flags) {
            super.save(output, flags);


            if (isValidResult()) {
                output.write(suggestionFrom, flags);
                output.write(suggestionTo, flags);
                output.write(dateTime);
            }


        }

        public CmnAutocomplete.AcSuggestion getSuggestionFrom() {
            return suggestionFrom;
        }

        public CmnAutocomplete.AcSuggestion getSuggestionTo() {
            return suggestionTo;
        }

        /**
         * Returns the minimum-date constant when no date or time was spoken or a "now" word was
         * used, and null for error results.
         */
        public DateTime getDateTime() {
            return dateTime;
        }

    }
}
