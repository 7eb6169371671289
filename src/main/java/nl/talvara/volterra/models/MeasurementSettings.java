/*
 * Holds the settings of one measurement: power level, requested sample count and durations, auto
 * mode and a Timings profile. The profile is built from fixed default step durations, or from
 * those defaults scaled so its total matches a requested duration. MeasurementData reads the
 * profile through getTimings to turn timing windows into sample indices.
 */
package nl.talvara.volterra.models;

public class MeasurementSettings {

	// consts
	private final int TB_RES_DEFAULT_MILLIS = 1000;
	/**
	 * Default step durations in milliseconds, three for the resistance profile and four for the IP
	 * profile, passed in this order to the Timings builders.
	 */
	private final int TD_RES_DEFAULT_MILLIS = 200;
	private final int TI_RES_DEFAULT_MILLIS = 400;
	private final int TB_IP_DEFAULT_MILLIS = 1000;
	private final int TON_IP_DEFAULT_MILLIS = 3000;
	private final int TD_IP_DEFAULT_MILLIS = 10;
	private final int TI_IP_DEFAULT_MILLIS = 2000;
	
	private int powerLevel;
	private Timings timings;
	private int sampleNumRequested;
	private int durationMillisRequestedRes;
	private int durationMillisRequestedIp;
	private int durationCycleResist;
	private int durationCycleIP;
	private boolean autoMode;

	/**
	 * Starts with power 0, no requested samples and auto mode on; all durations stay 0 until set.
	 */
	public MeasurementSettings(){
		this.powerLevel = 0;
		this.timings = new Timings();
		this.sampleNumRequested = 0;
		this.autoMode = true;
	}
	
	/**
	 * Copies the total length of the current profile, so a profile should be built first; the IP
	 * duration is left unchanged.
	 */
	public void setDefaultValues(){
		this.autoMode = true;
		this.powerLevel = 50;
		this.sampleNumRequested = 1000;
		this.durationMillisRequestedRes = timings.getTotalTimeMillis();
	}
	
	public void setDefaultResProfile(){
		timings.createResProfile(TB_RES_DEFAULT_MILLIS, TD_RES_DEFAULT_MILLIS, TI_RES_DEFAULT_MILLIS);
	}
	
	/**
	 * Builds the default profile only to learn its total, then rebuilds it with each step scaled
	 * by requested over total. Steps round one by one, so the new total can miss the request by a
	 * few milliseconds. If the defaults total 4000 ms, a request of 2000 gives 500, 100 and 200.
	 */
	public void setDefaultResProfileOfLength(int durationMillisRequestedRes){
		
		setDefaultResProfile();
		double fact = (durationMillisRequestedRes*1.)/timings.getTotalTimeMillis();
		
		timings.createResProfile(
				(int)Math.round(TB_RES_DEFAULT_MILLIS*fact), 
				(int)Math.round(TD_RES_DEFAULT_MILLIS*fact),
				(int)Math.round(TI_RES_DEFAULT_MILLIS*fact));
	}
	
	public void setDefaultIpProfile(){
		timings.createIpProfile(TB_IP_DEFAULT_MILLIS, TON_IP_DEFAULT_MILLIS, TD_IP_DEFAULT_MILLIS, TI_IP_DEFAULT_MILLIS);
	}
	
	/**
	 * Same scaling for the four IP steps; the 10 ms default step rounds to 0 once the factor drops
	 * below 0.05.
	 */
	public void setDefaultIpProfileOfLength(int durationMillisRequestedIp){
		
		setDefaultIpProfile();
		double fact = (durationMillisRequestedIp*1.)/timings.getTotalTimeMillis();
		
		timings.createIpProfile(
				(int)Math.round(TB_IP_DEFAULT_MILLIS*fact), 
				(int)Math.round(TON_IP_DEFAULT_MILLIS*fact),
				(int)Math.round(TD_IP_DEFAULT_MILLIS*fact),
				(int)Math.round(TI_IP_DEFAULT_MILLIS*fact));
	}

	public int getPowerLevel() {
		return powerLevel;
	}

	public void setPowerLevel(int powerLevel) {
		this.powerLevel = powerLevel;
	}

	public Timings getTimings() {
		return timings;
	}

	public void setTimings(Timings timings) {
		this.timings = timings;
	}

	public int getSampleNumRequested() {
		return sampleNumRequested;
	}

	public void setSampleNumRequested(int sampleNumRequested) {
		this.sampleNumRequested = sampleNumRequested;
	}

	public int getDurationMillisRequestedRes() {
		return durationMillisRequestedRes;
	}

	public void setDurationMillisRequestedRes(int durationMillisRequestedRes) {
		this.durationMillisRequestedRes = durationMillisRequestedRes;
	}

	public int getDurationMillisRequestedIp() {
		return durationMillisRequestedIp;
	}

	public void setDurationMillisRequestedIp(int durationMillisRequestedIp) {
		this.durationMillisRequestedIp = durationMillisRequestedIp;
	}

	public boolean getAutoMode() {
		return autoMode;
	}

	public void setAutoMode(boolean autoMode) {
		this.autoMode = autoMode;
	}

	public int getDurationCycleResist() {
		return durationCycleResist;
	}

	public void setDurationCycleResist(int millisCycleResist) {
		this.durationCycleResist = millisCycleResist;
	}

	public int getDurationCycleIP() {
		return durationCycleIP;
	}

	public void setDurationCycleIP(int durationMillisIP) {
		this.durationCycleIP = durationMillisIP;
	}
}
