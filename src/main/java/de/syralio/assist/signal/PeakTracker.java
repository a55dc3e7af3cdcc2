package de.syralio.assist.signal;

/**
 * Follows the extrema of a phase signal held in 50-slot ring buffers. analyze is called once per
 * new sample at index k, which must lie in 0..49. Every array passed in must have at least 50
 * entries.
 */
public class PeakTracker {
	
	/**
	 * Maps 1/totalWeight linearly into result[1]. For example, totalWeight = 10 gives 0.1 *
	 * 0.21176471 + 0.23823529 ≈ 0.2594.
	 */
	private static float SCALE_FACTOR = 0.21176471f;
	private static float OFFSET = 0.238235294117647f;

	/* =============================================================*/
	
	/* Sample */
	private int sampleCount = 0;
	
	/* Half Oscillation */
	// auxiliary variables used to search for and extract half oscillations
	private int bufferHead = 0;
	private int crossingCount = 0;
	/**
	 * The two most recent slopes. slopeIndex alternates between 0 and 1, so the other slot holds
	 * the previous slope.
	 */
	private float[] slopes = new float[2];
	private int slopeIndex = 1; // points to the current slope
	private int crossIndex = 0; // points to the slot of the current crossing
	/**
	 * A 3-slot ring of ring-buffer indices, advanced by crossIndex after every extremum.
	 */
	private int[] crossSamples = new int[3]; // samples where the slope changes its sign
	private int[] crossIntervals = new int[2];
	private int period = 0;
	
	// buffers containing the extracted half-oscillations
	private int[] windowStarts = new int[50];
	/**
	 * windowStarts, windowEnds, rsss and residuals share the slot index bufferHead. windowEnds may
	 * exceed 49 when a window wraps.
	 */
	private int[] windowEnds = new int[50];
	private float[] rsss = new float[50];
	private float[] residuals = new float[50];
	private int spanLength = 0;
	
	// signal values at the stored crossings
	private float[] crossValues = new float[3];

	// validation of oscillation
	private int intervalSlot = 0;
	private int hasPeak = 0;
	private int phaseReady = 0;
	private int windowReady = 0;
	private int spanEnd = 0;
	private int windowSum = 0;
	private float totalWeight = 0;
	private float[] crossDeltas = new float[50];
	private float deltaDiff = 0;
	
	/* =============================================================*/
	
