/*
 * Callbacks for a world going over budget and recovering, each given its sample.
 */
package de.garberel.worldmspttracker.api;

public interface WorldMsptListener {

    void onWorldOverBudget(WorldMsptSample sample);

    void onWorldRecovered(WorldMsptSample sample);
}
