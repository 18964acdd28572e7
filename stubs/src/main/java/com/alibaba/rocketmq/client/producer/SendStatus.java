package com.alibaba.rocketmq.client.producer;

// Stand-in for the old Alibaba RocketMQ client's send status, same constants as org.apache.rocketmq's.
public enum SendStatus {
    SEND_OK,
    FLUSH_DISK_TIMEOUT,
    FLUSH_SLAVE_TIMEOUT,
    SLAVE_NOT_AVAILABLE
}
