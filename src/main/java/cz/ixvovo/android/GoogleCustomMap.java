package cz.ixvovo.android;

/**
 * Stand-in for the Google map of a trip (the Google map SDK is a renderer not served here): it
 * shows the trip through OpenLayersTrackMap's page.
 */
public class GoogleCustomMap extends OpenLayersTrackMap {
}
