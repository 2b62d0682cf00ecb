/*
 * Reorders plan items into a short travel route through geographic points. The constructor splits
 * the items into legal Locations and everything else, and doInBackground calls calculateRoute.
 * That method turns optional start and end seqofDay values into indexes in legalLocations and runs
 * optimizeRoute, which pins the chosen ends, builds a nearest-neighbour order with greedyRoute and
 * refines it with optimalRouteDp, a search that keeps the first and last points in place.
 * onPostExecute hands the route to deliverResult, which passes it to the callback followed by the
 * non-location items in their original order.
 */
package com.jalrarex.chufaba.task;

import android.os.AsyncTask;

import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class RouteOptimizeTask extends AsyncTask<Integer, Void, List<Location>> {

    /**
     * -1 means no pinned start or end; set by findStartIndex and findEndIndex and read by
     * optimizeRoute.
     */
    private int startIndex = -1;
    private int endIndex = -1;
    /**
     * Filled once by the constructor; optimizeRoute reorders this list in place when both ends are
     * pinned.
     */
    private List<Location> legalLocations = new ArrayList<>();
    private List<IPlanDetailItem> otherItems = new ArrayList<>();

    private RouteCallback callback;

    public interface RouteCallback {
        void onResult(List<IPlanDetailItem> result);
    }


    /**
     * A null item list leaves both lists empty, so calculateRoute returns null and the callback
     * gets an empty list.
     */
    public RouteOptimizeTask(List<IPlanDetailItem> allItems, RouteCallback callback) {

        if (allItems != null) {
            splitItems(allItems);
        }
        this.callback = callback;
    }

    @Override
    protected List<Location> doInBackground(Integer... params) {

        return calculateRoute(params);
    }

    /**
     * params[0] is the seqofDay of the wanted start point and params[1] that of the wanted end
     * point; both are optional. Cancellation is checked only before the work starts.
     */
    protected List<Location> calculateRoute(Integer... params) {
        List<Location> result = null;
        if (!isCancelled()) {
            if (params.length > 0) {
                startIndex = findStartIndex(params[0]);
            }
            if (params.length > 1) {
                endIndex = findEndIndex(params[1]);
            }
            if (legalLocations.size() > 0) {
                result = optimizeRoute(legalLocations);
            }
        }


        return result;
    }

    @Override
    protected void onPostExecute(List<Location> result) {


        deliverResult(result);

    }

    protected void deliverResult(List<Location> result) {
        //result callback
        startIndex = -1;
        endIndex = -1;

        if (callback != null) {
            List<IPlanDetailItem> optimizedList = new ArrayList<>();
            if (result != null) {
                optimizedList.addAll(result);
            }
            // Non-location items are appended after the route, and only when a route was computed;
            // a null route yields an empty list.
            if (result != null && otherItems != null && otherItems.size() > 0) {
                optimizedList.addAll(otherItems);
            }
            callback.onResult(optimizedList);
        }
    }


    private void splitItems(List<IPlanDetailItem> allItems) {
        legalLocations.clear();
        for (IPlanDetailItem item : allItems) {
            // Only locations passing isLegalLocation take part in routing; the rest, including
            // every non-Location item, keep their relative order.
            if (item instanceof Location && ((Location) item).isLegalLocation()) {
                Location legalLocation = (Location) item;
                legalLocations.add(legalLocation);
            } else {
                otherItems.add(item);
            }
        }
    }

    /**
     * Picks the first legal location whose seqofDay matches. With no match the field is left as it
     * was (-1 on a fresh task), which optimizeRoute reads as not pinned.
     */
    private int findStartIndex(int startwhichday) {

        for (int i = 0; i < legalLocations.size(); i++) {
            if (startwhichday == legalLocations.get(i).getSeqofDay()) {
                startIndex = i;
                break;
            }
        }
        return startIndex;
    }

    private int findEndIndex(int endwhichday) {
        for (int i = 0; i < legalLocations.size(); i++) {
            if (endwhichday == legalLocations.get(i).getSeqofDay()) {
                endIndex = i;
                break;
            }
        }
        return endIndex;
    }

    private List<Location> optimizeRoute(List<Location> targets) {

        List<Location> optimizedTargets = null;

        // Both ends pinned: the start is moved to the front and the end to the back, then
        // optimalRouteDp orders the middle directly, with no greedy pass.
        if (startIndex > -1 && endIndex > -1) {

            if (startIndex < targets.size()) {
                Location startL = targets.remove(startIndex);
                targets.add(0, startL);
            }

            if (endIndex != startIndex && endIndex < targets.size()) {
                // Moving the start to index 0 shifts everything before it one place right, so an
                // end that sat before the start is now at endIndex + 1. Example: start 3 and end 1
                // in [a,b,c,d,e] give [d,a,b,c,e], where b is at 2.
                Location endL = targets.remove(endIndex < startIndex && startIndex < targets.size()
                        ? endIndex + 1 : endIndex);
                targets.add(endL);
            }
            optimizedTargets = optimalRouteDp(targets);

        } else if (startIndex > -1 && startIndex < targets.size()) {
            // Start pinned only: nearest-neighbour from the start, whose last stop becomes the
            // fixed end of the refinement. greedyRoute's result has already been through
            // optimalRouteDp once.
            List<Location> route = greedyRoute(targets, startIndex);
            optimizedTargets = optimalRouteDp(route);

        } else if (endIndex > -1 && endIndex < targets.size()) {
            List<Location> route = greedyRoute(targets, endIndex);
            // End pinned only: the route is grown outward from the end point and then reversed, so
            // the end point comes last and the refinement keeps it there.
            List<Location> reversedRoute = new ArrayList<>();
            for (int i = route.size() - 1; i > -1; i--) {
                reversedRoute.add(route.get(i));
            }
            optimizedTargets = optimalRouteDp(reversedRoute);

        } else {
            // Nothing pinned: greedyRoute tries every start point and keeps the shortest chain.
            List<Location> route = greedyRoute(targets, -1);
            optimizedTargets = optimalRouteDp(route);
        }


        return optimizedTargets;

    }


    private List<Location> greedyRoute(List<Location> start, int paramStart) {
        // Symmetric matrix of straight-line distances in metres from
        // android.location.Location.distanceBetween; each pair is computed once for x < y and
        // mirrored, and the diagonal is 0.
        double[][] distanceInfo = new double[start.size()][start.size()];
        //預處理所有的距離信息

        for (int x = 0; x < distanceInfo.length; x++) {
            Location startL = start.get(x);
            for (int y = 0; y < distanceInfo[x].length; y++) {

                Location endL = start.get(y);
                if (x < y) {
                    //distance
                    float[] distInfo = new float[1];
                    android.location.Location.distanceBetween(startL.latitude, startL.longitude, endL.latitude,
                            endL.longitude, distInfo);
                    double distance = distInfo[0];
                    distanceInfo[x][y] = distance;
                } else if (x > y) {
                    distanceInfo[x][y] = distanceInfo[y][x];
                } else {
                    distanceInfo[x][y] = 0;
                }
            }
        }


        // Local loop counter that shadows the field of the same name; this method leaves the field
        // unchanged.
        int startIndex = 0;
        List<Integer> optimizedRoute = new ArrayList<>();
        double shortestDistance = Double.MAX_VALUE;
        if (paramStart > -1) {

            optimizedRoute = new ArrayList<>();
            optimizedRoute.add(paramStart);

            int currentIndex = paramStart;
            // Nearest-neighbour walk: each step goes to the closest unvisited point, with ties
            // going to the lowest index because of the strict comparison.
            while (optimizedRoute.size() < distanceInfo.length) {
                int nextIndex = -1;
                double nearestDistance = Double.MAX_VALUE;
                for (int i = 0; i < distanceInfo[currentIndex].length; i++) {
                    if (i != currentIndex && !optimizedRoute.contains(i)) {
                        if (distanceInfo[currentIndex][i] < nearestDistance) {
                            nearestDistance = distanceInfo[currentIndex][i];
                            nextIndex = i;
                        }
                    }
                }

                optimizedRoute.add(nextIndex);

                currentIndex = nextIndex;

            }
        } else {
            // Runs the same walk from each point in turn, summing hop lengths, and keeps the first
            // route with the lowest total.
            while (startIndex < distanceInfo.length) {


                List<Integer> optimizedTemp = new ArrayList<>();
                optimizedTemp.add(startIndex);

                int currentIndex = startIndex;
                double routeDistance = 0;
                while (optimizedTemp.size() < distanceInfo.length) {
                    int nextIndex = -1;
                    double nearestDistance = Double.MAX_VALUE;
                    for (int i = 0; i < distanceInfo[currentIndex].length; i++) {
                        if (i != currentIndex && !optimizedTemp.contains(i)) {
                            if (distanceInfo[currentIndex][i] < nearestDistance) {
                                nearestDistance = distanceInfo[currentIndex][i];
                                nextIndex = i;
                            }
                        }
                    }
                    routeDistance += nearestDistance;

                    optimizedTemp.add(nextIndex);

                    currentIndex = nextIndex;
                }
                if (routeDistance < shortestDistance) {
                    optimizedRoute = optimizedTemp;
                    shortestDistance = routeDistance;
                }
                startIndex++;
            }
        }

        List<Location> optimizedPoints = new ArrayList<>();
        for (int i = 0; i < optimizedRoute.size(); i++) {
            LogUtils.debug("optimized_index", String.valueOf(optimizedRoute.get(i)));

            optimizedPoints.add(start.get(optimizedRoute.get(i)));
        }
        //动态规划


        return optimalRouteDp(optimizedPoints);


    }


    /**
     * Held-Karp style search with targets[0] fixed as start and the last target fixed as end. Bit
     * k-1 of a mask stands for middle point targets[k]. Distances are truncated to whole metres.
     * Both tables grow as n * 2^(n-2), so past 16 targets the order given is kept as it is.
     */
    private List<Location> optimalRouteDp(List<Location> targets) {
        if (targets.size() > 16) {
            return targets;
        }

        int[][] distanceInfo = new int[targets.size()][targets.size()];

        // One column per subset of the n-2 middle points. Example: 4 targets give 2 middle points
        // and masks 0 to 3. With 1 target the value is 0 and with 2 it is 1, and the loops below
        // then add nothing between the fixed ends.
        int subsetCount = (int) Math.pow(2, targets.size() - 2);

        //預處理所有的距離信息

        for (int x = 0; x < distanceInfo.length; x++) {
            Location startL = targets.get(x);
            for (int y = 0; y < distanceInfo[x].length; y++) {

                Location endL = targets.get(y);
                if (x < y) {
                    //distance
                    float[] distInfo = new float[1];
                    android.location.Location.distanceBetween(startL.latitude, startL.longitude, endL.latitude,
                            endL.longitude, distInfo);
                    double distance = distInfo[0];
                    distanceInfo[x][y] = (int) distance;
                } else if (x > y) {
                    distanceInfo[x][y] = distanceInfo[y][x];
                } else {
                    distanceInfo[x][y] = (int) 0;
                }
            }
        }
        //dp

        int[][] minInfo = new int[targets.size()][subsetCount];

        int[][] prevIndexInfo = new int[targets.size()][subsetCount];

        for (int t = 0; t < subsetCount; t++) {
            for (int k = 0; k < targets.size(); k++) {
                minInfo[k][t] = -1;
                prevIndexInfo[k][t] = -1;
            }

        }

        // Base case, empty mask: go straight from point i to the last target.
        for (int i = 0; i < targets.size() - 1; i++) {
            //起点->终点 找到最短路径

            minInfo[i][0] = distanceInfo[i][targets.size() - 1];
        }

        // Masks rise in numeric order and clearing a bit always gives a smaller number, so every
        // minInfo cell read here was filled in an earlier pass. The full mask is skipped because
        // only the start point uses it, below.
        for (int m = 1; m < subsetCount - 1; m++) {
            for (int k = 1; k < targets.size() - 1; k++) {
                // Point k cannot already be in the set it is about to pass through.
                if ((m & (int) Math.pow(2, k - 1)) == 0) {
                    int min = Integer.MAX_VALUE;
                    for (int j = 1; j < targets.size() - 1; j++) {
                        if ((m & (int) Math.pow(2, j - 1)) > 0) {

                            //m-Math.pow(2,j-1)为前面已经经过的点
                            int v = distanceInfo[k][j] + minInfo[j][m - (int) Math.pow(2, j - 1)];
                            if (v < min) {
                                min = v;
                                //j为已经走过的点
                                minInfo[k][m] = v;
                                prevIndexInfo[k][m] = j;
                            }
                        }
                    }

                }
            }
        }

        int min = Integer.MAX_VALUE;
        // Closes the path from targets[0]: for the full set, each middle point k is tried as the
        // first stop, using the best path over the set without k. Example with 4 targets: k=1
        // reads mask 3-1=2 and k=2 reads mask 3-2=1.
        for (int k = 1; k < targets.size() - 1; k++) {
            int v = distanceInfo[0][k] + minInfo[k][subsetCount - 1 - (int) Math.pow(2, k - 1)];
            if (v < min) {
                min = v;
                minInfo[0][subsetCount - 1] = v;
                prevIndexInfo[0][subsetCount - 1] = k;
            }
        }


        List<Location> result = new ArrayList<>();
        result.add(targets.get(0));

        int prev = 0;

        // Walks the stored choices from the start with the full mask, adding each next point and
        // clearing its bit until no middle point is left.
        for (int m = subsetCount - 1; m > 0; ) {

            prev = prevIndexInfo[prev][m];

            m = m - (int) Math.pow(2, prev - 1);
            //prev 已经过的点
            LogUtils.debug("optimized", String.valueOf(prev));
            result.add(targets.get(prev));

        }

        // The last target is added separately; the check keeps a single-target list from getting
        // its one point twice.
        if (targets.size() > 1) {
            result.add(targets.get(targets.size() - 1));
        }
        return result;


    }
}
