package com.gloryfares.framework.mq;

import lombok.Data;

// Stand-in for the gloryfares topic + tag pair a consumer subscribes to.
@Data
public class TopicTagAssemble {
    private String topic;
    private String tag;
}
