package com.pribedor.notification.service;

import com.pribedor.notification.model.enums.RobotType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Stand-in for the notification service's DingDing sender: keeps every message it accepts in SENT (a test reads it);
// a message without robot or text is refused (false).
@DubboService(version = "1.0.0")
public class DingDingServiceStub implements DingDingService {

    private static final Logger log = LoggerFactory.getLogger(DingDingServiceStub.class);

    public static final List<Sent> SENT = new CopyOnWriteArrayList<>();

    public record Sent(RobotType robotType, String title, String text, List<String> atMobiles) {
    }

    @Override
    public boolean sendMessage(RobotType robotType, String message) {
        return send(new Sent(robotType, null, message, List.of()));
    }

    @Override
    public boolean sendMarkdownMsg(RobotType robotType, String title, String markdown, List<String> atMobiles) {
        return send(new Sent(robotType, title, markdown, atMobiles == null ? List.of() : List.copyOf(atMobiles)));
    }

    private boolean send(Sent sent) {
        if (sent.robotType() == null || sent.text() == null || sent.text().isBlank()) {
            return false;
        }
        SENT.add(sent);
        log.info("DingDing message sent: {}", sent);
        return true;
    }
}
