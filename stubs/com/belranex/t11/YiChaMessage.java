/*
 * Stand-in for the SMS billing SDK's YiCha channel base (no registry serves the SDK): the plain
 * XMessage engine, which YiChaMessageDelegate fills in with the game's hooks.
 */
package com.belranex.t11;

public abstract class YiChaMessage extends XMessage {
}
