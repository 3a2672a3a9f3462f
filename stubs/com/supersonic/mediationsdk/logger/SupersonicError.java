// Plain stand-in for the Supersonic ad network SDK's error.
package com.supersonic.mediationsdk.logger;

/**
 * No error code or message here, unlike the SDK.
 */
public class SupersonicError {
}
