package com.pribedor.notification.service;

import com.pribedor.notification.model.enums.RobotType;

import java.util.List;

// Stand-in for the notification service's DingDing robot sender (Dubbo).
public interface DingDingService {

    boolean sendMessage(RobotType robotType, String message);

    boolean sendMarkdownMsg(RobotType robotType, String title, String markdown, List<String> atMobiles);
}
