// Stand-in for the navigation app's client SDK (not available): a planned trip (JSON-backed data object).
package com.obsatro.navapp;

public interface Trip extends Data {

    interface PlanListener {
        void onTripPlanResult(Trip trip, PlanResult planResult);
    }

    enum PlanResult {
        PLAN_OK,
        PLAN_FAILED
    }
}
