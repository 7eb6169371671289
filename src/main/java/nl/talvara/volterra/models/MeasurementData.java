/*
 * Turns one measurement run from a device into numbers and averages runs together.
 * parseMeasurementData reads the header values, including the divisors that parseDataWithBinary
 * needs to scale the 24-bit current and voltage samples it decodes into data. updateStackValue
 * then folds data into dataStack as a running mean, and the interval, trend, noise and min/max
 * helpers read that stack. extractIpData builds ipData from the stack by subtracting a fitted
 * zero-level drift, and computeIP reduces it to one number, so the calls must come in that order.
 * sampleFreq is shared by all of them and is replaced by an estimate during binary parsing.
 */
package nl.talvara.volterra.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.talvara.volterra.utils.DataUtils;

public class MeasurementData {
	
	/**
	 * Number of samples dropped from the end of several averaging windows, so values right before
	 * a timing change are left out of the mean.
	 */
	private static final int IGNORE_LAST_MEASUREMENTS = 3;

	/**
	 * Samples of the latest run in order; parseDataWithBinary replaces the list with new points,
	 * so points already held by dataStack are not touched by later parsing.
	 */
	private List<DataPoint> data;
	private int accu;
	private int samples;
	/**
	 * Samples per second; starts as the header value, then parseDataWithBinary overwrites it with
	 * a rate measured from the trace, which every later index calculation uses.
	 */
	private float sampleFreq;
	private int measureTimeMillis;
	/**
	 * Running mean of all stacked runs, one point per sample index plus one repeated last point.
	 */
	private List<DataPoint> dataStack;
	/**
	 * Zero-compensated voltage differences filled by extractIpData and summed by computeIP.
	 */
	private List<DataPoint> ipData;
	private MeasurementSettings measSetting;
	/**
	 * Number of runs averaged into dataStack so far; 0 means the next update copies instead of
	 * averaging.
	 */
	private int stackNum;
	private int currDiv;
	private int voltDiv;
	private int power;
	/**
	 * Fraction of the stacked current range that a current step must exceed in timingSanityCheck.
	 */
	private float TRESHOLD_FRAQ = 0.2f;
	
	public int getStackNum() {
		return stackNum;
	}
	
	public MeasurementData(MeasurementSettings measSetting){
		data = new ArrayList<>();
		dataStack = new ArrayList<>();
		this.measSetting = measSetting;
		this.stackNum = 0;
	}
	
	/**
	 * Replaces only data; dataStack, ipData and stackNum are kept.
	 */
	public void clearData(){
		data = new ArrayList<>();
	}
	
	public void addMeasurement(int v, int i, int t){
		DataPoint dp = new DataPoint(v,i,t);
		data.add(dp);
	}
	
	/**
	 * Returns false at the first missing key, leaving fields read before it updated; a non-numeric
	 * value makes Integer.valueOf throw NumberFormatException. Must succeed before
	 * parseDataWithBinary, which divides by the two divisors.
	 */
	public boolean parseMeasurementData(String str){
		Map<String,String> measDataMap = DataUtils.makeKeyValuePairs(str);
		if(measDataMap.containsKey(Constants.ACCU)){
			accu = Integer.valueOf(measDataMap.get(Constants.ACCU));	
		}else{
			return false; // aborting parsing
		}
		if(measDataMap.containsKey(Constants.SAMPLES)){
			samples = Integer.valueOf(measDataMap.get(Constants.SAMPLES));
		}else{
			return false; // aborting parsing
		}
		if(measDataMap.containsKey(Constants.SAMPLE_FREQUENCY)){
			sampleFreq = Integer.valueOf(measDataMap.get(Constants.SAMPLE_FREQUENCY));
		}else{
			return false; // aborting parsing
		}
		if(measDataMap.containsKey(Constants.MEASURE_TIME)){
			measureTimeMillis = Integer.valueOf(measDataMap.get(Constants.MEASURE_TIME));
		}else{
			return false; // aborting parsing
		}
		if(measDataMap.containsKey(Constants.VOLTAGE_DIVISOR)){
			voltDiv = Integer.valueOf(measDataMap.get(Constants.VOLTAGE_DIVISOR));
		}else{
			return false; // aborting parsing
		}
		if(measDataMap.containsKey(Constants.CURRENT_DIVISOR)){
			currDiv = Integer.valueOf(measDataMap.get(Constants.CURRENT_DIVISOR));
		}else{
			return false; // aborting parsing
		}
		if(measDataMap.containsKey(Constants.POWER)){
			power = Integer.valueOf(measDataMap.get(Constants.POWER));
		}else{
			return false; // aborting parsing
		}
		return true;
	}
	
