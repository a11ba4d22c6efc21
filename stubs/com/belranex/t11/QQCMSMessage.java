/*
 * Stand-in for the SMS billing SDK's QQ CMS channel base (no registry serves the SDK): the plain
 * XMessage engine, which QQCMSMessageDelegate fills in with the game's hooks.
 */
package com.belranex.t11;

public abstract class QQCMSMessage extends XMessage {
}
