package com.pribedor.ancillary.model.resp;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

// Stand-in for the ancillary service's markup answer: the price after markup.
@Data
public class MarkUpResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal finalPrice;
}
