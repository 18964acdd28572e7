package com.pribedor.provider.aggregator.model.airhelp;

import java.io.Serializable;

// Stand-in for the provider aggregator's base of the AirHelp requests.
/**
 * Common type of the AirHelp requests passed along the booking handler chain.
 */
public class AirHelpBaseRequest implements Serializable {
}
