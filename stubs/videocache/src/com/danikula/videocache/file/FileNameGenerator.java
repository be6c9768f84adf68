// Stand-in for the unavailable AndroidVideoCache library (com.danikula:videocache, served by no
// registry): only the members this app calls.
package com.danikula.videocache.file;

/** Names the cache file of a URL. */
public interface FileNameGenerator {
    String generate(String url);
}
