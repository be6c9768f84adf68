// Stand-in for the app's backend service: Buy area (filled by its helper).
package backend;

final class Buy { static void register(Backend b) { } }
