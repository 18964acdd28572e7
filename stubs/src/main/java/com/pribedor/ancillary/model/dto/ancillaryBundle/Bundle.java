package com.pribedor.ancillary.model.dto.ancillaryBundle;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

// Stand-in for the ancillary service's bundle rule detail: its packages.
@Data
public class Bundle implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Package> packages;
}