	public void analyze(float[] phaseSignal, int k, int mode, int[] deltas, float[] rssValues, float[] residualValues, float[] weights, float[] referenceValues, float phaseFactor, float[] result) {
		// sampleCount saturates at 3. From the second sample a slope exists. The extremum test
		// waits for the third sample, so that both slope slots hold real differences.
		if(sampleCount < 3) {
			sampleCount++;
		}
		
		if(sampleCount > 1) {
			// (k-1+50)%50 wraps the previous index, so k = 0 reads slot 49.
			float diff = phaseSignal[k] - phaseSignal[(k-1+50)%50];
			
			// store the slope
			slopes[slopeIndex] = diff;
			
			// a sign change of the slope marks a local extremum of the signal
			if(sampleCount == 3 && ((slopes[slopeIndex%2] * slopes[(slopeIndex-1+2)%2]) <= 0)) {
				// The product test is <= 0, so a zero slope also counts. A flat stretch can
				// therefore produce consecutive extrema.
				crossSamples[this.crossIndex] = k;
				crossValues[this.crossIndex] = phaseSignal[(k+50)%50];

				// increment the crossing counter
				if(crossingCount < 2) {
					// Saturates at 2. Pairs are compared only once two extrema have been stored.
					crossingCount++;
				}
					
				// the last two extrema lie on opposite sides of the threshold and not too close to it
				if(crossingCount == 2 && (((crossValues[this.crossIndex%3] - phaseFactor) * (crossValues[(this.crossIndex-1+3)%3] - phaseFactor)) <= 0) &&
						Math.abs(crossValues[this.crossIndex%3] - phaseFactor) > 0.05 && Math.abs(crossValues[(this.crossIndex-1+3)%3] - phaseFactor) > 0.05) {
					// distance and value difference between the last two extrema
					crossIntervals[intervalSlot] = (crossSamples[this.crossIndex%3] - crossSamples[(this.crossIndex-1+3)%3] + 50) % 50;
					// The interval on the line above is a ring distance. From sample 48 to sample
					// 3 it is (3 - 48 + 50) % 50 = 5.
					crossDeltas[intervalSlot] = crossValues[this.crossIndex%3] - crossValues[(this.crossIndex-1+3)%3];

					// the validation needs two successive intervals
					if(intervalSlot >= 1 && phaseReady == 0) {
						// Set once and never cleared. It takes two stored intervals before a
						// period can be summed.
						phaseReady = 1;
					}
					
					if(phaseReady == 1) {
						// build an estimate of the stride phase by adding two successive half phases
						period = crossIntervals[intervalSlot] + crossIntervals[(intervalSlot-1+2)%2];
						// period is the sum of two successive half intervals. For example, 12 + 14
						// gives 26, which passes the period < 60 check.
						deltaDiff = crossDeltas[intervalSlot] - crossDeltas[(intervalSlot-1+2)%2];
						
						windowSum = 0;
						for(int j = crossSamples[(this.crossIndex-1+3)%3]; j <= crossSamples[this.crossIndex]; j++) {
							windowSum += deltas[j%50]; 
						}
						
						// Validate the half oscillation
						if((period < 60) && (crossValues[(this.crossIndex-1+3)%3] <= phaseFactor) && Math.abs(deltaDiff) > 0.3 && Math.abs(crossDeltas[intervalSlot]) > 0.15 && Math.abs(crossDeltas[(intervalSlot-1+2)%2]) > 0.15) {
							// store the valid information
							windowStarts[bufferHead] = crossSamples[(this.crossIndex-1+3)%3];
							windowEnds[bufferHead] = crossSamples[this.crossIndex];
							
							// the window wraps around the end of the ring buffer
							if(windowEnds[bufferHead] <= windowStarts[bufferHead]) {
								// Moves the end past the start. For example, start 47 and end 5
								// becomes 47..55, and the loop below reads the samples through i %
								// 50.
								windowEnds[bufferHead] += 50;
							}

							// find the threshold crossing within the window
							hasPeak = 0;
							
							// Scans strictly between start and end. Only the first threshold
							// crossing is kept (break).
							for(int i = windowStarts[bufferHead] + 1; i < windowEnds[bufferHead]; i++) {
								if(((phaseSignal[i % 50] - phaseFactor) * (phaseSignal[(i - 1 + 50) % 50] - phaseFactor) <= 0)) {
									// the reference signal crossed the threshold
									hasPeak = 1;
									rsss[bufferHead] = rssValues[i % 50];
									// Mode 0 takes residualValues. Any other mode takes weights.
									if(mode == 0) {
										residuals[bufferHead] = residualValues[i % 50];
									} else {
										residuals[bufferHead] = weights[i % 50];
									}
									
									break;
								}
							}
							
							// The window is committed by advancing bufferHead. The discard
							// branches below undo this by stepping bufferHead back one slot.
							bufferHead = (bufferHead + 1) % 50;
							
							// we now have at least 2 windows, so we can compute and validate the spans as well
							if(bufferHead > 1 && windowReady == 0) {
								// Once set, this flag stays set. It first happens when the second
								// window is stored.
								windowReady = 1;
							}
							
							if(windowReady == 1) {
								// spanEnd is the newest start. It gets +50 if that start wrapped
								// below the previous start, so the summing loop can run forward.
								spanEnd = windowStarts[(bufferHead-1+50)%50];
								// handle the wrap around the end of the ring buffer
								if(windowStarts[(bufferHead-1+50)%50] < windowStarts[(bufferHead-2+50)%50]) {
									spanEnd = windowStarts[(bufferHead-1+50)%50] + 50;
								}
								
								totalWeight = 0;
								for(int j = windowStarts[(bufferHead-2+50)%50]; j <= spanEnd; j++) {
									totalWeight += referenceValues[j%50];
								}
								
								// The ring distance between the last two window starts. For
								// example, 45 to 8 gives 13.
								spanLength = (windowStarts[(bufferHead-1+50)%50] - windowStarts[(bufferHead-2+50)%50] + 50) % 50;
								
								// finalize the result validation //
								
								if(spanLength >= 10 && hasPeak != 0) {
									// result is written only when spanLength >= 10 and the newest
									// window had a crossing. Otherwise result is left untouched.
									// result needs at least 4 slots, and slot 3 flags a new value.
									result[0] = rsss[(bufferHead-1+50)%50];
									result[1] = ((1.0f/totalWeight) * SCALE_FACTOR + OFFSET);
									result[2] = residuals[(bufferHead-1+50)%50];
									result[3] = 1.0f;
								} else {
									// discard the window
									bufferHead = (bufferHead-1+50)%50;
								}
							} else if(hasPeak == 0) {
								// discard the window
								bufferHead = (bufferHead-1+50)%50;
							}
						}
					}
					// MOVE TO THE NEXT INTERVAL
					intervalSlot = (intervalSlot+1)%2;
				}
				
				// move to the next crossing
				this.crossIndex = (this.crossIndex+1)%3;
			}
			
			// the oldest slope will be replaced at the next sample
			slopeIndex = (slopeIndex+1)%2;
		}
	}
}
