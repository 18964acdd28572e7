package com.gloryfares.framework.serviceframework.service;

// Stand-in for the service framework's callback: a check, then the action, each giving a CallbackResult.
public interface ServiceCallback {

    CallbackResult executeCheck();

    CallbackResult executeAction();
}
