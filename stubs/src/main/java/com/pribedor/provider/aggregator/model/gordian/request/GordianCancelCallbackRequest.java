package com.pribedor.provider.aggregator.model.gordian.request;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian cancel callback.
@Data
public class GordianCancelCallbackRequest implements Serializable {
}
