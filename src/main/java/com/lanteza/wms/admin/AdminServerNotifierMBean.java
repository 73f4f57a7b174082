package com.lanteza.wms.admin;

/**
 * Management interface of AdminServerNotifier: it only sends notifications.
 */
public interface AdminServerNotifierMBean
{
}
