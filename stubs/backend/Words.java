// Stand-in for the app's backend service: Words area (filled by its helper).
package backend;

final class Words { static void register(Backend b) { } }
