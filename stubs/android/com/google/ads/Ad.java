// Stand-in for the legacy ad SDK (no registry serves it): the ad interface, with no members.
package com.google.ads;

public interface Ad {
}
