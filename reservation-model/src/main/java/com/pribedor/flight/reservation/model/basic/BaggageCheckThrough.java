/*
 * Holds a through flag string and a list of segment references, with setters that can be chained;
 * Lombok adds toString and equality.
 */
package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper=true)
public class BaggageCheckThrough extends BaseModel{

	private String ifThrough;
	private List<String> segmentRefs;
	public String getIfThrough() {
		return ifThrough;
	}
	public List<String> getSegmentRefs() {
		return segmentRefs;
	}
	public BaggageCheckThrough setIfThrough(String ifThrough) {
		  this.ifThrough = ifThrough;
		  return this;
	}
	public BaggageCheckThrough setSegmentRefs(List<String> segmentRefs) {
		  this.segmentRefs = segmentRefs;
		  return this;
	}


}
