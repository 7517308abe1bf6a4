// Stand-in for the AMap search SDK's DriveRouteResult; only named by RouteSearch.OnRouteSearchListener
// (this stand-in plans walking routes only).
package com.amap.api.services.route;

public final class DriveRouteResult {
}
