package com.bellenor.tt.cg.an.cmn;

public class CmnOnlineInfo {

	/**
	 * Delay information of a trip that detail screens may show next to its times.
	 */
	public interface IDelayInfo {
	}
}
