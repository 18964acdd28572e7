package com.gloryfares.framework.serviceframework.service;

import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;

// Stand-in for the service framework's base of service implementations: a logger and the callback template.
public abstract class AbstractServiceImpl {

    protected final CommonLogger logger = CommonLoggerFactory.getLogger(getClass());

    protected final ServiceTemplate serviceTemplate = new ServiceTemplate(logger);
}
