// Stand-in for the app's backend service: Dict area (filled by its helper).
package backend;

final class Dict { static void register(Backend b) { } }
