package com.pribedor.provider.aggregator.model.gordian.request;

import java.io.Serializable;
import lombok.Data;

@Data
public class GordianCancelCallbackRequest implements Serializable {
}
