/*
 * Stand-in for the SMS billing SDK's QQ MDO channel base (no registry serves the SDK): the plain
 * XMessage engine plus the host's fee-index hook, which QQMdoMessageDelegate fills in.
 */
package com.belranex.t11;

public abstract class QQMdoMessage extends XMessage {

    /** The channel's fee index for item costIndex. */
    public abstract int getMdoFeeIndex(int costIndex);
}
