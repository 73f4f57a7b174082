package com.lanteza.wms.plugin.multicastpublish;

/**
 * The multicast publish address mapper plug-in; the program only names this class (as a logging category).
 */
public class MulticastPublishAddressMapper
{
}
