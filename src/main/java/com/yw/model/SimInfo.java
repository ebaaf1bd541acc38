package com.yw.model;

/**
 * SIM card details as the server reports them.
 */
public class SimInfo {
	public String cNo, iccid, imsi, imei, soDate, cState, lCycle, mState, oType, sPName, sPeriod,
			ePeriod, silEDate, rDate, suspend, fPeriod, bOState, sPDate, oRDate, ntReason, cNetNoRN,
			authState, sPCode, pULbs, bNo, tEDate, pALbs, authType;
	public double rFlow, tFlow, uFlow;
	public int pASms, pUSms;
}
