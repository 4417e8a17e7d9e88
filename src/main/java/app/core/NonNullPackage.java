/*
 * Empty marker type whose parameters are non-null by default.
 */
package app.core;

import app.meta.PackageMarker;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@PackageMarker
public interface NonNullPackage {
}
