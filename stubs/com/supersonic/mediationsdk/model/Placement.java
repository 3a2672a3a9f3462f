// Plain stand-in for the Supersonic ad network SDK's placement.
package com.supersonic.mediationsdk.model;

/**
 * No reward name or amount here, unlike the SDK's placement.
 */
public class Placement {
}
