// Stand-in for the video ad SDK's result, which its listener callbacks receive.
package com.nordelin.ad;

public class AdResult {
}
