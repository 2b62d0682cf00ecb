/*
 * Fills in UUIDs for plans first and then for locations, by calling each service's generateUUID.
 */
package com.jalrarex.chufaba.db;

import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PlanService;

public class UuidHelper {
    public static void generateUuids() {
        new PlanService().generateUUID();
        new LocationService().generateUUID();
    }
}
