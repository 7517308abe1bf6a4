// Stand-in for the AMap search SDK's RideRouteResult; only named by RouteSearch.OnRouteSearchListener
// (this stand-in plans walking routes only).
package com.amap.api.services.route;

public final class RideRouteResult {
}
