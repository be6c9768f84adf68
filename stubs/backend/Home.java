// Stand-in for the app's backend service: Home area (filled by its helper).
package backend;

final class Home { static void register(Backend b) { } }
