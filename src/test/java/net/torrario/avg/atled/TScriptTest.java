/*
 * Checks the script interpreter's arithmetic, branches, jumps, calls, expressions and kidoku marks
 * through the global flags. s reads script variable sN as global flag N.
 */
package net.torrario.avg.atled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TScriptTest {
	static int s(Avg avg, int index) {
		return avg.globaldata.flags.getGlobalFlag(index);
	}

	@Test
	public void variablesBranchesJumpsCallsAndNext() throws Exception {
		// s1 goes 3, 5, 4, 12, 3, 3, 11, 10 through the eight operations, and #rnd s2 1 leaves 0.
		// The outer #if takes its true branch and the inner #if f2!=10 is false, so s3 ends at 1.
		Avg avg = Player.runScript(";non encode",
				"#if s5==1 second",
				"#set s1 3", "#add s1 2", "#sub s1 1", "#mul s1 3", "#div s1 4", "#and s1 7", "#or s1 8", "#xor s1 1",
				"#set f2 s1", "#rnd s2 1",
				"#if s1==10",
				"#set s3 1",
				"#if f2!=10",
				"#set s3 99",
				"#endif",
				"#else",
				"#set s3 99",
				"#endif",
				"#goto over",
				"#set s3 98",
				"#label over",
				"#call test:sub",
				"#set s5 1",
				"#next test",
				"#label sub",
				"#add s4 1",
				"#return",
				"#label second",
				"#title");
		// s4 is 1 after #call test:sub and #return; if #next reruns the script, the leading #if
		// s5==1 sends it straight to label second.
		assertTrue(AvgLauncher.tickUntil(avg, 6, 200));
		assertEquals(10, s(avg, 1));
		assertEquals(0, s(avg, 2));
		assertEquals(1, s(avg, 3));
		assertEquals(1, s(avg, 4));
		assertEquals(1, s(avg, 5));
	}

	@Test
	public void bracketedAndShortCircuitExpressionsCompareTheirOperands() throws Exception {
		Avg avg = Player.runScript(";non encode",
				"#set s2 1", "#set s3 1", "#set s4 3",
				"#if s4-1!=2 bad",
				"#if s1==1&&(s2==1||s3==1) bad",
				"#if (s2==1)&&!(s1==1)||s3==0 good",
				"#label bad",
				"#set s9 1",
				"#label good",
				"#set s8 1",
				"#title");
		// s1 is 0, so the second #if fails at its first operand. The third is (true && true) ||
		// false and jumps to good, skipping #set s9 1.
		assertTrue(AvgLauncher.tickUntil(avg, 6, 200));
		assertEquals(0, s(avg, 9));
		assertEquals(1, s(avg, 8));
	}

	@Test
	public void readMessagesAreMarkedWhateverTheLengthOfTheirEnd() throws Exception {
		// The page-ending * carries trailing text, yet the second message still gets kidoku flag
		// 6, one after the 5 set by #kidoku.
		Avg avg = Player.runScript(";non encode", "#kidoku 5", "はじめの文", "*  end of page", "つぎの文", "*", "#title");
		AvgLauncher.waitUntil(() -> avg.globaldata.flags.getKidokuFlag(5), 100);
		assertTrue(avg.globaldata.flags.getKidokuFlag(5));
		Player.tap(avg, 320, 240);
		Player.tap(avg, 320, 240);
		AvgLauncher.waitUntil(() -> avg.globaldata.flags.getKidokuFlag(6), 100);
		assertTrue(avg.globaldata.flags.getKidokuFlag(6));
	}
}
