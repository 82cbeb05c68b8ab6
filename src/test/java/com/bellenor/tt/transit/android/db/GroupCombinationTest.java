/*
 * Checks how a timetable combination, built from pairs of rule text and timetable ident, decides
 * whether the timetable selector offers it for a given set of downloaded idents. It also checks
 * which of its idents the combination reports for a list of downloaded ones. The helper comb turns
 * a flat argument list into those pairs, and each test calls the combination's methods directly,
 * with no screen involved.
 */
package com.bellenor.tt.transit.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.CgwsTtCombinationRule;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The timetable selector offers a combination only while its rule expression, over which of its
 * timetables are downloaded, holds; a broken expression never offers it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCombinationTest {
	/**
	 * Arguments alternate rule text and ident, so ("", "a", "&&!", "b") gives the two pairs ("",
	 * "a") and ("&&!", "b"). An odd count reads past the end of the array and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static CommonDb.GroupIdComb comb(String... ruleAndIdent) {
		ImmutableList.Builder<CgwsTtCombinationRule> rules = ImmutableList.builder();
		for (int i = 0; i < ruleAndIdent.length; i += 2)
			rules.add(new CgwsTtCombinationRule(ruleAndIdent[i], ruleAndIdent[i + 1]));
		return new CommonDb.GroupIdComb("comb", rules.build());
	}

	@Test
	public void combinationIsOfferedWhileItsExpressionHolds() {
		// The rule text of each pair stands before its ident, so these pairs spell a &&! b. The
		// assertions expect true for {a} and false once b is downloaded too.
		CommonDb.GroupIdComb aAndNotB = comb("", "a", "&&!", "b");
		assertTrue(aAndNotB.evalCanShowInTtSelector(ImmutableSet.of("a")));
		assertFalse(aAndNotB.evalCanShowInTtSelector(ImmutableSet.of("a", "b")));

		CommonDb.GroupIdComb aOrBAndC = comb("(", "a", "||", "b", ")&&", "c");
		assertTrue(aOrBAndC.evalCanShowInTtSelector(ImmutableSet.of("b", "c")));
		assertFalse(aOrBAndC.evalCanShowInTtSelector(ImmutableSet.of("a", "b")));

		// The final pair has an empty ident, so the closing text ")>=2" can follow the last ident.
		// {a, c} passes and {c} alone fails.
		CommonDb.GroupIdComb twoOfThree = comb("(", "a", "+", "b", "+", "c", ")>=2", "");
		assertTrue(twoOfThree.evalCanShowInTtSelector(ImmutableSet.of("a", "c")));
		assertFalse(twoOfThree.evalCanShowInTtSelector(ImmutableSet.of("c")));

		// The parenthesis is never closed, so the combination is not offered even with both a and
		// b downloaded.
		assertFalse(comb("(", "a", "&&", "b").evalCanShowInTtSelector(ImmutableSet.of("a", "b")));
	}

	@Test
	public void combinationNamesTheDownloadedOnesOfItsTimetables() {
		// Results follow the order of the downloaded list, not the rule order. Against downloaded
		// a, c, d, the rules b, a, c give a, c: b is not downloaded and d is not in the
		// combination.
		CommonDb.GroupIdComb comb = comb("", "b", "||", "a", "||", "c");
		assertEquals(ImmutableList.of("a", "c"), comb.generateTtIdents(ImmutableList.of("a", "c", "d")));
		assertEquals(new CmnClasses.GroupIdNormal(ImmutableList.of("a", "c")), comb.getGroupIdNormal(ImmutableList.of("a", "c", "d")));
		assertTrue(comb.affectedByAvailTtsChange(ImmutableList.of("a", "c"), ImmutableMap.of()));
	}
}
