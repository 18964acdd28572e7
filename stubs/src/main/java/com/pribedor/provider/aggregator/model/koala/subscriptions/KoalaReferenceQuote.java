package com.pribedor.provider.aggregator.model.koala.subscriptions;

import com.pribedor.provider.aggregator.model.koala.KoalaTraveler;
import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class KoalaReferenceQuote implements Serializable {
    private String reference;
    private List<KoalaTraveler> travelers;
}
