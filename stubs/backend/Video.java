// Stand-in for the app's backend service: Video area (filled by its helper).
package backend;

final class Video { static void register(Backend b) { } }