	public boolean parseDataWithBinary(byte[] binaryBlob, int bytesRead, int messageID){
		
		data = new ArrayList<>();
		// The payload starts just past the five bytes of the DATA: marker and ends where CHECKSUM
		// begins; the tail from that marker on holds the checksum text.
		int dataStartIndex = DataUtils.indexOf(binaryBlob, new byte[]{'D','A','T','A',':'}) + 5;
		int dataEndIndex = DataUtils.indexOf(binaryBlob, new byte[]{'C','H','E','C','K','S','U','M'});
		byte[] binaryData = Arrays.copyOfRange(binaryBlob, dataStartIndex, dataEndIndex);
		byte[] checksumData = Arrays.copyOfRange(binaryBlob, dataEndIndex, binaryBlob.length);		
		// Each record is six bytes: three for current, then three for voltage.
		if(binaryData.length%6!=0){
			Log.d("","data is not a multiple of 6, aborting");
			return false;
		}			
		// The received checksum is the decimal number after CHECKSUM:, compared at the end with
		// the low eight bits of the byte sum.
		Pattern pattern = Pattern.compile("CHECKSUM:(\\d+)");
		String str = new String(checksumData);
		Matcher matcher = pattern.matcher(str);
		int checksumRx = -1;
		if(matcher.find()){
			checksumRx = Integer.valueOf(matcher.group(1));
		}else{
			Log.d("","No checksum found, aborting parsing of data");
			return false;			
		}		
		int piI, piV;
		int checksum = 0, checksumNext = 0;
		
		for(int i=0; i<binaryData.length/6; i++){
			byte[] bytes = new byte[6];
			bytes[0] = binaryData[i*6];
			bytes[1] = binaryData[i*6 + 1];
			bytes[2] = binaryData[i*6 + 2];
			bytes[3] = binaryData[i*6 + 3];
			bytes[4] = binaryData[i*6 + 4];
			bytes[5] = binaryData[i*6 + 5];
			// Adds every payload byte as unsigned.
			checksumNext = makeChecksum(bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
			checksum += checksumNext;
			piV = makeInt(bytes[3], bytes[4], bytes[5]);
			piI = makeInt(bytes[0], bytes[1], bytes[2]);
			// Multiplying by 1f forces float division, so a divisor of zero yields infinity or NaN
			// rather than an exception.
			float v_curr = piV*1f/this.voltDiv;
			float i_curr = piI*1f/this.currDiv;
			DataPoint dp = new DataPoint(v_curr, i_curr, 0);
			data.add(dp);
		}
		
		float tSinceStart = 0;
		
		// Re-estimates the rate from the trace: scanning back from the expected end of one pulse
		// train, the last sample whose current exceeds the threshold is taken to lie at the end of
		// all timings but the last.
		List<Timings.Timing> timings = measSetting.getTimings().getTimingList();
		float durationOfFullTrain = 0;
		for(int j=0; j<timings.size(); j++){
			durationOfFullTrain += timings.get(j).millis;
		}		
		float durationFullTrainToExceed = durationOfFullTrain - ((timings.get(timings.size()-1)).millis);		
		int estIntTimeSamples = (int)Math.round(durationOfFullTrain*0.001*sampleFreq);
		float maxI = getMinMaxRawI()[1];
		float minI = getMinMaxRawI()[0];
		float rangeI = Math.abs(maxI-minI);
		// A quarter of the raw current range; currents from -2 to 2 give 1.0, and a sample passes
		// if above 1.0 or below -1.0.
		float treshhold = 0.25f*rangeI;
		boolean tFull = false;
		// The scan starts at whichever comes first, the last sample or the expected train length,
		// and never tests index 0.
		int howFarTFound = Math.min(binaryData.length/6-1, estIntTimeSamples-1);
		while(!tFull && howFarTFound>0){
			if(data.get(howFarTFound).i > treshhold || data.get(howFarTFound).i < -treshhold){
				tFull = true;
			}else{
				howFarTFound--;
			}
		}
		// Example: timings summing to 3000 ms with a last step of 1000 ms and a header rate of 500
		// start the scan at index 1499; if the last strong current is at index 1000, the rate
		// becomes 1000*1000/2000 = 500. If no sample passes, the scan ends at 0 and the rate
		// becomes 0.
		sampleFreq = howFarTFound*1000f/durationFullTrainToExceed;
		// Timestamps advance by 1/sampleFreq, in seconds since the rate is per second.
		float timeStep = 1/sampleFreq;
	
		for(int j=0; j<binaryData.length/6; j++){		
			data.get(j).t = tSinceStart;
			tSinceStart += timeStep;
		}	
		// Checked only after timestamps are set, so data holds the decoded points even when false
		// is returned.
		if(checksumRx!=(checksum&0xFF)){
			Log.d("","Checksum value incorrect, aborting parsing of data");
			return false;
		}

		return true;
	}

	/**
	 * Voltage range of dataStack as {min, max}; an absent or empty stack gives {0, 0}, as in the
	 * other range and average helpers.
	 */
	public float[] getMinMaxV(){
		if(dataStack==null || dataStack.size()==0){
			return new float[]{0f,0f};
		}
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for(DataPoint dp : dataStack){
			if(dp.v > max){
				max = dp.v;
			}
			if(dp.v < min){
				min = dp.v;
			}
		}
		return new float[]{min,max};
	}
	
	public float[] getIPminmaxV(){
		if(this.ipData==null || this.ipData.size()==0){
			return new float[]{0f,0f};
		}
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for(DataPoint dp : this.ipData){
			if(dp.v > max){
				max = dp.v;
			}
			if(dp.v < min){
				min = dp.v;
			}
		}
		return new float[]{min,max};
	}
	
	public float[] getMinMaxI(){
		if(dataStack==null || dataStack.size()==0){
			return new float[]{0f,0f};
		}
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for(DataPoint dp : dataStack){
			if(dp.i > max){
				max = dp.i;
			}
			if(dp.i < min){
				min = dp.i;
			}
		}
		return new float[]{min,max};
	}
	
	/**
	 * Current range of the unstacked latest run, which sets the threshold in parseDataWithBinary.
	 */
	public float[] getMinMaxRawI(){
		if(data==null || data.size()==0){
			return new float[]{0f,0f};
		}
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for(DataPoint dp : data){
			if(dp.i > max){
				max = dp.i;
			}
			if(dp.i < min){
				min = dp.i;
			}
		}
		return new float[]{min,max};
	}
	
	public float getAverageV(){
		if(dataStack==null || dataStack.size()==0){
			return 0f;
		}
		float total = 0;
		for(DataPoint dp : dataStack){
			total += dp.v;
		}
		return (total/dataStack.size());
	}
	
	public float getAverageI(){
		if(dataStack==null || dataStack.size()==0){
			return 0f;
		}
		float total = 0;
		for(DataPoint dp : dataStack){
			total += dp.i;
		}
		return (total/(dataStack.size()));
	}
	
	public float getIPAverageV(){
		if(ipData==null || ipData.size()==0){
			return 0f;
		}
		float total = 0;
		for(DataPoint dp : ipData){
			total += dp.v;
		}
		return (total/(ipData.size()));
	}
	
	public float getIPAverageI(){
		if(ipData==null || ipData.size()==0){
			return 0f;
		}
		float total = 0;
		for(DataPoint dp : ipData){
			total += dp.i;
		}
		return (total/(ipData.size()));
	}
	
	/**
	 * First and last timestamps are the ends of the range because timestamps rise with index.
	 */
	public float[] getMinMaxT(){
		if(dataStack==null || dataStack.size()==0){
			return new float[]{0f,0f};
		}
		return new float[]{dataStack.get(0).t,dataStack.get(dataStack.size()-1).t};
	}
	
	public float[] getIPminmaxT(){
		if(ipData==null || ipData.size()==0){
			return new float[]{0f,0f};
		}
		return new float[]{ipData.get(0).t,ipData.get(ipData.size()-1).t};
	}
	
	// averages the current run into the stack
	// assumes no interruptions of period of measurement. Thus length of
	// intervals needs to be set beforehand.
	public void updateStackValue(){
		Log.d("", "Updating stack value");
		// One run spans the total timing length in samples; 3000 ms at 500 per second is 1500
		// samples.
		List<Timings.Timing> timings = measSetting.getTimings().getTimingList();
		float durationOfFullTrain = 0;
		for(int j=0; j<timings.size(); j++){
			durationOfFullTrain += timings.get(j).millis;
		}		
		int singleRunLength = Math.round(durationOfFullTrain*0.001f*sampleFreq);
		Log.d("", "Single run length: "+singleRunLength);
		if(stackNum==0){
			Log.d("", "first stack, copying data");
			// The first run stores references to its DataPoint objects, so later averaging changes
			// those objects.
			dataStack = new ArrayList<DataPoint>();
			for(int q=0; q<singleRunLength; q++){
				if(q<=data.size()-1){
					dataStack.add(data.get(q));
				}else{
					break;
				}
			}
			// The last stored point is added again; both slots hold the same object, so averaging
			// one updates both. An empty data list makes this call throw.
			dataStack.add(data.get(dataStack.size()-1));
		}else{
			Log.d("", "next stack, averaging data");
			for(int q=0; q<singleRunLength; q++){
				if(q<=data.size()-1){
					// Incremental mean: with two runs stacked, an old 3.0 and a new 6.0 give
					// (2*3.0+6.0)/3 = 4.0. Indices beyond a shorter run keep their previous mean.
					dataStack.get(q).i = (stackNum*dataStack.get(q).i + data.get(q).i)/(stackNum+1);
					dataStack.get(q).v = (stackNum*dataStack.get(q).v + data.get(q).v)/(stackNum+1);
				}else{
					break;
				}	
			}
		}
		stackNum++;
	}
	
	// returns true if the data passes the sanity check of timing of interruptions
	public boolean timingSanityCheck(int zeroVoltIndicator){
		// The current range comes from dataStack, while the steps below are read from data, the
		// latest run.
		float[] minMaxI = getMinMaxI();
		float rangeI = Math.abs(minMaxI[1]-minMaxI[0]);
		getMinMaxV();
		boolean timingsCorrespond = true;
		List<Timings.Timing> timings = measSetting.getTimings().getTimingList();
		int currentTimeOffMillis = 0;
		// Walks every timing boundary except the last two, accumulating end times and converting
		// each to a sample index with the rate.
		for(int i=0; i<timings.size()-2; i++){
			Timings.Timing currentTiming = timings.get(i);
			Timings.Timing followTiming = timings.get(i+1);
			currentTimeOffMillis += currentTiming.millis;
			int i0 = (int)Math.round(currentTimeOffMillis*0.001*this.sampleFreq);
			// An index beyond the header sample count means the timings do not fit the run.
			if(i0 > samples){
				Log.e("", "Timing settings do not correspond to measured data");
				return false; // no need to further check timing sanity
			}
			// A change from Z into N, or from P into Z, expects the current to move opposite to
			// zeroVoltIndicator; other changes expect its sign. An indicator of 0 fails at the
			// first boundary, since a passing step is nonzero.
			int expectSign = zeroVoltIndicator;				
			if(currentTiming.polarity.equals(Timings.Polarity.Z) && followTiming.polarity.equals(Timings.Polarity.N)){
				expectSign = -1*zeroVoltIndicator;
			}else if(currentTiming.polarity.equals(Timings.Polarity.P) && followTiming.polarity.equals(Timings.Polarity.Z)){
				expectSign = -1*zeroVoltIndicator;
			}
			// Samples ten before and ten after the boundary are compared, so each boundary index
			// must lie between 10 and the run length minus 11.
			float valBefore = this.data.get(i0-10).v;
			float valAfter = this.data.get(i0+10).v;
			float valBeforeI = this.data.get(i0-10).i;
			float valAfterI = this.data.get(i0+10).i;
			float deltaI = valAfterI - valBeforeI;
			// Example: with a current range of 2.0 the step must exceed 0.4 in size and have the
			// expected sign.
			if(!(Math.abs(deltaI)>TRESHOLD_FRAQ*rangeI) || Math.signum(deltaI) != Math.signum(expectSign)){
				Log.d("","problem in the difference in I");
				timingsCorrespond = false;
				break;
			}
		}
		Log.d("","timing sanity check result: "+(timingsCorrespond?"":"problem"));
		return timingsCorrespond; 
	}
	
	// returns float[3][2] with mean currents in, IP1, IP2 periods + voltages
	public float[][] getIntervalAverages(){
		// Each of the three windows, in milliseconds, becomes stack indices from start to end
		// minus three; 1000 to 1400 ms at 500 per second gives indices 500 up to 697. Row i holds
		// {mean current, mean voltage}; an empty window gives NaN.
		int[][] intPeriod = measSetting.getTimings().getIntPeriod();
		float[][] meanVals = new float[3][2];
		for(int i=0; i<3; i++){
			int di0 = Math.round(intPeriod[i][0]*0.001f*sampleFreq);
			int di1 = Math.round(intPeriod[i][1]*0.001f*sampleFreq)-IGNORE_LAST_MEASUREMENTS;
			float totalI = 0;
			float totalV = 0;
			int n = 0;
			for(int j=di0; j<di1; j++){
				totalI += dataStack.get(j).i;
				totalV += dataStack.get(j).v;
				n++;
			}
			meanVals[i][0] = totalI/n;
			meanVals[i][1] = totalV/n;
		}
		return meanVals;		
	}
	
	// computes trend using the means in the interruptions
	// returns corrected I and voltage
	public float[] getTrendCorrectedValues(){
		float[][] intervalAverages = getIntervalAverages();
		// Second difference of the three window means, so a straight-line drift over equally
		// spaced windows cancels. Example: currents 5, -2 and 7 give (5+4+7)*0.25 = 4.
		float corrI = (intervalAverages[0][0] - (2f*intervalAverages[1][0]) + intervalAverages[2][0])*0.25f;
		float corrV = (intervalAverages[0][1] - (2f*intervalAverages[1][1]) + intervalAverages[2][1])*0.25f;
		Log.d("","trend corrected values (I,V): "+corrI+","+corrV);
		return new float[]{corrI,corrV};		
	}

	// get standard deviation in the period for in pre/post sd
	public float getNoiseSD(){
		
		int[][] intPeriod = measSetting.getTimings().getIntPeriod();
		float[][] intAverages = getIntervalAverages();
		float[] noiseSDpPre_inter1_inter2 = new float[3];
		// measure noise in 3 periods
		for(int i=0; i<3; i++){
			// These windows keep their last three samples, while the means they are compared with
			// leave them out.
			int i0 = Math.round(intPeriod[i][0]*0.001f*this.sampleFreq);
			int i1 = Math.round(intPeriod[i][1]*0.001f*this.sampleFreq);
			float sumSqDiff = 0;
			int n = 0;
			for(int j=i0; j<i1; j++){
				sumSqDiff += Math.pow(this.dataStack.get(j).v - intAverages[i][1], 2);
				n++;
			}
			// Population standard deviation of stacked voltage around the window mean; the result
			// is the plain mean of the three.
			noiseSDpPre_inter1_inter2[i] = (float)Math.sqrt(sumSqDiff/n);
		}		
		return ((noiseSDpPre_inter1_inter2[0] + noiseSDpPre_inter1_inter2[1] + noiseSDpPre_inter1_inter2[2])/3);
	}
	
	/**
	 * Mean time and mean voltage of dataStack over [i0, i1); an empty range gives NaN.
	 */
	private float[] getAverageZero(int i0, int i1){
		float totalT = 0;
		float totalV = 0;
		int n = 0;
		for(int j=i0; j<i1; j++){
			totalT += dataStack.get(j).t;
			totalV += dataStack.get(j).v;
			n++;
		}
		float[] vals = new float[2];
		vals[0] = totalT/n;
		vals[1] = totalV/n;
		return vals;
	}
	
	private float[] fitSecondOrderCurve(float[] t1V1, float[] t2V2, float[] t3V3){
		// Parabola a*t^2 + b*t + c through three (t, v) points; if two times coincide the
		// denominator vanishes and zero coefficients mean no compensation. Example: (0,0), (1,1),
		// (2,4) gives denom -2 and coefficients 1, 0, 0.
		float denom = (t1V1[0]-t2V2[0])*(t1V1[0]-t3V3[0])*(t2V2[0]-t3V3[0]);
		if(Math.abs(denom)<1E-10){
			return new float[]{0f,0f,0f};
		}
		
		float a = t3V3[0]*((t2V2[1]-t1V1[1])) + t2V2[0]*((t1V1[1]-t3V3[1])) + t1V1[0]*((t3V3[1]-t2V2[1])); 
	    	a = a/denom;

	    	float b = t3V3[0]*t3V3[0]*((t1V1[1]-t2V2[1])) + t2V2[0]*t2V2[0]*((t3V3[1]-t1V1[1])) + t1V1[0]*t1V1[0]*((t2V2[1]-t3V3[1])); 
	    	b = b/denom;

	        float c = t2V2[0]*t3V3[0]*(t2V2[0]-t3V3[0])*t1V1[1] + t3V3[0]*t1V1[0]*(t3V3[0]-t1V1[0])*t2V2[1]+t1V1[0]*t2V2[0]*(t1V1[0]-t2V2[0])*t3V3[1];
	        c = c/denom;
	    
	    return new float[]{a,b,c};
	}
	
	private float zeroComp(float[] coeff, float t){
		return coeff[0]*t*t + coeff[1]*t + coeff[2];
	}
	
	public void extractIpData(){
		
		int[][] corrPeriod = measSetting.getTimings().getCorrPeriod();
		// The three correction windows become (mean time, mean voltage) points describing the
		// zero-level drift; the first two drop their last three samples and the third is clamped
		// to the stack, leaving out its final element.
		int i0z1 = Math.round(corrPeriod[0][0]*sampleFreq/1000f);
		int i1z1 = Math.round(corrPeriod[0][1]*sampleFreq/1000f) - IGNORE_LAST_MEASUREMENTS;
		int i0z2 = Math.round(corrPeriod[1][0]*sampleFreq/1000f);
		int i1z2 = Math.round(corrPeriod[1][1]*sampleFreq/1000f) - IGNORE_LAST_MEASUREMENTS;
		int i0z3 = Math.round(corrPeriod[2][0]*sampleFreq/1000f);
		int i1z3 = Math.round(corrPeriod[2][1]*sampleFreq/1000f);
		i1z3 = Math.min(i1z3, dataStack.size()-1);		
		Log.d("","length of data: "+dataStack.size());
		Log.d("","sample freq:: "+sampleFreq);
		Log.d("","extracting:"+i0z1+" - "+i1z1);
		Log.d("","extracting:"+i0z2+" - "+i1z2);
		Log.d("","extracting:"+i0z3+" - "+i1z3);
		float[] ftV1 = getAverageZero(i0z1, i1z1); 
		float[] ftV2 = getAverageZero(i0z2, i1z2);
		float[] ftV3 = getAverageZero(i0z3, i1z3);
		Log.d("","average zeros:"+ftV1+","+ftV2+","+ftV3);
		float[] coeff = fitSecondOrderCurve(ftV1, ftV2, ftV3);
		Log.d("","coeff:"+coeff[0]+", "+coeff[1]+", "+coeff[2]);
		
		// get the start of the integration and the approximate a/b periods
		int[][] intPeriod = measSetting.getTimings().getIntPeriod();
		// Windows a and b come from the first two integration periods; b is read at a's offset,
		// shifted by the distance between their starts, over the shorter length.
		int i0a = Math.round(intPeriod[0][0]*sampleFreq/1000f);
		int i1a = Math.round(intPeriod[0][1]*sampleFreq/1000f);
		int i0b = Math.round(intPeriod[1][0]*sampleFreq/1000f);
		int i1b = Math.round(intPeriod[1][1]*sampleFreq/1000f);
		Log.d("","integration periods: "+i0a+", "+i1a+", "+i0b+", "+i1b);
		// now compute the 'a' + 'b' values
		
		int tLength = Math.min(i1a-i0a, i1b-i0b);
		int shift = i0b-i0a;
		Log.d("","shift:"+shift);		
		ipData = new ArrayList<>();
		for(int ii=i0a; ii<i0a+tLength; ii++){
			if(ii+shift>dataStack.size()-1){
				break;
			}
			// compute 'a'
			float compVn = dataStack.get(ii).v; // a-voltage
			float calcCompensated = zeroComp(coeff, dataStack.get(ii).t); // zero-level compensation at 'a'
			// note that we need to compensate the compensation just calculated ('a' was uncompensated)
			float moveVn = dataStack.get(ii+shift).v - zeroComp(coeff, dataStack.get(ii+shift).t); // true b-voltage
			// correction = compensated a-voltage - compensated b-voltage
			float correction = compVn - calcCompensated - moveVn;
			float timeStampCorr = dataStack.get(ii).t;
			ipData.add(new DataPoint(correction,0f,timeStampCorr));
		}
	}
	
	/**
	 * Needs ipData from extractIpData; a null or empty list throws here, and a single point makes
	 * the total time 0 and the result NaN.
	 */
	public float computeIP(){
		
		// correct for non-equitimed data
		int Ndata = ipData.size();
		float startTimeIP = ipData.get(0).t;
		float totalTimeIP = ipData.get(Ndata-1).t - startTimeIP;
		// Total time is divided by the point count, not by the gaps between points.
		float meanTimeStep = totalTimeIP / Ndata;
		
		// correct for average voltage
		int[] onPeriod = measSetting.getTimings().getOnPeriod();
		// v0 is the mean stacked voltage over the on period, less its last three samples.
		int i0 = Math.round(onPeriod[0]*this.sampleFreq /1000f);
		int i1 = Math.round(onPeriod[1]*this.sampleFreq /1000f) - IGNORE_LAST_MEASUREMENTS;
		float totalV = 0f;
		int n = 0;
		for(int j=i0; j<i1; j++){
			float currV = this.dataStack.get(j).v;
			totalV += currV;
			n++;
		}
		float v0 = totalV/n;

		float IPnotcorrected = 0f;		
		for(int k=0; k<ipData.size(); k++){
			float vFraq = ipData.get(k).v/v0;
			IPnotcorrected += vFraq*meanTimeStep;
		}
				
		// meanTimeStep and totalTimeIP cancel, so the result is 1000 times the mean of v/v0; four
		// points each with ratio 0.002 give 2.0.
		return (IPnotcorrected*1000f/totalTimeIP);
	}

	public List<DataPoint> getData() {
		return data;
	}

	public void setData(List<DataPoint> data) {
		this.data = data;
	}

	public int getAccu() {
		return accu;
	}

	public void setAccu(int accu) {
		this.accu = accu;
	}

	public int getSamples() {
		return samples;
	}

	public void setSamples(int samples) {
		this.samples = samples;
	}

	/**
	 * Holds the rate re-estimated by parseDataWithBinary once that has run.
	 */
	public float getSampleFreq() {
		return sampleFreq;
	}
	
	public int getMeasureTimeMillis() {
		return measureTimeMillis;
	}

	public void setMeasureTimeMillis(int measureTimeMillis) {
		this.measureTimeMillis = measureTimeMillis;
	}
	
	public List<DataPoint> getDataStack() {
		return dataStack;
	}

	public List<DataPoint> getIpData() {
		return ipData;
	}
	
	/**
	 * Sum of six unsigned bytes, at most 1530.
	 */
	private int makeChecksum(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5){
		int b = 0;
		b += (b0&0xFF);
		b += (b1&0xFF);
		b += (b2&0xFF);
		b += (b3&0xFF);
		b += (b4&0xFF);
		b += (b5&0xFF);		
		return b;
	}
	
	/**
	 * Big-endian 24-bit two's-complement value: shifting left then arithmetically right by 8
	 * copies bit 23 into the top byte. Example: FF FF FE gives -2, 00 01 00 gives 256.
	 */
	private int makeInt(byte b0, byte b1, byte b2){
		int a = 0;
		a |= (b0&0xFF);
	    a <<= 8;
	    a |= (b1&0xFF);
	    a <<= 8;
	    a |= (b2&0xFF);
	    a = a<<8;
	    a = a>>8;
	    return a;
	}
}
