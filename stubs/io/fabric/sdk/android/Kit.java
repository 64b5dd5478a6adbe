// Stand-in for the Fabric SDK kit base class.
package io.fabric.sdk.android;

public abstract class Kit {
}
