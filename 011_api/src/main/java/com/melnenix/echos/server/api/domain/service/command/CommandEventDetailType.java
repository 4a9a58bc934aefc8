/*
 * Lists the three kinds of detail a command event can carry.
 */
package com.melnenix.echos.server.api.domain.service.command;

public enum CommandEventDetailType {
    URL,
    LINK_TO_CONFIGURATION_ITEM,
    TEXT
}
