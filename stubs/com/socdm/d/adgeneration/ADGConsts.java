// Stand-in for the ADG ad SDK's constants: the error codes its listener receives.
package com.socdm.d.adgeneration;

public class ADGConsts {
    public enum ADGErrorCode { EXCEED_LIMIT, NEED_CONNECTION, UNKNOWN }
}
