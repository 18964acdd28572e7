package com.pribedor.provider.aggregator.model.koala.subscriptions;

import com.pribedor.provider.aggregator.model.koala.KoalaTraveler;
import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's Koala quote reference and its travelers.
@Data
public class KoalaReferenceQuote implements Serializable {
    private String reference;
    private List<KoalaTraveler> travelers;
}
