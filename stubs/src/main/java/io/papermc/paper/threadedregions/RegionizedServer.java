// Stand-in for Folia's io.papermc.paper.threadedregions.RegionizedServer: its presence is how plugins tell
// Folia apart, so the stand-in's plugin class loader shows it only in Folia mode (see README).
package io.papermc.paper.threadedregions;

public final class RegionizedServer {

    private RegionizedServer() {
    }
}
