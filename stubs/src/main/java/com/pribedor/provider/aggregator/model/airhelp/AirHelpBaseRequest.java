package com.pribedor.provider.aggregator.model.airhelp;

import java.io.Serializable;

/**
 * Common type of the AirHelp requests passed along the booking handler chain.
 */
public class AirHelpBaseRequest implements Serializable {
}
